package pelrirex.com.easyfragments;

import android.support.v4.app.Fragment;

/**
 * Fragment managed by NSFragmentManager.
 *
 * onBackPressed() is called by NSFragmentManager.goBack(). Return true to consume the back press and
 * skip the manager's own back navigation.
 */

public abstract class NSFragment extends Fragment {

    /**
     * Returning false lets goBack pop the page stack or run the default back action.
     */
    public boolean onBackPressed(){
        return false;
    }
}
