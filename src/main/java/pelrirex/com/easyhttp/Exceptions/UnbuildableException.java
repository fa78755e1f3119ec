/*
 * Checked exception raised when a builder cannot produce its object, carrying the caller's
 * message.
 */
package pelrirex.com.easyhttp.Exceptions;

public class UnbuildableException extends Exception {
    public UnbuildableException(String message) {
        super(message);
    }
}
