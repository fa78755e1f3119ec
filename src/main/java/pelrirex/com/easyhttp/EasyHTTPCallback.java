/*
 * A concrete callback whose onStart and onFinish do nothing; subclass it to react.
 */
package pelrirex.com.easyhttp;

@SuppressWarnings("unused")
public class EasyHTTPCallback<T1, T2> extends EasyHTTPCallbackAbstract<T1, T2> {
    private static final String TAG = "EasyHTTPCallback";

    @Override
    protected void onFinish(T2 response) {
    }

}
