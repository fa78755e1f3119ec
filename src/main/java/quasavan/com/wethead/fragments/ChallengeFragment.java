package quasavan.com.wethead.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import quasavan.com.wethead.MainActivity;
import quasavan.com.wethead.R;
import quasavan.com.wethead.WetHeadApplication;
import quasavan.com.wethead.implementations.roulette.RouletteWheel;

import pelrirex.com.easyfragments.NSFragment;

/**
 * Screen that hosts the roulette wheel. It plays the spin sound, shows the result dialog and
 * guards the back button (the "hamburger") while a spin is running.
 */
public class ChallengeFragment extends NSFragment
        implements RouletteWheel.ResultListener, View.OnClickListener {

    /**
     * HomeFragment passes this string to NSFragmentManager.putFragment to open this screen, so the
     * two must stay in step even though it differs from the class name.
     */
    public static final String TAG = "RouletteFragment";

    private MediaPlayer   _mediaPlayer;
    /**
     * Set once the current player has been stopped and released, so no other path stops or
     * releases it a second time. It is cleared whenever a new player is created.
     */
    private boolean       _mediaPlayerReleased = false;
    private RouletteWheel _rouletteWheel;
    private ImageButton   _hamburger;

    // Used to prevent multiple successive
    // clicks from being processed.
    //

    private long _lastClickTime   = 0L;
    private long _timeStart, _timeEnd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_roulette, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A reference to the RouletteWheel,
        // to be used to control its functionality.
        //

        _rouletteWheel = (RouletteWheel) view.findViewById(R.id.row_roulette);

        // This fragment implements the RouletteWheel
        // result listening interface, to receive the roulette spin result data.
        //

        _rouletteWheel.setOnRouletteResultListener(this);

        // Main View Navigation Control
        //

        _hamburger = (ImageButton) view.findViewById(R.id.ibtn_challenge_hamburger);
        _hamburger.setOnClickListener(this);
    }

    /**
     *  Stops and releases the MediaPlayer object if it is still playing.
     *
     */
    @Override
    public void onPause() {

        // Stops a player that is still playing and releases it, played out or not. If the result
        // callback has already released it, the flag prevents a second release.
        if (_mediaPlayer != null) {

            if( !_mediaPlayerReleased) {
                // Release the MediaPlayer object.
                //

                if (_mediaPlayer.isPlaying()) _mediaPlayer.stop();
                _mediaPlayer.release();
                _mediaPlayerReleased = true;
            }

            // Dropping the reference makes every later null check skip the player.
            _mediaPlayer = null;

            System.gc();
        }

        super.onPause();
    }

    /**
     *  Back button handling implementation.
     *
     * @return
     */
    @Override
    public boolean onBackPressed() {

        // Cancels a pending disable so the button is not switched off after this screen is left.
        _handler.removeCallbacks(_hamburgerDisabler);

        if (_mediaPlayer != null) {

            // The flag is tested first so that isPlaying is never called on a released player,
            // which would throw IllegalStateException.
            if( !_mediaPlayerReleased && _mediaPlayer.isPlaying())
                _mediaPlayer.stop();

            // Release the MediaPlayer object.
            //
            _mediaPlayer.release();

            _mediaPlayer = null;

            System.gc();
        }

       return super.onBackPressed();
    }

    /**
     * Control interaction handling.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Protecting against
        // penetrating multiple clicks.
        //

        final long clickTime = SystemClock.elapsedRealtime();

        // Debounce of 750 ms on a monotonic clock, shared with onClickReceived. A click at 10,000
        // ms blocks clicks until 10,750 ms, so one at 10,500 ms is ignored.
        if (clickTime - _lastClickTime < 750) {

            return;

        } else {

            _lastClickTime = SystemClock.elapsedRealtime();
        }

        switch (view.getId()) {

            // Main View Navigation Control
            //

            case R.id.ibtn_challenge_hamburger: {

                // The hamburger leaves the screen the same way the system back key does.
                MainActivity.getInstance().onBackPressed();

                break;
            }
        }
    }

    /**
     * Returns false within 750 ms of the last accepted click from either entry point. Otherwise it
     * records the time and returns true.
     */
    @Override
    public boolean onClickReceived() {

        // Protecting against
        // penetrating multiple clicks.
        //

        final long clickTime = SystemClock.elapsedRealtime();

        if (clickTime - _lastClickTime < 750) {

            return false;

        } else {

            _lastClickTime = SystemClock.elapsedRealtime();
        }

        return true;
    }

    /**
     * RouletteWheel spin starts.
     *
     */
    @Override
    public void onRouletteSpinStart() {

        // Disable the navigation control shortly
        // after the spin starts; it is enabled again
        // when the result dialog is confirmed.
        //

        _handler.postDelayed(_hamburgerDisabler, 4750L);

        // MediaPlayer.create prepares the sound synchronously, so it runs off the UI thread.
        // Playback starts in onPostExecute on the UI thread. The hamburger is disabled 4,750 ms
        // after the spin starts unless onBackPressed cancels that first.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Cleared before the new player exists, so the result callback and onPause treat
                // it as not yet released.
                _mediaPlayerReleased = false;

                // Initialize the MediaPlayer object.
                //

                _mediaPlayer = MediaPlayer.create(getContext(), R.raw.spinner);

                return null;
            }

            /**
             *  Runs on UI thread.
             *
             * @param aVoid
             */
            @Override
            protected void onPostExecute(Void aVoid) {

                // The screen may have been left while the player was being created: it is then
                // released, not started. A player that could not be created stays null.
                if (_mediaPlayer != null && !isResumed()) {
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                if (_mediaPlayer == null) return;

                // The spin sound plays once, without looping.
                _mediaPlayer.setLooping(false);

                _mediaPlayer.start();
            }

        }.execute();
    }

    /**
     * RouletteWheel spins and stops. Its unique Id is received,
     * so we can properly handle our further actions.
     *
     * @param resultCode - received unique roulette spin result code.
     */
    @Override
    public void onRouletteResult(final int resultCode) {

        // The result dialog appears 250 ms after the wheel stops. This Handler posts to the looper
        // of the thread that delivered the result.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Skips the dialog and sounds when the fragment is no longer added, detached or
                // removed.
                if( ChallengeFragment.this.isAdded()) {

                    // MediaPlayer
                    //
                    if(_mediaPlayer != null && !_mediaPlayerReleased) {

                        // The spin sound is stopped before the result sounds start. The flag keeps
                        // onPause and onBackPressed from releasing this player again.
                        _mediaPlayer.stop();
                        _mediaPlayer.release();

                        _mediaPlayerReleased = true;
                    }

                    final Dialog dialog = new Dialog(getActivity());

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.layout_dialog_message);
                    // The dialog covers the full screen size reported by the application; its own
                    // background is made transparent below.
                    dialog.getWindow().setLayout(((WetHeadApplication)getActivity().getApplicationContext()).getScreenSize().x,
                                                 ((WetHeadApplication)getActivity().getApplicationContext()).getScreenSize().y);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(true);
                    // Cancelling (back key or outside touch) unlocks the wheel and leaves the
                    // screen. The positive button instead unlocks it, re-enables the hamburger and
                    // stays here.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        /**
                         * This method will be invoked when the dialog is canceled.
                         *
                         * @param dlg The dialog that was canceled will be passed into the
                         *                                  method.
                         */
                        @Override
                        public void onCancel(DialogInterface dlg) {

                            dlg.dismiss();

                            _rouletteWheel.releaseSpinLock();

                            MainActivity.getInstance().onBackPressed();
                        }
                    });

                    final ImageView header  = (ImageView)dialog.findViewById(R.id.img_dialogmessage_header);
                    final ImageView message = (ImageView)dialog.findViewById(R.id.img_dialog_message_message);

                    // Result codes 0 to 4 select the header and message images. Any other code
                    // keeps the layout's default images and plays no sound.
                    switch (resultCode) {

                        case 0: {

                            header.setImageResource(R.drawable.design_message_yikes);
                            message.setImageResource(R.drawable.design_message_pull_one_respin);
                            break;
                        }

                        case 1: {

                            header.setImageResource(R.drawable.design_message_yikes);
                            message.setImageResource(R.drawable.design_message_pull_one);
                            break;
                        }

                        case 2: {

                            header.setImageResource(R.drawable.design_message_safe);
                            message.setImageResource(R.drawable.design_message_skip);
                            break;
                        }

                        case 3: {

                            header.setImageResource(R.drawable.design_message_yikes);
                            message.setImageResource(R.drawable.design_message_pull_two);
                            break;
                        }

                        case 4: {

                            header.setImageResource(R.drawable.design_message_safe);
                            message.setImageResource(R.drawable.design_message_reverse);
                            break;
                        }
                    }

                    dialog.findViewById(R.id.btn_dialog_positive).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stop and release all Sounds
                            // immediately being played.
                            //
                            ((WetHeadApplication)getActivity().getApplicationContext()).stopSounds();

                            _rouletteWheel.releaseSpinLock();

                            // Enable the navigation control.
                            //

                            _hamburger.setEnabled(true);

                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown before its sound effect starts.
                    dialog.show();

                    // To determine what kind of sound
                    // effects will be played for current event.
                    //
                    switch( resultCode) {

                        // Codes with a "yikes" header (0, 1, 3) get the dumdum sound, and the
                        // "safe" ones (2, 4) get applause. Keep this switch in step with the image
                        // switch above.
                        case 0 : // fall down
                        case 1 : // fall down
                        case 3 : {

                            ((WetHeadApplication)getActivity().getApplicationContext()).playDumdumSound();

                            break;
                        }

                        case 2 : // fall down
                        case 4 : {

                            ((WetHeadApplication)getActivity().getApplicationContext()).playApplauseSound();

                            break;
                        }
                    }
                }
            }
        }, 250);
    }

    /**
     * This instance of Handler class is used for disabling the navigation control
     * a while after a roulette wheel spin has started.
     *
     */
    private final Handler   _handler = new Handler();

    // A Runnable Object which disables the Challenge
    // Navigation Control.
    //

    private final Runnable _hamburgerDisabler = new Runnable() {

        @Override
        public void run() {

            // Stays disabled until the result dialog's positive button re-enables it. The cancel
            // path leaves the screen instead.
            _hamburger.setEnabled(false);
        }
    };
}
