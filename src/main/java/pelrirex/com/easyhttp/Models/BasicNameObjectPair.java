/*
 * Holds a string key with an arbitrary, possibly null value and offers no setters. Equality and
 * hashing take both parts into account, and the pair supports serialization and cloning.
 */
package pelrirex.com.easyhttp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public class BasicNameObjectPair implements Serializable, Cloneable {

    private String _key;
    private Object _value;

    /**
     * Not reachable from outside, so instances come only from the two-argument constructor.
     */
    private BasicNameObjectPair() {

    }

    public BasicNameObjectPair(@NonNull String key, @Nullable Object value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public Object getValue() {
        return _value;
    }

    @Override
    public String toString() {
        // A key "a" with value 1 gives "Key: a|Value: 1".
        return "Key: " + _key + "|Value: " + _value;
    }

    @Override
    public boolean equals(Object obj) {
        // The key must be non-null because getKey().equals is called on it. Values match when both
        // are null or when the other pair's value equals this one.
        return
                obj instanceof BasicNameObjectPair
                        ? (((BasicNameObjectPair) obj).getKey().equals(this.getKey()) && (((BasicNameObjectPair) obj).getValue() == null ? this.getValue() == null : ((BasicNameObjectPair) obj).getValue().equals(this.getValue())))
                        : false
                ;
    }

    @Override
    public int hashCode() {
        // Equal pairs give equal hashes, as equals compares key and value.
        return 31 * _key.hashCode() + (_value == null ? 0 : _value.hashCode());
    }

    @Override
    public BasicNameObjectPair clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same value object.
        return (BasicNameObjectPair) super.clone();
    }

    private static final long serialVersionUID = 5893277185754466723L;
}
