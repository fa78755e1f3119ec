/*
 * Sends a POST built from the request parameters, with the URL always set and headers and a JSON
 * body added only when present. It then executes the request on the background thread that
 * BaseAsync provides.
 */
package pelrirex.com.easyhttp;

import android.os.Handler;
import android.support.annotation.NonNull;

import pelrirex.com.easyhttp.Builder.RequestBuilder;
import pelrirex.com.easyhttp.Enums.HTTPMethod;
import pelrirex.com.easyhttp.Models.RequestParameters;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class PostRequest<T1, T2> extends BaseAsync<Void, T1, T2> {

    public PostRequest(@NonNull RequestParameters requestParameters, @NonNull Handler handler, @NonNull Class<T2> expectedReturnType, @NonNull EasyHTTPCallback<T1, T2> callbackHandler) {
        super(requestParameters, handler, expectedReturnType, callbackHandler);
    }

    @Override
    public HttpResponse doRequest() throws Exception {
        // Must run first so that _client exists for the execute call below.
        super.doRequest();

        _builder = new RequestBuilder(HTTPMethod.POST);

        _builder.url(_requestParameters.getUrl());

        if (_requestParameters.hasHeaders())
            _builder.header(_requestParameters.getHeaders());

        if (_requestParameters.hasParameters())
            _builder.entity(_requestParameters.getParameters());

        HttpPost request = (HttpPost) _builder.build();

        return _client.execute(request);

    }

}
