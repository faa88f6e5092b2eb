/*
 * Keeps a media view holder in step with the station player's now-playing data. onActivityCreated
 * builds the holder over the fragment view, registers for player state and now-playing events,
 * then draws once; every event leads to update(). onDestroyView unregisters both listeners before
 * the base class tears down. Only a started player whose now-playing type is TRACK supplies a
 * bundle; in every other case the holder receives null.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.View;

import com.brivalor.media.MediaPlayer;
import com.brivalor.media.StationPlayer;
import com.brivalor.util.Log;
import com.brivalor.widget.view.MediaViewHolder;

import junit.framework.Assert;

public abstract class PlayerControlsWidget extends Widget
        implements MediaPlayer.OnMediaPlayerStateChangedListener,
        StationPlayer.OnNowPlayingEventReceivedListener {

    private MediaViewHolder mMediaViewHolder;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The holder must exist before listeners are registered, since any event calls update(),
        // which uses it.
        initMediaViewsUpdater(getView());
        registerPlayerListeners();
        update();
    }



    private void initMediaViewsUpdater(View view) {

        mMediaViewHolder = new MediaViewHolder(view, null);
    }



    private void registerPlayerListeners() {
        // junit's assertNotNull throws AssertionFailedError when the activity or player is
        // missing.
        Assert.assertNotNull("getMainActivity() is null in NowPlayingWidget.registerPlayerListeners()", getMainActivity());
        StationPlayer stationPlayer = getMainActivity().getStationPlayer();
        Assert.assertNotNull("stationPlayer is null in NowPlayingWidget.registerPlayerListeners()", stationPlayer);
        stationPlayer.addOnMediaPlayerStateChangedListener(this);
        stationPlayer.addOnNowPlayingEventReceivedListener(this);
    }


    @Override public void onDestroyView() {

        // getMainActivity asserts the host, so only the player can be null here.
        StationPlayer stationPlayer = getMainActivity().getStationPlayer();
        if(stationPlayer != null) {
            stationPlayer.removeOnNowPlayingEventReceivedListener(this);
            stationPlayer.removeOnMediaPlayerStateChangedListener(this);
        }

        super.onDestroyView();
    }



    @Override public int getDefaultLabelResId() {
        return R.string.widgetLib_nowPlaying_label;
    }


    @Override public void
    onMediaPlayerStateChanged(MediaPlayer player, MediaPlayer.State previousState, MediaPlayer.State newState){
        update();
    }


    @Override
    public void
    onNowPlayingEventReceived(StationPlayer player, StationPlayer.NowPlayingEventType eventType,
                              Bundle eventBundle) {
        // Every event type triggers a redraw; updateNowPlaying decides what is shown.
        Log.i(TAG, "onNowPlayingEventReceived - " + eventType + ": " + eventBundle);
        update();
    }


    protected void update(){
        updateNowPlaying();
    }


    private void updateNowPlaying() {
        StationPlayer stationPlayer = getMainActivity().getStationPlayer();
        Bundle mediaBundle = null;

        // Example: a STARTED player on a TRACK shows its bundle, while a paused player or another
        // event type clears the holder with null.
        if(stationPlayer.getState() == MediaPlayer.State.STARTED
                && stationPlayer.getCurrentNowPlayingType() == StationPlayer.NowPlayingEventType.TRACK) {
            mediaBundle = stationPlayer.getCurrentNowPlayingBundle();
        }

        mMediaViewHolder.update(mediaBundle);
    }





}
