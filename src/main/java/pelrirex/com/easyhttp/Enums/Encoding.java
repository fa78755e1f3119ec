/*
 * Lists the supported character encodings, each pairing the charset name string with a buffer size
 * that the getters expose.
 */
package pelrirex.com.easyhttp.Enums;

public enum Encoding {
    UTF_8("UTF-8", 8);

    private String _stringValue = null;
    private int _bufferSize = -1;

    Encoding(String stringValue, int bufferSize) {
        _stringValue = stringValue;
        _bufferSize = bufferSize;
    }

    public String getStringValue() {
        return _stringValue;
    }
    public int getBufferSize() { return _bufferSize; }
}
