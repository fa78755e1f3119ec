/*
 * Checked exception for an empty parameter. The constructor that takes a name quotes it in the
 * message, and the no-argument constructor leaves the message null.
 */
package pelrirex.com.easyhttp.Exceptions;

public class EmptyParameterException extends Exception {

    public EmptyParameterException()
    {

    }

    public EmptyParameterException(String parameterName)
    {
        super(buildMessage(parameterName));
    }

    private static String buildMessage(String parameterName) {
        return "The parameter \"" + parameterName + "\" cannot be empty";
    }
}
