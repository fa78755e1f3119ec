/*
 * Integer codes for page switching, fragment putting and going back.
 */
package pelrirex.com.easyfragments;

public final class Operation {
    public static final int SWITCH_TO_PAGE = 0;
    public static final int PUT_FRAGMENT = 1;
    public static final int OPERATION_GO_BACK = 2;
}
