package pelrirex.com.easyhttp.Validators;

import java.util.List;

/**
 * Custom class for validating lists. Related to the List interface
 */

public final class ListValidator {

    /**
     * Determines if a list is empty
     * @param list List variable
     * @return Boolean whether the list is empty or not
     */
    public static boolean isListEmpty(List<?> list) {
        // True only when the list holds zero elements.
        return list.size() == 0;
    }
}
