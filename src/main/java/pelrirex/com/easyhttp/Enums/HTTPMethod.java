/*
 * Maps each supported HTTP method to the Apache HttpClient request class for it, so callers can
 * get that class: POST yields HttpPost.
 */
package pelrirex.com.easyhttp.Enums;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public enum HTTPMethod {
    POST(HttpPost.class);

    private final Class<? extends HttpRequestBase> _requestClass;

    HTTPMethod(Class<? extends HttpRequestBase> requestClass) {
        _requestClass = requestClass;
    }

    public Class<? extends HttpRequestBase> getClassAssociated() { return _requestClass; }
}
