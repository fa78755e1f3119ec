/*
 * Six supported locales, each mapped to a fixed integer code, 1 through 6.
 */
package quasavan.com.wethead;

public enum WHLocale {
    EN(1),
    FR(2),
    RU(3),
    DE(4),
    HU(5),
    PT(6);

    private final int value;

    WHLocale(int i) {
        value = i;
    }

    public int getValue() { return value; }
}
