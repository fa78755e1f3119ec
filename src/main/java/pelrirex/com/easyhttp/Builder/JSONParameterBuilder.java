/*
 * Collects name/value pairs and, on build, writes them into one JSONObject, which
 * RequestBuilder.entity sends as a JSON request body. The overrides only narrow return types so
 * that chained calls stay typed as JSONParameterBuilder.
 */
package pelrirex.com.easyhttp.Builder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import pelrirex.com.easyhttp.Exceptions.EmptyStringException;
import pelrirex.com.easyhttp.Exceptions.UnsuportedDataTypeException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSONParameterBuilder extends ParameterBuilderBase<JSONObject> {

    public JSONParameterBuilder() {
        super(new JSONObject());
    }

    @Override
    public JSONParameterBuilder setIgnoreNullParameters(@NonNull boolean ignore) {
        return (JSONParameterBuilder) super.setIgnoreNullParameters(ignore);
    }

    @Override
    public JSONParameterBuilder addParameter(@NonNull String name, @Nullable Object value) throws UnsuportedDataTypeException, EmptyStringException {
        return (JSONParameterBuilder) super.addParameter(name, value);
    }

    @Override
    protected void basicParameters(String key, Object value) throws JSONException {
        // Pairs are replayed in order, so a repeated name overwrites the earlier value in the
        // JSONObject, and a null value removes the key.
        result.put(key, value);
    }

    @Override
    public JSONParameterBuilder clone() throws CloneNotSupportedException {
        return (JSONParameterBuilder) super.clone();
    }

    @Override
    public JSONObject build() throws Exception {
        return super.build();
    }
}
