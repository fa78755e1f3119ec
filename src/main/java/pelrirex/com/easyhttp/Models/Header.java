/*
 * Holds an ordered list of HTTP header name/value pairs that can only be assembled through the
 * nested Builder. The Builder rejects blank names or values and will not build with no entries.
 * Prebuilt ids expand to fixed pairs, and generateInstanceOf turns one id into a one-header
 * instance. Readers look values up by trimmed name, or turn the entries into Apache BasicHeader
 * objects to attach to a request.
 */
package pelrirex.com.easyhttp.Models;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pelrirex.com.easyhttp.Exceptions.EmptyStringException;
import pelrirex.com.easyhttp.Exceptions.UnbuildableException;
import pelrirex.com.easyhttp.Exceptions.UnexpectedParameterException;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class Header implements Cloneable {
    /**
     * This id is accepted by addHeader(int) and generateInstanceOf, and it expands to
     * Content-Type: application/json.
     */
    public static final int PREBUILT_CONTENTTYPE_JSON = 0;
    private List<BasicNameValuePair> _headers;

    private Header() {
    }

    private Header(Builder builder) {
        // Keeps the builder's own list reference rather than a copy, so headers added to the same
        // builder after build also appear in this Header.
        this._headers = builder._headerValues;
    }

    /**
     * An UnexpectedParameterException for an unknown id propagates to the caller. An
     * UnbuildableException is caught and printed, and null is returned in that case.
     */
    public static Header generateInstanceOf(@NonNull int prebuiltId) throws UnexpectedParameterException, UnbuildableException {
        Header header = null;
        try {
            header = new Builder()
                    .addHeader(prebuiltId)
                    .build();
        } catch (UnbuildableException e) {
            e.printStackTrace();
        }
        return header;
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (BasicNameValuePair pair : _headers) {
            names.add(pair.getName());
        }
        return names;
    }

    /**
     * Returns the value of the first entry whose trimmed name equals the trimmed argument, or null
     * if there is none; the comparison is case-sensitive. A whitespace-only name passes the empty
     * check but trims to "". It then matches nothing, because builder names are never blank.
     */
    public String getValueOfName(@NonNull String name) throws EmptyStringException {
        if (name.isEmpty()) {
            throw new EmptyStringException("name");
        }
        for (BasicNameValuePair pair : _headers) {
            // Both sides are trimmed because addHeader stores names untrimmed.
            if (pair.getName().trim().equals(name.trim())) {
                return pair.getValue();
            }
        }
        return null;
    }

    public List<BasicNameValuePair> getHeaders() {
        return _headers;
    }

    /**
     * Each entry is written as name, comma, value, semicolon, with nothing added between entries.
     * A JSON content-type header gives "Content-Type,application/json;".
     */
    @Override
    public String toString() {
        StringBuilder headerString = new StringBuilder();
        for (BasicNameValuePair nameValuePair : _headers) {
            final char COMMA = ',';
            final char SEMICOLON = ';';
            headerString.append(nameValuePair.getName())
                    .append(COMMA)
                    .append(nameValuePair.getValue())
                    .append(SEMICOLON)
            ;
        }
        return headerString.toString();
    }

    public BasicHeader generateBasicHeaderForName(@NonNull String name) throws EmptyStringException {
        // If no entry matches, the BasicHeader is created with a null value.
        return new BasicHeader(name, getValueOfName(name));
    }

    /**
     * Converts every stored pair, in order, into a new list on each call.
     */
    public List<BasicHeader> generateBasicHeaderList() {
        List<BasicHeader> basicHeaderList = new ArrayList<>();
        for (BasicNameValuePair pair : _headers) {
            basicHeaderList.add(new BasicHeader(pair.getName(), pair.getValue()));
        }
        return basicHeaderList;
    }

    public final class Values {
        public static final String CONTENTTYPE_JSON = "application/json";
    }

    public final class Names {
        public static final String CONTENTTYPE = "Content-Type";
    }

    public final static class Builder implements Cloneable {
        /**
         * Keeps insertion order and allows duplicate names. This same list becomes the built
         * Header's list.
         */
        private final List<BasicNameValuePair> _headerValues;

        public Builder() {
            _headerValues = new ArrayList<>();
        }

        /**
         * The EmptyStringException cannot arise from the fixed non-blank constants, so it is only
         * printed. An unknown id throws before anything is added.
         */
        public Builder addHeader(@NonNull int prebuiltId) throws UnexpectedParameterException {
            try {
                switch (prebuiltId) {
                    case PREBUILT_CONTENTTYPE_JSON:
                        addHeader(Names.CONTENTTYPE, Values.CONTENTTYPE_JSON);
                        break;
                    default:
                        throw new UnexpectedParameterException("prebuiltId");
                }
            } catch (EmptyStringException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder addHeader(@NonNull String name, @NonNull String value) throws EmptyStringException {
            // The blank checks use trim, so "  " is rejected, but the untrimmed strings are what
            // get stored.
            if (name.trim().isEmpty()) {
                throw new EmptyStringException("name");
            }
            if (value.trim().isEmpty()) {
                throw new EmptyStringException("value");
            }
            _headerValues.add(new BasicNameValuePair(name, value));
            return this;
        }

        public Header build() throws UnbuildableException {
            // Rejects an empty builder, so every Header has at least one entry when it is built.
            if (_headerValues.size() <= 0) {
                throw new UnbuildableException("No header values has been added yet");
            }
            return new Header(this);
        }
    }
}
