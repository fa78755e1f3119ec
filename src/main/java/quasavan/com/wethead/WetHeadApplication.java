/*
 * Holds app-wide sound playback and the display size. onCreate measures the default display once.
 * Each play method picks a random clip from its list, different from the index picked last, builds
 * a MediaPlayer for it on a background thread and starts it on the main thread. stopSounds halts
 * and releases whatever player the shared field currently holds. Both sound kinds share one player
 * field and one released flag, so a newer request replaces the reference held by an older one.
 */
package quasavan.com.wethead;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;

/***********************************************************************************************************************
 * Application implementation for the We-Head app. Keeps the screen size and plays the applause and dumdum sounds.
 **********************************************************************************************************************/
public class WetHeadApplication extends Application {
    public static final String TAG = "WetHeadApplication";
    private final Random _randomizer = new Random();

    private final int[] _applauseSoundResourceIds = {R.raw.applause_1,
                                                     R.raw.win_1,
                                                     R.raw.win_2,
                                                     R.raw.win_3,
                                                     R.raw.win_4,
                                                     R.raw.win_5};

    private final int[] _dumdumSoundResourceIds = {R.raw.dumdum_1,
                                                   R.raw.lose_1,
                                                   R.raw.lose_2,
                                                   R.raw.lose_3};

    private Point _screenSize;
    private MediaPlayer _mediaPlayer;
    /**
     * Last index returned by randomizeFromList, shared by both clip lists; -1 means nothing has
     * been picked yet.
     */
    private int _lastRandomedValue = -1;
    /**
     * True once the player in _mediaPlayer has been released, telling stopSounds not to touch it
     * again.
     */
    private Boolean _mediaPlayerReleased = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        _screenSize = new Point();
        //noinspection deprecation
        display.getSize(_screenSize);
    }

    /**
     * Returns an index into the list, not a resource id. Because the last index is shared, a pick
     * from one list also avoids the index last picked from the other list. With last 2 and a
     * four-entry list, draws of 2 are repeated until, say, 0 comes up, which is returned and
     * stored. Lists of zero or one entry give 0 and leave the stored index alone.
     */
    public int randomizeFromList(int[] list) {
        int index = 0;
        if (list.length > 1) {
            // picks an index different from the previously picked one
            do {
                index = _randomizer.nextInt(list.length);
            } while (index == _lastRandomedValue);
            _lastRandomedValue = index;
        } else {
            index = 0;
        }
        return index;
    }

    public void playApplauseSound(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The player is prepared off the main thread; onPostExecute then configures and
                // starts it on the main thread.
                _mediaPlayer = MediaPlayer.create(WetHeadApplication.this, _applauseSoundResourceIds[randomizeFromList(_applauseSoundResourceIds)]);
                _mediaPlayerReleased = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // stopSounds may have dropped the player since, or it could not be created.
                if (_mediaPlayer == null) return;
                _mediaPlayer.setLooping(false);
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each player releases itself when it finishes; the flag tells only of the
                        // current player.
                        mp.release();
                        if (mp == _mediaPlayer) _mediaPlayerReleased = true;
                        System.gc();
                    }
                });
                _mediaPlayer.start();
            }
        }.execute();
    }

    public void playDumdumSound(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Same flow as playApplauseSound, drawing from the losing clips instead.
                _mediaPlayer = MediaPlayer.create(WetHeadApplication.this, _dumdumSoundResourceIds[randomizeFromList(_dumdumSoundResourceIds)]);
                _mediaPlayerReleased = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // stopSounds may have dropped the player since, or it could not be created.
                if (_mediaPlayer == null) return;
                _mediaPlayer.setLooping(false);
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        if (mp == _mediaPlayer) _mediaPlayerReleased = true;
                        System.gc();
                    }
                });
                _mediaPlayer.start();
            }
        }.execute();
    }

    public void stopSounds() {
        if (_mediaPlayer != null) {
            if (!_mediaPlayerReleased) {
                // A playing player is stopped, and any player not yet released is released. In every
                // case the reference is cleared afterwards.
                if (_mediaPlayer.isPlaying()) {
                    _mediaPlayer.stop();
                }
                _mediaPlayer.release();
            }
            // Cleared even when the player already released itself, so later calls do nothing
            // until a new sound is played.
            _mediaPlayer = null;
        }
        System.gc();
    }

    /**
     * Size in pixels, measured in onCreate; null until the application has been created.
     */
    public Point getScreenSize() { return _screenSize; }
}
