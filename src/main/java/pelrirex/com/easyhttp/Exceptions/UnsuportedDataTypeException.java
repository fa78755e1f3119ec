/*
 * Checked exception that names an unsupported type by the canonical name of the class passed to
 * its constructor.
 */
package pelrirex.com.easyhttp.Exceptions;

public class UnsuportedDataTypeException extends Exception {
    public UnsuportedDataTypeException(Class<?> objectClass) {
        super(buildMessage(objectClass.getCanonicalName()));
    }

    private static String buildMessage(String dataType) {
        return "The data type \"" + dataType + "\" is not supported.";
    }
}
