/*
 * Base for request callbacks: BaseAsync calls onStart before the request and onFinish after.
 */
package pelrirex.com.easyhttp;

@SuppressWarnings("unused")
public abstract class EasyHTTPCallbackAbstract<T1, T2> {

    protected EasyHTTPCallbackAbstract() {
    }

    protected void onStart() {
    }

    protected abstract void onFinish(T2 response);

}
