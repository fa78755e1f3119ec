package pelrirex.com.easyfragments.exceptions;

/**
 * An unhandled creation tag is provided to create a new instance of a fragment
 *
 * @see java.lang.Exception
 */
public class UnhandledCreationTagException extends Exception {

    /**
     * Default constructor
     *
     * @param fragmentCreationTag The fragment tag that causes the exception
     */
    public UnhandledCreationTagException(String fragmentCreationTag) {
        // The message is built by a static helper because super() must be the first statement in a
        // constructor.
        super(generateMessage(fragmentCreationTag));
    }

    /**
     * Generates the detailed message about the exception
     * @param fragmentCreationTag The fragment creation tag that is not handled
     * @return Detailed exception message
     */
    private static String generateMessage(String fragmentCreationTag) {
        // A null tag is not rejected; it shows as the text null between the quotes.
        return "Fragment creation for fragment with the tag of \"" + fragmentCreationTag + "\" is not handled.";
    }
}
