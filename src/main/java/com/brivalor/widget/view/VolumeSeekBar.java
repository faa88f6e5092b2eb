/*
 * A seek bar that mirrors and sets the music stream volume. Dragging writes the new level to
 * AudioManager. While the window is visible, a Handler polls the stream every 300 ms so that
 * changes made through other controls move the thumb. Directional keys act on the bar only after
 * the center key switches key mode on, and any focus change switches it off.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * Volume bar.
 */
@SuppressWarnings("UnusedDeclaration")
public class VolumeSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private AudioManager mAudioManager;
    /**
     * Created only outside edit mode, like mAudioManager.
     */
    private Handler mHandler;
    private int mVolumeKeyIncrement;
    private boolean mKeysEnabled = false; // Key events are ignored until the center key toggles them on


    public VolumeSeekBar(Context context) {
        super(context);
        init(context);
    }


    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        if (!isInEditMode()) {
            mHandler = new Handler();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int deviceAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The progress range equals the stream's volume steps, so progress maps one to one
            // onto volume.
            setMax(deviceAudioMax);

            // Each key press moves a seventh of the range
            mVolumeKeyIncrement = deviceAudioMax / 7;
            setKeyProgressIncrement(mVolumeKeyIncrement);

            // Init view
            setOnSeekBarChangeListener(this);
            // Starts polling immediately if the bar is already visible.
            update();
        }
    }


    /**
     * Change the volume based on the user interaction
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are written. The poller's setProgress reports fromUser false, so it
        // never feeds back into setStreamVolume. Flags 0 set the level without showing the system
        // volume UI.
        if (fromUser && progress != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumeKeyEvent;

        // The center key toggles key mode and shows the mode as the pressed state.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Toggle key events
            mKeysEnabled = !mKeysEnabled;
            setPressed(mKeysEnabled);
            consumeKeyEvent = true;

        } else if (!mKeysEnabled) {
            // Returning false lets other keys, such as directional navigation, move focus as
            // usual.
            consumeKeyEvent = false;

        } else if (ignoreKey(keyCode)) {
            // At a limit the key is consumed without moving the bar, so it neither changes the
            // volume nor passes further.
            consumeKeyEvent = true;

        } else {
            consumeKeyEvent = super.onKeyDown(keyCode, event);
        }

        return consumeKeyEvent;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumeKeyEvent;

        // Same rules as onKeyDown, except there is no center toggle.
        if (!mKeysEnabled) {
            consumeKeyEvent = false;
        } else if (ignoreKey(keyCode)) {
            consumeKeyEvent = true;
        } else {
            consumeKeyEvent = super.onKeyUp(keyCode, event);
        }

        return consumeKeyEvent;
    }


    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus changed. Disable key events.
        mKeysEnabled = false;
        setPressed(mKeysEnabled);
    }


    /**
     * Update the seekbar's position to reflect the Player's volume
     */
    protected void update() {
        if (!isInEditMode()) {
            // removeCallbacks before post keeps a single polling loop even when update runs
            // repeatedly. A hidden window stops the loop.
            if (getWindowVisibility() == View.VISIBLE && isShown()) {
                mHandler.removeCallbacks(mProgressUpdateRunnable);
                mHandler.post(mProgressUpdateRunnable);
            } else {
                mHandler.removeCallbacks(mProgressUpdateRunnable);
            }
        }
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Starts or stops polling to match the window's visibility.
        update();
    }


    /**
     * Used to automatically update the seekbar
     * when other volume controls are used by the user.
     */
    private final Runnable mProgressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Synch with the hardware
            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Skipping equal values avoids redundant progress updates on each poll.
            if (volume != getProgress()) {
                setProgress(volume);
            }

            // Update again later
            mHandler.postDelayed(this, 300); // 3-4 times/sec
        }
    };


    /**
     * Returns true when a left or right key would push progress below 0 or above getMax.
     */
    private boolean ignoreKey(int keyCode) {
        boolean ignoreKey;

        switch (keyCode) {
            // Prevent overflow/underflow
            case KeyEvent.KEYCODE_DPAD_LEFT:
                ignoreKey = getProgress() <= 0;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ignoreKey = getProgress() >= getMax();
                break;
            default:
                ignoreKey = false;
                break;
        }

        return ignoreKey;
    }
}
