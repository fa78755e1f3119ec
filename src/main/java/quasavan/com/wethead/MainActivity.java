package quasavan.com.wethead;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import quasavan.com.wethead.fragments.ChallengeFragment;
import quasavan.com.wethead.fragments.HomeFragment;
import quasavan.com.wethead.fragments.RecorderFragment;
import quasavan.com.wethead.fragments.TriviaFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pelrirex.com.easyfragments.NSFragment;
import pelrirex.com.easyfragments.NSFragmentManager;
import pelrirex.com.easyfragments.NSFragmentManagerCallback;

/***********************************************************************************************************************
 * MainActivity implementation for the We-Head app. Containing a FrameLayout and uses a FragmentManager for navigating
 * between the pages. Launches and prepares all the required components of the app.
 **********************************************************************************************************************/
public class MainActivity extends AppCompatActivity implements NSFragmentManagerCallback.FragmentInstanceCreator, NSFragmentManagerCallback.FragmentTransitionHandler {
    public static final String WH_LOG = "WETHEAD";
    /**
     * Page tag registered in setUpFragmentManager; onBackPressed compares against this exact
     * value.
     */
    public static final String PAGETAG_HOMEPAGE = "HomePage";
    /**
     * Keys accepted by getTypeFace; any other key yields null.
     */
    public static final String FONT_MYRIADPRO = "MyriadPro";
    public static final String FONT_GOODGIRL = "GOODGIRL";

    /**
     * Request codes for the three permission requests. onRequestPermissionsResult ignores them and
     * rechecks every permission instead.
     */
    public static final int PERMISSION_ACCESS_CAMERA = 0xC0;
    public static final int PERMISSION_ACCESS_WRITE_EXTERNAL_STORAGE = 0xA8;
    public static final int PERMISSION_ACCESS_RECORD_AUDIO = 0xFE;

    /**
     * Set in the constructor, so getInstance returns the most recently constructed activity, or
     * null before any exists.
     */
    private static MainActivity _instance;
    private final NSFragmentManager _fragmentManager;
    private boolean _doubleBackToExitPressedOnce;

    public MainActivity() {
        _instance = this;
        // The manager is a shared singleton that outlives this activity, which is why onDestroy
        // clears it.
        _fragmentManager = NSFragmentManager.getInstance();
    }

    public static MainActivity getInstance() {
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setUpFragmentManager();

        // Replaces the default handler for every thread. This only happens once MainActivity is
        // created, so crashes during the splash do not reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    protected void onDestroy() {
        // Cleared before the activity is torn down, so a recreated activity does not inherit old
        // fragment state.
        _fragmentManager.clearInstance();

        super.onDestroy();
    }

