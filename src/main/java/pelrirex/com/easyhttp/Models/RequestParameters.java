/*
 * Bundles a request's target URL with optional headers and an optional parameter builder, created
 * through the nested Builder. The has-flags are set at construction only when the matching part
 * was supplied. Callers should check hasHeaders or hasParameters before reading those parts, which
 * are otherwise null.
 */
package pelrirex.com.easyhttp.Models;

import android.support.annotation.NonNull;

import pelrirex.com.easyhttp.Builder.ParameterBuilderBase;
import pelrirex.com.easyhttp.Exceptions.EmptyStringException;

public class RequestParameters {
    private String _url;
    private Header _headers;
    private ParameterBuilderBase _parameters;
    private boolean _hasHeaders = false;
    private boolean _hasParameters = false;

    private RequestParameters() {
    }

    /**
     * Reads the builder's fields once, so calling setters on the builder afterwards leaves this
     * instance unchanged. The Header and parameter objects themselves are still shared.
     */
    private RequestParameters(Builder builder) {
        this._url = builder.url;
        if (builder.headers != null) {
            this._headers = builder.headers;
            _hasHeaders = true;
        }

        if (builder.parameters != null) {
            this._parameters = builder.parameters;
            _hasParameters = true;
        }
    }

    public String getUrl() {
        return _url;
    }

    public Header getHeaders() {
        return _headers;
    }

    public ParameterBuilderBase getParameters() {
        return _parameters;
    }

    public boolean hasHeaders() {
        return _hasHeaders;
    }

    public boolean hasParameters() {
        return _hasParameters;
    }

    public static class Builder implements Cloneable {
        private String url;
        private Header headers;
        private ParameterBuilderBase parameters;

        /**
         * This constructor leaves url null, and build does not check it.
         */
        public Builder() {

        }

        public Builder(@NonNull String url) throws EmptyStringException {
            // Rejects whitespace-only URLs but stores the URL untrimmed.
            if (url.trim().isEmpty()) {
                throw new EmptyStringException("URL cannot be empty");
            }
            this.url = url;
        }

        public Builder headers(@NonNull Header headers) {
            this.headers = headers;
            return this;
        }

        public Builder parameters(@NonNull ParameterBuilderBase parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Performs no validation, and any part left unset simply leaves its has-flag false.
         */
        public RequestParameters build() {
            return new RequestParameters(this);
        }

        @Override
        public Builder clone() throws CloneNotSupportedException {
            // Makes a shallow copy, so the clone shares the same url, Header and parameter builder
            // objects.
            return (Builder) super.clone();
        }
    }
}
