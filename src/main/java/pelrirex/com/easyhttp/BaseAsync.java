/*
 * Runs an HTTP request on an AsyncTask background thread and turns the response body into an
 * instance of the caller's expected JSON class. onPreExecute calls the callback's onStart,
 * doInBackground calls the overridable doRequest and reads the whole body as text, then converts
 * it, and onPostExecute hands the result to onFinish. Subclasses build and send the actual request
 * in doRequest, using the shared _requestParameters and the _client that the base doRequest
 * creates.
 */
package pelrirex.com.easyhttp;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import pelrirex.com.easyhttp.Builder.RequestBuilder;
import pelrirex.com.easyhttp.Models.RequestParameters;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Any failure cancels the task, and AsyncTask then calls onCancelled instead of onPostExecute; it
 * hands the callback's onFinish the result so far, null for a failed request.
 */
@SuppressWarnings("WeakerAccess")
abstract class BaseAsync<Params, T1, T2> extends AsyncTask<Params, T1, T2> {

    protected RequestBuilder _builder;
    /**
     * Used both to pick the conversion by its simple name and to call its String constructor.
     */
    private Class<T2> _expectedReturnType = null;
    private EasyHTTPCallback<T1, T2> _callbackHandler = null;

    protected DefaultHttpClient _client = null;
    protected RequestParameters _requestParameters = null;

    private BaseAsync() {
    }

    public BaseAsync(@NonNull RequestParameters requestParameters, @NonNull Handler handler, @NonNull Class<T2> expectedReturnType, @NonNull EasyHTTPCallback<T1, T2> callbackHandler) {
        _requestParameters = requestParameters;
        _expectedReturnType = expectedReturnType;
        _callbackHandler = callbackHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        _callbackHandler.onStart();
    }

    @Override
    protected T2 doInBackground(Params... params) {
        T2 result = null;
        InputStream inputStream = null;

        try {
            HttpResponse response = doRequest();
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();
            // Decodes with the charset name and reader buffer size from Settings, the same
            // encoding RequestBuilder uses for request bodies.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Settings.getDefaultEncoding().getStringValue()), Settings.getDefaultEncoding().getBufferSize());
            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back and the text
                // always ends with one.
                sb.append(line).append("\n");
            }
            String responseString = sb.toString();

            // A body of only whitespace skips conversion without cancelling, so onFinish gets null
            // through onPostExecute.
            if (responseString.trim().length() != 0) {
                result = processServerResponse(responseString);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Conversion errors and unsupported expected types land here too, and result is still
            // null when the task returns.
            cancel(true);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(T2 result) {
        super.onPostExecute(result);
        _callbackHandler.onFinish(result);
    }

    @Override
    protected void onCancelled(T2 result) {
        super.onCancelled(result);
        _callbackHandler.onFinish(result);
    }

    /**
     * Creates a fresh client on each call and returns null, so overriding methods must call this
     * first to get _client and must return the real response; a null response makes doInBackground
     * fail at getEntity and cancel.
     */
    public HttpResponse doRequest() throws Exception {
        _client = new DefaultHttpClient();

        return null;
    }

    @SuppressWarnings("unchecked")
    private T2 processServerResponse(String responseString) throws Exception {
        T2 result;

        // Matches on the simple class name; for example, JSONObject.class picks the first case and
        // yields new JSONObject(responseString), while any other class throws and the task is
        // cancelled.
        switch (_expectedReturnType.getSimpleName()) {
            case "JSONObject":
                result = (T2) _expectedReturnType.getDeclaredConstructor(String.class).newInstance(responseString);
                break;
            case "JSONArray":
                result = (T2) _expectedReturnType.getDeclaredConstructor(String.class).newInstance(responseString);
                break;
            default:
                throw new Exception("Expected return type not supported");
        }

        return result;
    }

}
