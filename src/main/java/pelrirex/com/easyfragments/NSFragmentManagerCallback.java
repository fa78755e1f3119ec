/*
 * Hooks the fragment manager calls: one builds fragments by tag, the other hears back actions,
 * changes and errors.
 */
package pelrirex.com.easyfragments;

public interface NSFragmentManagerCallback {

    public interface FragmentInstanceCreator{
        NSFragment createInstanceOfFragmentByTag(String tag);
    }

    public interface FragmentTransitionHandler{
        void defaultBackAction();
        void onFragmentChanged(String oldFragmentTag, String newFragmentTag);
        void onException(Exception e);
    }
}
