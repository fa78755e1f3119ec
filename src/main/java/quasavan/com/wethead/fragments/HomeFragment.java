/*
 * Shows the home screen, adjusts it to the device language and routes taps on its three buttons.
 * The roulette button opens the challenge fragment. The trivia button shows a dialog that opens
 * either the recorder, if the activity's permission check passes, or the trivia fragment. The
 * order button opens a URL from string resources with a view intent. Clicks within 750 ms of the
 * last accepted click are dropped, and disableControls and enableControls switch all three buttons
 * together.
 */
package quasavan.com.wethead.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import quasavan.com.wethead.MainActivity;
import quasavan.com.wethead.R;
import quasavan.com.wethead.WetHeadApplication;

import java.util.Locale;

import pelrirex.com.easyfragments.NSFragment;
import pelrirex.com.easyfragments.NSFragmentManager;

public class HomeFragment extends NSFragment implements View.OnClickListener {

    public static final String  TAG         = "HomeFragment";
    public static final String  WH_LOG      = "WETHEAD";

    private ImageButton _challenge;      // Roulette Wheel
    private ImageButton _trivia;        // Trivia Game
    private ImageButton _order;

    /**
     * Elapsed realtime of the last accepted click, used by onClick as the start of the 750 ms
     * window; starting at 0 lets the first click through, because time since boot is far beyond
     * 750 ms.
     */
    private long    _lastClickTime = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        _challenge = (ImageButton)view.findViewById(R.id.btn_home_spinner);
        _trivia = (ImageButton)view.findViewById(R.id.btn_home_trivia);

        // The UI is updated based on the current
        // System Locale setting. For example,
        // when language is set to German, the Order Button
        // must not be displayed.
        //

        _order = (ImageButton)view.findViewById(R.id.btn_home_order);

        // The language is read once, when the view is created, and compared without regard to
        // case, so "de" and "DE" both match.
        Locale current = this.getResources().getConfiguration().locale;

        Log.d(WH_LOG, "@HomeFragment current locale: " + current.getLanguage());

        // INVISIBLE keeps the button's place in the layout, so the other buttons do not move, and
        // an invisible view gets no touches.
        if(current.getLanguage().equalsIgnoreCase("de"))
            _order.setVisibility(View.INVISIBLE);

        // Extra padding around the Logo for the Portuguese version of the application.
        //

        if(current.getLanguage().equalsIgnoreCase("pt")) {

            final ImageView logo = (ImageView) view.findViewById(R.id.logo);

            final int paddingDp = 25;

            float density = getResources().getDisplayMetrics().density;

            // Converts 25 dp to pixels and truncates the result: at density 2.0 this gives 50 px,
            // and at density 1.5 it gives 37.5, cast down to 37 px.
            int paddingPixel = (int)(paddingDp * density);

            logo.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        }

        // Set up UI Control click listeners.
        //

        _challenge.setOnClickListener(this);
        _trivia.setOnClickListener(this);
        _order.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Protecting against
        // penetrating multiple clicks.
        //

        final long clickTime = SystemClock.elapsedRealtime();

        // Example: with the last accepted click at 10,000 ms, a click at 10,500 ms (500 ms later)
        // is ignored, while a click at 10,800 ms is accepted and becomes the new reference.
        // Rejected clicks never move the window.
        if (clickTime - _lastClickTime < 750) {

            return;

        } else {

            _lastClickTime = SystemClock.elapsedRealtime();
        }

        // The challenge and trivia listeners are removed while a click is handled and set back at
        // the end of the method; the order button's listener stays in place throughout.
        _challenge.setOnClickListener(null);
        _trivia.setOnClickListener(null);

        // The button id's are used
        // to determine which control
        // was interacted with.
        //

        switch (view.getId()) {

            case R.id.btn_home_spinner: {

                // Show the roulette fragment.
                //

                NSFragmentManager.getInstance().putFragment(ChallengeFragment.TAG);

                break;
            }

            case R.id.btn_home_trivia: {

                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.layout_dialog_inquiry);
                // The dialog fills the screen size reported by the application object, and the
                // transparent background means only the layout's own images show.
                dialog.getWindow().setLayout(((WetHeadApplication)getActivity().getApplicationContext()).getScreenSize().x,
                                             ((WetHeadApplication)getActivity().getApplicationContext()).getScreenSize().y);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Being cancelable, the dialog closes on back or on an outside tap without opening
                // either fragment.
                dialog.setCancelable(true);

                ((ImageView)dialog.findViewById(R.id.img_dialoginquiry_message)).setImageResource(R.drawable.design_message_record_inquiry);

                // Clicking 'Yes' opens the recorder
                // if the required permissions are granted.
                //
                dialog.findViewById(R.id.btn_dialog_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // If the permission check fails, the dialog stays open and nothing is
                        // pushed, so the user can still choose No.
                        if( MainActivity.getInstance().checkIfRequiredPermissionsPermitted()) {

                            NSFragmentManager.getInstance().putFragment("RecorderFragment");

                            dialog.dismiss();
                        }
                    }
                });

                dialog.findViewById(R.id.btn_dialog_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Show the trivia fragment.
                        //

                        NSFragmentManager.getInstance().putFragment("TriviaFragment");

                        dialog.dismiss();
                    }
                });

                dialog.show();

                break;
            }

            case R.id.btn_home_order: {

                String link = getString(R.string.order_toy_url);

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

                break;
            }
        }

        // This runs right after the switch, so the dialog's Yes and No handlers fire later, once
        // these listeners are already restored.
        _challenge.setOnClickListener(this);
        _trivia.setOnClickListener(this);
    }

    /**
     * Disables all Touch Events for this Fragment Controls.
     * Generally used concurrent with enableControls call.
     *
     */

    public void disableControls() {

        // setEnabled(false) blocks clicks on all three buttons, the order button included, whereas
        // onClick only swaps the listeners of the other two.
        _challenge.setEnabled(false);
        _trivia.setEnabled(false);
        _order.setEnabled(false);
    }

    /**
     * Enables all Touch Events for this Fragment Controls.
     * Generally used concurrent with disableControls call.
     *
     */

    public void enableControls() {

        // The locale is not checked again here: an order button hidden for German is enabled but
        // stays invisible.
        _challenge.setEnabled(true);
        _trivia.setEnabled(true);
        _order.setEnabled(true);
    }
}
