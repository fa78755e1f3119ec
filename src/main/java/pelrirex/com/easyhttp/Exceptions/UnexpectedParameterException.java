/*
 * Checked exception for a parameter whose value is outside the accepted set. Header.Builder throws
 * it for an unknown prebuilt id, and the message quotes the parameter name.
 */
package pelrirex.com.easyhttp.Exceptions;

public class UnexpectedParameterException extends Exception {

    public UnexpectedParameterException() {

    }

    public UnexpectedParameterException(String parameterName) {
        super(buildMessage(parameterName));
    }

    private static String buildMessage(String parameterName) {
        return "The value  of parameter \"" + parameterName + "\" is not one of the expected possible values";
    }
}
