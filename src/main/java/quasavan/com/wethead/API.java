package quasavan.com.wethead;

public final class API {
    /**
     * Both endpoints are built from this base; the questions endpoint is the base itself. The system property
     * wethead.api points it at another server.
     */
    private static final String API_BASE = System.getProperty("wethead.api", "https://203.0.113.10/v1/authorisation/");

    // Authorisation
    public static final String ENDPOINT_LOGIN = API_BASE + "login";

    // Questions
    public static final String ENDPOINT_QUESTIONS = API_BASE;
}
