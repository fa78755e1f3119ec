/*
 * Checked exception whose message quotes the given parameter name. For example, "name" gives: The
 * parameter "name" cannot be empty.
 */
package pelrirex.com.easyhttp.Exceptions;

public class EmptyStringException extends Exception {
    public EmptyStringException(String parameterName) {
        super(buildMessage(parameterName));
    }

    private static String buildMessage(String parameterName) {
        return "The parameter \"" + parameterName + "\" cannot be empty";
    }
}
