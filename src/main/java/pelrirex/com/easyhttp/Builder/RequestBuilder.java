package pelrirex.com.easyhttp.Builder;

import android.support.annotation.NonNull;

import java.net.URI;

import pelrirex.com.easyhttp.Enums.HTTPMethod;
import pelrirex.com.easyhttp.Settings;
import pelrirex.com.easyhttp.Exceptions.EmptyParameterException;
import pelrirex.com.easyhttp.Exceptions.EmptyStringException;
import pelrirex.com.easyhttp.Models.Header;
import pelrirex.com.easyhttp.Validators.ListValidator;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Build an HTTP request with specified parameters
 */
public class RequestBuilder {

    private Object _request = null;
    private Class<? extends HttpRequestBase> _classAssociated = null;

    /**
     * Creates a new request of specified type
     *
     * @param HTTPType Request will be of this type
     * @throws Exception If the request cannot be defined
     */
    public RequestBuilder(HTTPMethod HTTPType) throws Exception {
        if (HTTPType == null)
            throw new Exception("Parameter is null");

        _classAssociated = HTTPType.getClassAssociated();
        // The request is created reflectively from the method's associated class, which needs an
        // accessible no-argument constructor.
        _request = _classAssociated.newInstance();
    }

    /**
     * @param url Url of desired location to connect
     * @return This instance
     * @throws EmptyStringException if url is an empty string
     */
    public RequestBuilder url(@NonNull String url) throws EmptyStringException {
        if (url.trim().isEmpty())
            throw new EmptyStringException("url");

        // URI.create throws IllegalArgumentException on a malformed url. normalize removes . and
        // .. path segments, for example /a/./b/../c becomes /a/c.
        _classAssociated.cast(_request).setURI(URI.create(url).normalize());

        return this;
    }

    /**
     * @param headers Headers to include when sending request
     * @return This instance
     * @throws EmptyParameterException if there are no headers to be added
     */
    public RequestBuilder header(@NonNull Header headers) throws EmptyParameterException {
        // generateBasicHeaderList is called twice: once to check that it is not empty, and once to
        // add each header.
        if (!ListValidator.isListEmpty(headers.generateBasicHeaderList()))
            for (BasicHeader h : headers.generateBasicHeaderList())
                _classAssociated.cast(_request).addHeader(h);
        else
            throw new EmptyParameterException("headers.generateBasicHeaderList");

        return this;
    }

    /**
     * @param params Contains the parameters to be added
     * @return This instance
     */
    public RequestBuilder entity(@NonNull ParameterBuilderBase params) {
        StringEntity data;

        try {
            // Only a JSONParameterBuilder is handled, and the body is the JSON text of its built
            // object, in the default encoding. Any failure, including a builder with no
            // parameters, is printed and leaves the request without a body.
            data = new StringEntity(((JSONParameterBuilder) params).build().toString(), Settings.getDefaultEncoding().getStringValue());
            data.setContentType(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON).generateBasicHeaderForName(Header.Names.CONTENTTYPE));
            ((HttpEntityEnclosingRequestBase) _classAssociated.cast(_request)).setEntity(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * @return An HttpRequestBase object
     * @throws Exception if object cannot be built
     */
    public HttpRequestBase build() throws Exception {
        if (_request == null)
            throw new Exception("Cannot return empty request");

        // The cast back to the associated class returns the same object the constructor created.
        return _classAssociated.cast(_request);
    }

}
