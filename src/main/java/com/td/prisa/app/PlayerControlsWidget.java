/*
 * Play and stop buttons layered on the base player-controls widget and bound to the main
 * activity's station player. Pressing play checks the active station bundle for a VastUri. If one
 * is found, a VastParser parses it asynchronously, and its callbacks either start the station or
 * launch VideoAdActivity with request code 987, whose result then starts the station. Button
 * enabled states follow the player state through updateButtons, which runs when the activity is
 * created and after each player or now-playing callback. A station change simulates a play click,
 * so switching stations also passes through the ad check.
 */
package com.td.prisa.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.td.prisa.R;
import com.brivalor.data.vast.Parser;
import com.brivalor.data.vast.VastParser;
import com.brivalor.media.MediaPlayer;
import com.brivalor.media.StationPlayer;

/**
 * Player controls with play and stop buttons.
 */
public class PlayerControlsWidget extends com.brivalor.widget.PlayerControlsWidget
    implements Parser.ParserListener, StationPlayer.OnStationChangedListener {

    private ImageButton mPlayButtonView;
    /**
     * Null until onActivityCreated, which is why playStation and stopStation check it.
     */
    private StationPlayer mStationPlayer;
    private ImageButton mStopButtonView;
    /**
     * Created lazily on the first play that has a VastUri, reused afterwards, and released in
     * onDestroyView.
     */
    private VastParser mVastParser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getMainLayoutResId, which is where both buttons
        // are found.
        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        // Play button
        mPlayButtonView = (ImageButton) mainView.findViewById(R.id.imageButton_play);
        mPlayButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playStationAfterVastAd();
            }
        });

        // Stop button
        mStopButtonView = (ImageButton) mainView.findViewById(R.id.imageButton_stop);
        mStopButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stopStation();
            }
        });

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the station player
        mStationPlayer = getMainActivity().getStationPlayer();

        // updateButtons needs the player and both buttons, so it must run after onCreateView and
        // after the assignment above.
        updateButtons();
        mStationPlayer.addOnStationChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        // Once the field is null, late callbacks from the released parser fail the identity check
        // and are ignored.
        if (mVastParser != null) {
            mVastParser.release();
            mVastParser = null;
        }

        if (mPlayButtonView != null) {
            mPlayButtonView.setOnClickListener(null);
            mPlayButtonView = null;
        }

        if (mStopButtonView != null) {
            mStopButtonView.setOnClickListener(null);
            mStopButtonView = null;
        }

        if (mStationPlayer != null) {
            mStationPlayer.removeOnStationChangedListener(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onStationChanged(StationPlayer stationPlayer, Bundle stationInfo) {
        // Runs the play click handler, so the new station also goes through the ad check.
        mPlayButtonView.performClick();
    }

    @Override
    public void onMediaPlayerStateChanged(MediaPlayer mediaPlayer,
                                          MediaPlayer.State oldState, MediaPlayer.State newState) {
        super.onMediaPlayerStateChanged(mediaPlayer, oldState, newState);
        // The base class handles the state change first, then the buttons are refreshed.
        updateButtons();
    }

    @Override
    public void onNowPlayingEventReceived(StationPlayer stationPlayer,
                                          StationPlayer.NowPlayingEventType type, Bundle bundle) {
        super.onNowPlayingEventReceived(stationPlayer, type, bundle);
        updateButtons();
    }

    @Override
    protected int getMainLayoutResId() {
        return R.layout.prisaapp_playercontrols;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 987 is the request code used when launching the ad. The result code is ignored, so the
        // station plays however the ad activity ends.
        if (requestCode == 987)
            playStation();
    }

    //-----------
    //  Vast
    //-----------
    @Override
    public void onParseSuccess(Parser parser) {
        // The identity check ignores callbacks from any other parser.
        if (parser == mVastParser) {
            // Ad or not ?
            Bundle adBundle = mVastParser.getAdBundle();
            // An ad with no media bundle cannot be shown as video, so the station starts directly.
            if (VideoAdActivity.getVideoAdMediaBundle(adBundle) == null) {
                playStation();
            }
            else {
                Context context = getActivity();
                Intent intent = new Intent(context, VideoAdActivity.class);
                intent.putExtra("AdBundle", adBundle);
                startActivityForResult(intent, 987);
            }
        }
    }

    /**
     * A cancelled or failed parse falls back to playing the station without an ad.
     */
    public void onParseCancelled(Parser parser) {
        if (parser == mVastParser)
            playStation();
    }

    public void onParseFailed(Parser parser, Parser.Result result) {
        if (parser == mVastParser)
            playStation();
    }

    /**
     * Parses the active station's VastUri first, when it has one: the listener above then plays
     * the video ad or the station.
     */
    private void playStationAfterVastAd() {
        Bundle stationBundle = getMainActivity().getActiveStationBundle();
        // A missing bundle and a missing key both mean there is no ad to show.
        Uri vastUri = stationBundle == null ? null : (Uri) stationBundle.getParcelable("VastUri");
        if (vastUri == null) {
            playStation();
        }
        else {
            // One parser is kept and pointed at the current URI before each parse.
            if (mVastParser == null) {
                mVastParser = new VastParser(getActivity());
                mVastParser.setParserListener(this);
            }
            mVastParser.setUri(vastUri);
            mVastParser.parseAsync();
        }
    }

    private void playStation() {
        if (mStationPlayer != null) {
            mStationPlayer.startAsync();
        }
    }

    private void stopStation() {
        if (mStationPlayer != null) {
            mStationPlayer.stopAsync();
        }
    }

    /**
     * Update the enabled state of the buttons.
     */
    private void updateButtons() {
        // A state not listed in the switch leaves the buttons unchanged. STOPPING already enables
        // play.
        MediaPlayer.State playerState = mStationPlayer.getState();
        switch (playerState) {
            case BUFFERING:
            case CONNECTING:
            case STARTED:
                mPlayButtonView.setEnabled(false);
                mStopButtonView.setEnabled(true);
                break;

            case ERROR:
            case STOPPING:
            case STOPPED:
            case SUSPENDED:
                mPlayButtonView.setEnabled(true);
                mStopButtonView.setEnabled(false);
                break;

            case RELEASED:
                mPlayButtonView.setEnabled(false);
                mStopButtonView.setEnabled(false);
                break;
        }
    }
}