    /*******************************************************************************************************************
     * Tries using the NSFragmentManager to go back to the previous pages. If that did not work, switches to the home
     * page, or on the home page asks for a second back press and then a confirmation before exiting.
     ******************************************************************************************************************/
    @Override
    public void onBackPressed() {
        // goBack returns false when there is nothing left to go back to. Only then does the page
        // switch or exit logic run.
        if (!_fragmentManager.goBack()) {
            if (!_fragmentManager.getCurrentPageTag().equals(PAGETAG_HOMEPAGE)) {
                _fragmentManager.switchToPage(PAGETAG_HOMEPAGE);
            } else {
                // The dialog appears only on a press made while the flag is still set from an
                // earlier press. A first press only shows the hint toast.
                if (_doubleBackToExitPressedOnce) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    dialog.setTitle(getString(R.string.closing_wet_head));
                    dialog.setMessage(getString(R.string.confirm_exit));
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            // Ends the whole process, not just this activity.
                            System.exit(0);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.show();
                }

                // Every press sets the flag again and posts its own reset 2000 ms later, including
                // the press that opened the dialog.
                _doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.confirm_hit_back), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        _doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /*******************************************************************************************************************
     * Creates instances of the Fragments with default constructor.
     *
     * @param tag: Fragment tag to be used for creating a new instance
     * @return NSFragment: the newly created instance of NSFragment
     ******************************************************************************************************************/
    @Override
    public NSFragment createInstanceOfFragmentByTag(String tag) {
        NSFragment nsFragment;

        // Tags must match those registered in setUpFragmentManager. The tag RouletteFragment
        // creates a ChallengeFragment. Unknown tags return null, and a null tag makes the switch
        // throw NullPointerException.
        switch (tag) {
            case "HomeFragment":
                nsFragment = new HomeFragment();
                break;

            case "RouletteFragment":
                nsFragment = new ChallengeFragment();
                break;

            case "TriviaFragment":
                nsFragment = new TriviaFragment();
                break;

            case "RecorderFragment":
                nsFragment = new RecorderFragment();
                break;

            default:
                nsFragment = null;
        }

        return nsFragment;
    }

    /*******************************************************************************************************************
     * Callback while creating NSFragments for the FragmentManager to be reported in case any Exception occurs.
     *
     * @param exception: Exception that occurred during the creation of the NSFragment
     ******************************************************************************************************************/
    @Override
    public void onException(Exception exception) {
        exception.printStackTrace();
    }

    /**
     * If HomeFragment is the new fragment to be attached, then enable its controls. If HomeFragment was the previous
     * fragment, then disable the controls of it. If no HomeFragment is introduced then do nothing.
     * @param previousFragmentTag previous fragment's tag
     * @param currentFragmentTag  current fragment's tag to be added as a sign of transition.
     */
    @Override
    public void onFragmentChanged(String previousFragmentTag, String currentFragmentTag) {
        try {
            // The previous tag is checked first, so on a HomeFragment to HomeFragment transition
            // only disableControls runs. A null tag or a failed cast is caught and only printed.
            if (previousFragmentTag.equals("HomeFragment")) {
                ((HomeFragment) _fragmentManager.getFragmentByTag("HomeFragment")).disableControls();
            } else if (currentFragmentTag.equals("HomeFragment")) {
                ((HomeFragment) _fragmentManager.getFragmentByTag("HomeFragment")).enableControls();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void defaultBackAction() {
    }

    /**
     * Builds a new Typeface from assets on every call. The paths must match the asset file names
     * exactly, including case.
     */
    @SuppressWarnings("SameReturnValue")
    public Typeface getTypeFace(String tag) {
        Typeface typeFace;
        switch (tag) {
            case FONT_MYRIADPRO:
                typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/MYRIADPRO-SEMIBOLD_0.OTF");
                break;

            case FONT_GOODGIRL:
                typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/GOODGIRL.OTF");
                break;

            default:
                typeFace = null;
        }

        return typeFace;
    }

    /*******************************************************************************************************************
     * Prepares and registers components to the FragmentManager which it uses for keeping track of opened NSFragments.
     * The support fragment manager is set along with the fl_content id in which the NSFragment instances are placed.
     * Then puts all the pages (HomePage) with their first fragments (HomeFragment) to keep track, and the fragments
     * which are not retained.
     * After setting up every component, the new screen is set on HomePage through FragmentManager's switchToPage method.
     ******************************************************************************************************************/
    private void setUpFragmentManager() {
        // Any exception skips the remaining steps and is only printed, so the activity is left
        // without an initial page.
        try {
            _fragmentManager.assignFragmentManager(getSupportFragmentManager());
            _fragmentManager.assignContentHolderId(R.id.fl_content);

            _fragmentManager.setFragmentInstanceCreator(this);
            _fragmentManager.setFragmentTransitionHandler(this);

            HashMap<String, String> pageNamesAndMainPages = new HashMap<>();
            // Maps each page to the tag of its first fragment. HomePage is the only page.
            pageNamesAndMainPages.put(PAGETAG_HOMEPAGE, "HomeFragment");
            _fragmentManager.setUpPageStacks(pageNamesAndMainPages);

            List<String> nonRetainableFragments = new ArrayList<>();
            // HomeFragment is deliberately absent from this list; onFragmentChanged looks it up by
            // tag.
            nonRetainableFragments.add("RouletteFragment");
            nonRetainableFragments.add("TriviaFragment");
            nonRetainableFragments.add("RecorderFragment");
            _fragmentManager.setUpNonRetainableFragments(nonRetainableFragments);

            _fragmentManager.setDefaultBackAnimation(R.anim.nothing, R.anim.popout);
            _fragmentManager.setDefaultPutAnimation(R.anim.popin, R.anim.nothing);

            // Runs last, once the container, callbacks, stacks and animations are all registered.
            _fragmentManager.switchToPage(PAGETAG_HOMEPAGE);
        } catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }

    /*******************************************************************************************************************
     * Checks required permissions are allowed or not for the application to run.
     * Permitted permissions are:
     * 1) CAMERA
     * 2) WRITE EXTERNAL STORAGE
     * 3) RECORDING AUDIO
     * @return: boolean - true if permissions granted
     ******************************************************************************************************************/
    public boolean checkIfRequiredPermissionsPermitted() {
        // Requests at most one missing permission per call, in the order camera, storage, audio.
        // Returns true only when all three are already granted.
        boolean permitted = false;

        // check for camera feed permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_ACCESS_CAMERA);
        }

        // check for external storage writing permission
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_ACCESS_WRITE_EXTERNAL_STORAGE);
        }

        // check for audio recording
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_ACCESS_RECORD_AUDIO);
        } else {
            permitted = true;
        }

        return permitted;
    }

    /**
     * The request code and results are ignored. Rechecking chains on to the next missing
     * permission, and a denied permission is requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // asks for the next missing permission, if any
        checkIfRequiredPermissionsPermitted();
    }
}
