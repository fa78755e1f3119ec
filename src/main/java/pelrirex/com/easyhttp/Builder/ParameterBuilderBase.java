/*
 * Holds an ordered list of name/value pairs, checked as they are added, and on build replays them
 * through the subclass's basicParameters into the result object given to the constructor. That
 * same object is returned by each build call.
 */
package pelrirex.com.easyhttp.Builder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import pelrirex.com.easyhttp.Exceptions.EmptyStringException;
import pelrirex.com.easyhttp.Exceptions.UnbuildableException;
import pelrirex.com.easyhttp.Exceptions.UnsuportedDataTypeException;
import pelrirex.com.easyhttp.Models.BasicNameObjectPair;
import pelrirex.com.easyhttp.Settings;

@SuppressWarnings("unused")
public abstract class ParameterBuilderBase<T> {
    /**
     * Keeps insertion order and allows repeated names; getParameters returns this list itself, not
     * a copy.
     */
    protected final List<BasicNameObjectPair> _parameters = new ArrayList<>();
    protected T result;
    protected boolean ignoreNullParameters = false;

    private ParameterBuilderBase() {
    }

    public ParameterBuilderBase(T result) {
        this.result = result;
    }

    protected ParameterBuilderBase setIgnoreNullParameters(@NonNull boolean ignoreNullParameters) {
        this.ignoreNullParameters = ignoreNullParameters;
        return this;
    }

    protected ParameterBuilderBase addParameter(@NonNull String name, @Nullable Object value) throws UnsuportedDataTypeException, EmptyStringException {
        if (name.trim().isEmpty())
            throw new EmptyStringException("key");

        // Accepts String, Number, Boolean and null; for example, addParameter("id", 5) is stored.
        // Because Settings.getIgnoreNullParameters returns false, a null value is always stored
        // whatever ignoreNullParameters says. Any other type throws UnsuportedDataTypeException.
        if ((value == null && (!Settings.getIgnoreNullParameters() || !ignoreNullParameters)) || value instanceof String || value instanceof Number || value instanceof Boolean)
            this._parameters.add(new BasicNameObjectPair(name, value));
        else
            throw new UnsuportedDataTypeException(value.getClass());

        return this;
    }

    public T build() throws Exception {
        if (_parameters.isEmpty())
            throw new UnbuildableException("No parameters have been set yet");

        for (BasicNameObjectPair pair : _parameters)
            basicParameters(pair.getKey(), pair.getValue());

        return result;
    }

    public List<BasicNameObjectPair> getParameters() {
        return _parameters;
    }

    protected abstract void basicParameters(String key, Object value) throws Exception;

}
