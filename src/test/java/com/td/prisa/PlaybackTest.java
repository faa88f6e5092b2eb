/*
 * Robolectric tests of the station player, covering provisioning, the streaming proxy,
 * reconnection, cue points and ads. Most tests launch the app, let it provision a station from the
 * local server, and use AppHost.runUntil to wait until the StationPlayer reaches a state. A create
 * listener on ShadowMediaPlayer records every media player the app makes in mPlayers, so a test
 * can count reconnections, read the URL opened through the proxy and inject errors into a given
 * player. Controls are found in the player controls fragment and clicked as a user would, and the
 * After method stops the stream so it does not carry into the next test. The last tests use the
 * player service and the parsers directly, after only starting the host.
 */
package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.data.vast.VastParser;
import com.brivalor.media.MediaPlayer.Error;
import com.brivalor.media.MediaPlayer.State;
import com.brivalor.media.ProvisioningParser;
import com.brivalor.media.StationPlayer;
import com.brivalor.media.StreamingPlayerService;
import com.brivalor.parser.Parser;
import com.brivalor.widget.AdWidget;
import com.td.prisa.app.VideoAdActivity;
import com.td.prisa.rockandpop.EntryPointActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Provisioning, play / stop through the streaming proxy, cue points, ads. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A thread-safe list, since media players may be created away from the test thread while the
     * test reads the list.
     */
    private final List<ShadowMediaPlayer> mPlayers = new CopyOnWriteArrayList<>();
    /**
     * Both are set by launch; mPlayer stays null in tests that do not launch, which stopStream
     * checks.
     */
    private EntryPointActivity mActivity;
    private StationPlayer mPlayer;

    /** The app from its start (with a saved station, or none), recording the media players it makes. */
    private void launch(String savedStationId) throws Exception {
        // Writing the preference before launch makes the app open on that station; with null, the
        // app picks its own.
        if (savedStationId != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                    .edit().putString("LastStationId", savedStationId).commit();
        }
        // Registered before launch so that the first player is recorded too; index 0 is then the
        // first stream's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        mActivity = AppHost.launch(null).get();
        // Both the player and the first widget appear after launch returns, so they are awaited.
        assertTrue(AppHost.runUntil(() -> mActivity.getStationPlayer() != null && StartTest.shownWidget(mActivity) != null));
        mPlayer = mActivity.getStationPlayer();
    }

    /** Ends the stream, which would otherwise go on into the next tests. */
    @After
    public void stopStream() {
        // Null when the test did not launch the app.
        if (mPlayer != null) {
            mPlayer.stopAsync();
        }
    }

    private boolean runUntilState(State state) {
        return AppHost.runUntil(() -> mPlayer.getState() == state);
    }

    /**
     * The controls live in their own fragment, so ids are looked up in its view rather than in the
     * activity's.
     */
    private View controls(int id) {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.widgetLib_playerControls_fragment)
                .getView().findViewById(id);
    }

    /** What the media player was last given to open. */
    private String openedUrl() {
        // Reads the private dataSource field of the last recorded player's source; with no player
        // recorded, get fails with an IndexOutOfBoundsException.
        return ReflectionHelpers.getField(mPlayers.get(mPlayers.size() - 1).getDataSource(), "dataSource");
    }

    /** The first bytes the local server at url answers to request ("URL" stands for url). */
    private static String ask(String url, String request, int length) throws Exception {
        Uri uri = Uri.parse(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            // The 5 s read timeout makes a silent server fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 maps each byte to one char, so request and answer keep every byte as it
            // is.
            out.write(request.replace("URL", url).getBytes("ISO-8859-1"));
            InputStream in = socket.getInputStream();
            byte[] bytes = new byte[length];
            int n = 0;
            // Reads until length bytes have arrived or read returns -1 or 0. For example, with
            // length 400 it stops after 400 bytes even if the stream goes on, and a shorter answer
            // is returned as it is.
            for (int r; n < length && (r = in.read(bytes, n, length - n)) > 0; n += r) {
            }
            return new String(bytes, 0, n, "ISO-8859-1");
        }
    }

    /** The tracking requests that the video ad has made, once those under way are done. */
    private static long trackingRequests() throws Exception {
        // A no-op queued on the serial executor runs only after the tasks queued before it, so
        // once it counts down, the earlier tracking requests have finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // One log line starting with "Tracking response" is counted per tracking request answered.
        return ShadowLog.getLogsForTag("VideoAdActivity").stream().filter(l -> l.msg.startsWith("Tracking response")).count();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // Gathers the text of every posted notification; String.valueOf turns a missing text into
        // "null" instead of failing.
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        // The list's string form lets contains match any notification and shows them all in a
        // failure message.
        return texts.toString();
    }

    @Test
    public void playAndStopMp3AndAacStationsThroughTheProxy() throws Exception {
        // No saved station: the station list picks RAPOPFM, which is provisioned and played.
        launch(null);
        // After this click the player must reach STARTED on the station chosen at launch.
        mActivity.findViewById(R.id.imageButton_playercontrols_toggle).performClick();
        assertTrue(runUntilState(State.STARTED));
        assertEquals("mp3", mActivity.getActiveStationBundle().getString("Codec"));
        // While the player is started, play is disabled and stop is enabled.
        assertFalse(controls(R.id.imageButton_play).isEnabled());
        assertTrue(controls(R.id.imageButton_stop).isEnabled());
        assertTrue(notificationText(), notificationText().contains(mActivity.getString(R.string.mediaLib_playerState_started)));
        // MP3 over the proxy's local HTTP: MP3 frames of the stand-in's stream.
        String mp3Url = openedUrl();
        // The media player is given the proxy's loopback URL, not the station's stream URL.
        assertTrue(mp3Url, mp3Url.startsWith("http://127.0.0.1:"));
        // A plain HTTP/1.0 GET to the proxy; 400 bytes cover the headers and the start of the
        // body.
        String answer = ask(mp3Url, "GET /stream.mp3 HTTP/1.0\r\n\r\n", 400);
        assertTrue(answer, answer.startsWith("HTTP/1.0 200") && answer.contains("audio/mpeg\r\n"));
        // The first body byte, just after the blank line, must be 0xFF, the first byte of an MP3
        // frame's sync word.
        assertEquals(0xFF, answer.charAt(answer.indexOf("\r\n\r\n") + 4));

        // The volume bar (keys enabled by its centre key) sets the music stream's volume.
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeBar = (SeekBar) controls(R.id.seekBar_volume);
        // Focus reaches the bar's focus listener.
        List<Boolean> focus = new ArrayList<>();
        // Records every focus change the bar reports, so a single true proves that requestFocus
        // reached the listener.
        volumeBar.setOnFocusChangeListener((view, hasFocus) -> focus.add(hasFocus));
        assertTrue(volumeBar.requestFocus());
        assertEquals(Collections.singletonList(true), focus);
        // The centre key first enables key control of the bar, then the right key raises its
        // progress by a step.
        volumeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        volumeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(volumeBar.getProgress() > 0);
        // Progress maps one to one onto the STREAM_MUSIC volume.
        assertEquals(volumeBar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back while playing: the app goes to the background and goes on playing.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is consumed while playing: the task moves to the back instead of finishing, no
        // dialog is shown, and the stream goes on.
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(State.STARTED, mPlayer.getState());

        // Stop must bring STOPPED and swap which control is enabled.
        controls(R.id.imageButton_stop).performClick();
        assertTrue(runUntilState(State.STOPPED));
        assertTrue(controls(R.id.imageButton_play).isEnabled());
        assertFalse(controls(R.id.imageButton_stop).isEnabled());

        // Play again, and while the media player still prepares, another station is picked (as
        // the station list does): the AAC station, over the proxy's local RTSP.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE,
                ReflectionHelpers.<String>getField(source, "dataSource").startsWith("http") ? 60000 : 10));
        // The provider set above gives every source an unbounded duration and a preparation delay
        // of 60000 ms for http sources, 10 ms for others. So the MP3 player is still preparing, in
        // BUFFERING, when the station changes, and the RTSP one starts almost at once.
        controls(R.id.imageButton_play).performClick();
        assertTrue(runUntilState(State.BUFFERING));
        assertFalse(controls(R.id.imageButton_play).isEnabled());
        // Switching station during preparation must drop the player that is preparing.
        mActivity.setActiveStation(mActivity.getStationBundleFromStationId("RAPOPAM"));
        assertTrue(runUntilState(State.STARTED));
        // Player 1, made by the second play, must have been released (END) rather than left
        // preparing.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(1).getState());
        String aacUrl = openedUrl();
        assertTrue(aacUrl, aacUrl.startsWith("rtsp://127.0.0.1:"));
        // ask puts the full proxy URL in place of the word URL in the RTSP request.
        answer = ask(aacUrl, "DESCRIBE URL RTSP/1.0\r\nCSeq: 1\r\n\r\n", 300);
        // mpeg4-generic is the RTP payload name that carries AAC in the described session.
        assertTrue(answer, answer.startsWith("RTSP/1.0 200") && answer.contains("mpeg4-generic"));
        controls(R.id.imageButton_stop).performClick();
        assertTrue(runUntilState(State.STOPPED));
        // After the stop, no notification still shows the started text.
        assertFalse(notificationText(), notificationText().contains(mActivity.getString(R.string.mediaLib_playerState_started)));
    }

    @Test
    public void trackCueShownByControlsAndAdCueByAdWidget() throws Exception {
        // Starts on RAPOPAM, whose stream in this test carries the track and ad cue points checked
        // below.
        launch("RAPOPAM");
        // The station's own ad: a companion banner shown while no stream ad is.
        Bundle companion = new Bundle();
        // The banner's companion: IFRAME type, a 300 by 50 size and an image URL.
        companion.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.IFRAME);
        companion.putInt("DensityWidth", 300);
        companion.putInt("DensityHeight", 50);
        companion.putParcelable("Uri", Uri.parse("http://localhost:18765/images/app.png"));
        Bundle stationAd = new Bundle();
        stationAd.putParcelableArrayList("CompanionAdBundleArrayList", new ArrayList<>(Collections.singletonList(companion)));
        // Placed on the active station before the ad widget is shown, so the widget finds it when
        // it is made.
        mActivity.getActiveStationBundle().putBundle("AdBundle", stationAd);
        NavigationTest.pickFromMenu(mActivity, "Publicidad");
        AdWidget adWidget = (AdWidget) StartTest.shownWidget(mActivity);
        mActivity.findViewById(R.id.imageButton_playercontrols_toggle).performClick();
        TextView title = (TextView) controls(R.id.widgetLib_mediaBundle_textView_title);
        TextView artist = (TextView) controls(R.id.widgetLib_mediaBundle_textView_artist);

        // The stream's first cue point is a track, the next one an ad with a VAST URL.
        assertTrue(AppHost.runUntil(() -> "Noticias de la Mañana".contentEquals(title.getText())));
        assertEquals("Redacción Local", artist.getText().toString());
        WebView banner = (WebView) adWidget.getView().findViewById(R.id.widgetLib_ad_webView);
        // While no stream ad plays, the banner shows the station's own companion.
        assertEquals("http://localhost:18765/images/app.png", shadowOf(banner).getLastLoadedUrl());
        // The ad cue's companion is loaded as an HTML page in place of the station's banner.
        assertTrue(AppHost.runUntil(() -> "http://localhost:18765/vast/banner.html?fmt=htmlpage".equals(shadowOf(banner).getLastLoadedUrl())));
        // An ad cue clears the track title.
        assertEquals("", title.getText().toString());
        // Simulates the page finishing its load; the banner becomes visible only after that.
        shadowOf(banner).performSuccessfulPageLoadClientCallbacks();
        assertTrue(AppHost.runUntil(() -> banner.getVisibility() == View.VISIBLE));
        // The next track ends the stream's ad: the station's ad again.
        assertTrue(AppHost.runUntil(() -> "Tertulia Deportiva".contentEquals(title.getText())));
        // After the next track, the station's own companion is loaded again.
        assertEquals("http://localhost:18765/images/app.png", shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void vastPreRollPlaysVideoAdBeforeTheStream() throws Exception {
        launch(null);
        // The first play is stopped, so the later play click starts with the pre-roll set.
        assertTrue(runUntilState(State.STARTED));
        controls(R.id.imageButton_stop).performClick();
        assertTrue(runUntilState(State.STOPPED));

        // Of two parses of one VAST document, the one cancelled during the download reports nothing.
        List<com.brivalor.data.vast.Parser> reported = new CopyOnWriteArrayList<>();
        // One listener for both parsers records the source of every callback, whatever the
        // outcome, so any report from the cancelled parser would show in the list.
        com.brivalor.data.vast.Parser.ParserListener listener = new com.brivalor.data.vast.Parser.ParserListener() {
            public void onParseCancelled(com.brivalor.data.vast.Parser source) { reported.add(source); }
            public void onParseFailed(com.brivalor.data.vast.Parser source, com.brivalor.data.vast.Parser.Result result) { reported.add(source); }
            public void onParseSuccess(com.brivalor.data.vast.Parser source) { reported.add(source); }
        };
        // The document is still queued when the first parse is cancelled.
        HttpServer slow = AppServicesTest.downloadThreadsKeptBusy();
        // The server returned above is stopped once both parses are settled, which releases it for
        // the rest of the test.
        VastParser cancelled = new VastParser(mActivity);
        VastParser parsed = new VastParser(mActivity);
        for (VastParser parser : new VastParser[]{cancelled, parsed}) {
            parser.setParserListener(listener);
            parser.setUri(Uri.parse("http://localhost:18765/vast/ad.xml?twice"));
            parser.parseAsync();
        }
        // Cancelled while its document is still queued for download.
        cancelled.cancel();
        assertTrue(AppHost.runUntil(() -> reported.contains(parsed)));
        // Exactly one report, from the parser that was not cancelled; the cancelled one reports
        // nothing, not even a cancellation.
        assertEquals(Collections.singletonList(parsed), reported);
        slow.stop(0);

        // The active station with a VAST pre-roll (as <uri name="VastUri"> in the config gives it);
        // the ad's first media file has no type.
        mActivity.getActiveStationBundle().putParcelable("VastUri", Uri.parse("http://localhost:18765/vast/ad.xml"));
        // With VastUri set, play must first start the video ad for a result while the station
        // stays stopped.
        controls(R.id.imageButton_play).performClick();
        ShadowActivity shadowActivity = shadowOf(mActivity);
        assertTrue(AppHost.runUntil(() -> shadowActivity.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        // The started intent is built again below into a real VideoAdActivity.
        assertEquals(VideoAdActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(State.STOPPED, mPlayer.getState());

        // The video ad plays the MP4; its click-through opens the advertiser's page and returns.
        ActivityController<VideoAdActivity> adController = Robolectric.buildActivity(VideoAdActivity.class, started.intent).setup();
        // Recreated while it plays (a rotation): its impression is tracked once, not again.
        VideoAdActivity videoAd = adController.recreate().get();
        // setup brings the ad activity to resumed, and recreate rebuilds it as a rotation does; a
        // single tracking request means the impression was not sent again.
        assertEquals(1, trackingRequests());
        VideoView video = (VideoView) videoAd.findViewById(R.id.videoView);
        // The MP4 is picked even though the first media file has no type.
        assertEquals("http://localhost:18765/vast/preroll.mp4", shadowOf(video).getVideoURIString());
        videoAd.findViewById(R.id.button_click_through).performClick();
        // The click-through starts a view of the advertiser's page and finishes the ad.
        assertEquals("http://localhost:18765/vast/banner.html", shadowOf(videoAd).getNextStartedActivity().getDataString());
        assertTrue(videoAd.isFinishing());
        // Hands a cancelled result back to the main activity, which must then start the stream.
        shadowActivity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(runUntilState(State.STARTED));
    }

    @Test
    public void streamLossReconnectsRefusedCallsignErrsThenAnotherStationPlays() throws Exception {
        launch(null);
        assertTrue(runUntilState(State.STARTED));

        // The media player loses the stream: the player connects again and plays on.
        mPlayers.get(0).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // A SERVER_DIED error puts the station player into CONNECTING at once.
        assertEquals(State.CONNECTING, mPlayer.getState());
        // Reconnecting makes a second media player, which then plays.
        assertTrue(AppHost.runUntil(() -> mPlayers.size() == 2 && mPlayer.getState() == State.STARTED));

        // A station whose callsign the provisioning server refuses: Play ends in the error.
        Bundle refused = new Bundle(mActivity.getActiveStationBundle());
        // A copy of the active station's bundle, with an id and callsign the provisioning server
        // refuses.
        refused.putString("Id", "RAPOPXX");
        refused.putString("Callsign", "RAPOPXX");
        mActivity.setActiveStation(refused);
        assertTrue(runUntilState(State.ERROR));
        assertEquals(Error.PROVISONING, mPlayer.getErrorCode());
        // The provisioning status code is written into the very bundle that was made active.
        assertEquals(404, refused.getInt("ProvisioningStatusCode"));
        assertTrue(controls(R.id.imageButton_play).isEnabled());
        assertFalse(controls(R.id.imageButton_stop).isEnabled());
        // No media player is made for the refused station, so the count stays at two.
        assertEquals(2, mPlayers.size());

        // Another station then plays.
        mActivity.setActiveStation(mActivity.getStationBundleFromStationId("RAPOPAM"));
        // After the error, another station plays without any extra step.
        assertTrue(runUntilState(State.STARTED));
    }

    @Test
    public void streamErrorReleasesMediaPlayerAndStopOrReleaseCancelsTheReconnection() throws Exception {
        launch(null);
        assertTrue(runUntilState(State.STARTED));
        mPlayers.get(0).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The media player that failed is released at once, before any reconnection.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
        // Stop while the reconnection waits: stopped at once.
        assertEquals(State.CONNECTING, mPlayer.getState());
        // Stop while CONNECTING takes effect at once rather than after the reconnection delay.
        controls(R.id.imageButton_stop).performClick();
        assertEquals(State.STOPPED, mPlayer.getState());
        assertTrue(controls(R.id.imageButton_play).isEnabled());

        // Another station picked while the reconnection waits, played, then stopped: it stays
        // stopped after the longest first delay (4 s).
        controls(R.id.imageButton_play).performClick();
        // Play makes a second media player, which then reaches STARTED.
        assertTrue(AppHost.runUntil(() -> mPlayers.size() == 2 && mPlayer.getState() == State.STARTED));
        mPlayers.get(1).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        mActivity.setActiveStation(mActivity.getStationBundleFromStationId("RAPOPAM"));
        // The station switch opens a third media player, superseding the pending reconnection.
        assertTrue(AppHost.runUntil(() -> mPlayers.size() == 3 && mPlayer.getState() == State.STARTED));
        controls(R.id.imageButton_stop).performClick();
        // Advancing the main looper 5 s passes the longest first delay of 4 s; still three players
        // means the reconnection was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(3, mPlayers.size());

        // The player released (as the screen's destroy does) while the reconnection waits: no
        // stream is opened after that delay.
        controls(R.id.imageButton_play).performClick();
        // A fourth play, so that the release below happens while its reconnection waits.
        assertTrue(AppHost.runUntil(() -> mPlayers.size() == 4 && mPlayer.getState() == State.STARTED));
        mPlayers.get(3).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        mPlayer.release();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // After release and the same 5 s, no fifth player has been made.
        assertEquals(4, mPlayers.size());
    }

    @Test
    public void playerServiceOfPackageWithoutLaunchIntentPlays() throws Exception {
        // Only the host is started; no activity is launched.
        Application app = AppHost.startHost();
        // Removing the entry activity leaves the package without a launch intent, which is the
        // case under test.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, EntryPointActivity.class));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // create() runs only onCreate; the service is then driven by direct calls.
        StreamingPlayerService service = Robolectric.buildService(StreamingPlayerService.class).create().get();
        Bundle stream = new Bundle();
        stream.putParcelable("MediaUri", Uri.parse("http://localhost:" + AppHost.PORT + "/RAPOPFM"));
        service.play(stream);
        // play makes its media player before returning.
        assertEquals(1, mPlayers.size());
        service.stop();
    }

    /** The parser base's listener and result, through ProvisioningParser. */
    @Test
    public void provisioningParserReportsServedRefusedAndUnreachableCallsigns() throws Exception {
        // Only the host is started; the parser is used without the app.
        AppHost.startHost();
        List<Object[]> results = new CopyOnWriteArrayList<>();
        ProvisioningParser parser = new ProvisioningParser();
        // Each result records the parser, the result and the station bundle as it was when the
        // listener ran.
        parser.addParserListener((source, result) -> results.add(new Object[]{source, result, parser.getStationBundle()}));
        parser.setUri(Uri.parse("http://localhost:" + AppHost.PORT + "/provisioning"));
        // RAPOPAM is served and RAPOPXX is refused; both end in SUCCESS, with the status code
        // carried in the station bundle.
        for (String callsign : new String[]{"RAPOPAM", "RAPOPXX"}) {
            parser.setCallsign(callsign);
            parser.parseAsync();
            // Waits for the parse, which completes asynchronously; remove(0) empties the list
            // again before the next round.
            assertTrue(AppHost.runUntil(() -> !results.isEmpty()));
            assertEquals(parser, results.get(0)[0]);
            assertEquals(Parser.ParseResult.SUCCESS, results.get(0)[1]);
            Bundle station = (Bundle) results.remove(0)[2];
            assertEquals(callsign, station.getString("Callsign"));
            if (callsign.equals("RAPOPAM")) {
                assertEquals(200, station.getInt("ProvisioningStatusCode"));
                assertEquals("aac", station.getString("Codec"));
                // The string form of StreamUriList shows exactly one stream URI.
                assertEquals("[http://localhost:" + AppHost.PORT + "/RAPOPAM]", String.valueOf(station.getParcelableArrayList("StreamUriList")));
            } else {
                assertEquals(404, station.getInt("ProvisioningStatusCode"));
                assertNull(station.getParcelableArrayList("StreamUriList"));
            }
        }
        // No provisioning server: the network error, without a station.
        parser.setUri(Uri.parse("http://localhost:1/provisioning"));
        // Nothing listens on port 1, so the connection fails.
        parser.parseAsync();
        assertTrue(AppHost.runUntil(() -> !results.isEmpty()));
        assertEquals(Parser.ParseResult.NETWORK_ERROR, results.get(0)[1]);
        assertNull(results.remove(0)[2]);
        // A response without mountpoints: an error, without a station.
        File noMountpoints = File.createTempFile("provisioning", ".xml");
        // A well-formed document that has no mountpoints.
        Files.write(noMountpoints.toPath(), "<live_stream_config version=\"1.5\"/>".getBytes("UTF-8"));
        parser.setUri(Uri.fromFile(noMountpoints));
        parser.parseAsync();
        assertTrue(AppHost.runUntil(() -> !results.isEmpty()));
        // An error result, and no station bundle with it.
        assertEquals(Parser.ParseResult.UNKNOWN_ERROR, results.get(0)[1]);
        assertNull(results.get(0)[2]);
    }
}
