/*
 * Holds library-wide settings: the encoding for reading responses and writing request bodies, and
 * whether builders drop null parameters.
 */
package pelrirex.com.easyhttp;

import pelrirex.com.easyhttp.Enums.Encoding;

@SuppressWarnings("unused")
public final class Settings {

    // Change to fit your values
    private static final Encoding defaultEncoding = Encoding.UTF_8;

    protected Settings() {
    }

    public static boolean getIgnoreNullParameters() {
        return false;
    }

    public static Encoding getDefaultEncoding() {
        return defaultEncoding;
    }
}
