/*
 * Keeps the app's login credentials, access token and a per-install random identifier in a private
 * shared-preferences file named after the package, with one key per value. Every getter returns an
 * empty string when its key was never written, and every setter writes asynchronously with apply.
 */
package quasavan.com.wethead;

import android.app.Activity;
import android.content.SharedPreferences;

public class PreferenceValues {
    private static final String PACKAGE_NAME = "quasavan.com.wethead";
    private static final String UUID = PACKAGE_NAME + ".UUID";
    private static final String PASSWORD = PACKAGE_NAME + ".PASSWORD";
    private static final String GRANT_TYPE = PACKAGE_NAME + ".GRANT_TYPE";
    private static final String CLIENT_ID = PACKAGE_NAME + ".CLIENT_ID";
    private static final String CLIENT_SECRET = PACKAGE_NAME + ".CLIENT_SECRET";
    private static final String TOKEN = PACKAGE_NAME + ".TOKEN";

    /**
     * Resolved once at class load through SplashActivity's static instance, so this class must not
     * be touched before a SplashActivity has been constructed.
     */
    private static final SharedPreferences sharedPrefs = SplashActivity.getInstance().getApplicationContext().getSharedPreferences(PACKAGE_NAME, Activity.MODE_PRIVATE);

    public static String getApplicationUUID() {
        String uuid = sharedPrefs.getString(UUID, "");

        // Only on the first call a random UUID is stored, and the recursive call reads it back,
        // since apply updates the in-memory preferences at once; later calls return that same
        // value.
        if (uuid.isEmpty()) {
            String randomUDID = java.util.UUID.randomUUID().toString();
            sharedPrefs.edit().putString(UUID, randomUDID).apply();
            uuid = getApplicationUUID();
        }

        return uuid;
    }

    public static String getPassword() {
        return sharedPrefs.getString(PASSWORD, "");
    }

    public static void setPassword(String password) {
        sharedPrefs.edit().putString(PASSWORD, password).apply();
    }

    public static String getGrantType() {
        return sharedPrefs.getString(GRANT_TYPE, "");
    }

    public static void setGrantType(String grantType) {
        sharedPrefs.edit().putString(GRANT_TYPE, grantType).apply();
    }

    public static String getClientId() {
        return sharedPrefs.getString(CLIENT_ID, "");
    }

    public static void setClientId(String clientID) {
        sharedPrefs.edit().putString(CLIENT_ID, clientID).apply();
    }

    public static String getClientSecret() {
        return sharedPrefs.getString(CLIENT_SECRET, "");
    }

    public static void setClientSecret(String clientSecret) {
        sharedPrefs.edit().putString(CLIENT_SECRET, clientSecret).apply();
    }

    public static String getToken() {
        return sharedPrefs.getString(TOKEN, "");
    }

    public static void setToken(String token) {
        sharedPrefs.edit().putString(TOKEN, token).apply();
    }

}
