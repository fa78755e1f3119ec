/*
 * Shows the splash screen and decides whether a login is needed before the main screen opens. With
 * no stored token it posts the install identifier and the stored credentials as JSON to the login
 * endpoint; a successful reply stores the returned credentials and token and then schedules the
 * main screen. With a token already stored it schedules the main screen straight away. On both
 * paths MainActivity starts 750 ms later through the shared main-looper handler, and the
 * constructor publishes the instance that PreferenceValues takes its context from.
 */
package quasavan.com.wethead;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import java.util.UUID;

import pelrirex.com.easyhttp.Builder.JSONParameterBuilder;
import pelrirex.com.easyhttp.EasyHTTPCallback;
import pelrirex.com.easyhttp.Models.Header;
import pelrirex.com.easyhttp.Models.RequestParameters;
import pelrirex.com.easyhttp.PostRequest;

import org.json.JSONObject;

/***********************************************************************************************************************
 * Splash Activity Implementation for the initiation of Wet Head app. Shows Wet Head logo, logs in when no token is
 * stored yet and then starts the MainActivity.
 **********************************************************************************************************************/
public class SplashActivity extends Activity {
    private static SplashActivity _instance;
    public SplashActivity()
    {
        // Set before onCreate runs, so the PreferenceValues calls in onCreate can already reach
        // this activity's application context.
        _instance = this;
    }
    public static SplashActivity getInstance() { return _instance;}
    private final Runnable _startMainActivity = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);
            // The splash finishes as it hands over, so pressing back on the main screen does not
            // return here; the transition override follows startActivity and finish.
            SplashActivity.this.finish();
            overridePendingTransition(R.anim.popin, R.anim.nothing);
        }
    };

    /**
     * Bound to the main looper; it is passed to the login request and also runs the delayed start
     * of MainActivity.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private ImageView _splashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // An empty token means no successful login has been stored yet; on a first run every
        // credential sent below is also empty, except the generated UUID.
        if (PreferenceValues.getToken().isEmpty()) {
            try {
                // Prepare request parameters.
                JSONParameterBuilder parameters = new JSONParameterBuilder()
                        .addParameter("username", PreferenceValues.getApplicationUUID())
                        .addParameter("password", PreferenceValues.getPassword())
                        .addParameter("grant_type", PreferenceValues.getGrantType())
                        .addParameter("client_id", PreferenceValues.getClientId())
                        .addParameter("client_secret", PreferenceValues.getClientSecret());

                // Create request
                RequestParameters requestParameters = new RequestParameters.Builder(API.ENDPOINT_LOGIN).headers(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON)).parameters(parameters).build();
                PostRequest<Void, JSONObject> loginRequest = new PostRequest<>(requestParameters, _handler, JSONObject.class, new EasyHTTPCallback<Void, JSONObject>() {
                    @Override
                    public void onFinish(JSONObject result) {
                        // On an error response, or none at all, the failure is only logged and
                        // MainActivity is not started, so the splash stays on screen.
                        if (result == null) {
                            Log.e("Login Post", "No response");
                        } else if (result.has("error")) {
                            // optInt yields 0 when the error value is missing or not numeric, so a
                            // textual error code is logged as 0.
                            int errorCode = result.optInt("error");
                            String errorDescription = result.optString("error_description");
                            String log = "Error: " + errorCode + " - " + errorDescription;

                            Log.e("Login Post", log);
                        } else {
                            // Keys missing from the reply are stored as empty strings, the
                            // optString default; an empty access_token makes the next launch log
                            // in again.
                            PreferenceValues.setPassword(result.optString("password"));
                            PreferenceValues.setGrantType(result.optString("grant_type"));
                            PreferenceValues.setClientId(result.optString("client_id"));
                            PreferenceValues.setClientSecret(result.optString("client_secret"));
                            PreferenceValues.setToken(result.optString("access_token"));

                            _handler.postDelayed(_startMainActivity, 750);
                        }
                    }
                });
                loginRequest.execute();
            } catch (Exception e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
        } else {
            _handler.postDelayed(_startMainActivity, 750);
        }
    }

    public String getUDID()
    {
        // ANDROID_ID is a hex string, not in UUID format, so a name-based UUID is derived from it
        return UUID.nameUUIDFromBytes(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()).toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
