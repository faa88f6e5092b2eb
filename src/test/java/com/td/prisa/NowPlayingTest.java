/*
 * Robolectric tests of the now-playing screens. Each test launches the app through AppHost, then
 * uses await to wait until the shown widget fragment displays data fetched from the local server
 * on port 18765. It then drives the widget's tabs, share button and live events list. Fetches
 * finish after the UI is shown, so most steps wait on the shown text rather than asserting at
 * once. The static helpers work together: installApp registers an activity so that implicit
 * intents resolve, share relies on that to complete the share dialog, and remakeView and
 * liveEvents reach fragment views that are rebuilt or added only when their tab is chosen.
 */
package com.td.prisa;

import static com.td.prisa.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivalor.media.MediaPlayer;
import com.td.prisa.app.LiveEventsFragment;
import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.NowPlayingTalkWidget;
import com.td.prisa.rockandpop.EntryPointActivity;
import com.td.prisa.xml.LiveEventsParser;
import com.td.prisa.share.ShareDialog;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Now playing of the music and talk stations, live events. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    static String text(View root, int id) {
        // Casts without checking, so an id missing from root fails with a NullPointerException
        // rather than with a failed assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the share button and the one text-sharing app of the dialog; returns the text shared. */
    static String share(View widgetView) {
        // The assertion below needs the click to have shown the dialog by the time it returns.
        widgetView.findViewById(R.id.imageButton_share).performClick();
        final ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog lists its apps after it is shown; a row's label appearing means the list has
        // loaded. The tests install one text/plain handler, so the first label found belongs to
        // it, and its parent row is what takes the click.
        await(() -> dialog.findViewById(R.id.label) != null);
        ((View) dialog.findViewById(R.id.label).getParent()).performClick();
        // The shadow application records the chosen app's launch instead of performing it; the
        // recorded intent's EXTRA_TEXT is what the widget shared.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** An app of the device that handles the intent filter. */
    static void installApp(String name, IntentFilter filter) {
        Application app = RuntimeEnvironment.getApplication();
        // Implicit activity intents resolve only through filters with CATEGORY_DEFAULT, so without
        // it the app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Package and class come from name; for example, "chat" gives package com.example.chat and
        // class com.example.chat.Main, so different names give distinct apps.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static LiveEventsFragment liveEvents(Fragment widget) {
        // Tabs are child fragments of the widget; a LiveEventsFragment that exists but is not
        // added is skipped. Null comes back when none is added, so callers first click the live
        // events tab.
        for (Fragment tab : widget.getChildFragmentManager().getFragments()) {
            if (tab instanceof LiveEventsFragment && tab.isAdded()) {
                return (LiveEventsFragment) tab;
            }
        }
        return null;
    }

    /** Destroys the fragment's view and makes it again, as its manager does on detach and attach. */
    static void remakeView(FragmentManager manager, Fragment fragment) {
        // Detach destroys the fragment's view but keeps the instance; attach then builds the view
        // again, and the tests check that the rebuilt view shows its data again.
        manager.beginTransaction().detach(fragment).commit();
        // Runs the detach now, so the view is torn down before the attach is committed.
        manager.executePendingTransactions();
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();
    }

    @Test
    public void musicStationShowsSongTabsAndLiveEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The share step further down needs a text/plain ACTION_SEND handler, installed before
        // launch.
        installApp("chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        final EntryPointActivity activity = AppHost.launch(null).get();
        // Waits for both the widget type and its first line, because the song title arrives from
        // the feed after the widget is shown.
        await(() -> StartTest.shownWidget(activity) instanceof NowPlayingMusicWidget
                && AppHost.shownTexts(StartTest.shownWidget(activity).getView()).startsWith("Canción de Prueba\n"));
        final Fragment widget = StartTest.shownWidget(activity);
        final View view = widget.getView();
        assertEquals("Los Suplentes", text(view, R.id.textView_now_playing_1));
        assertEquals("Señal Local", text(view, R.id.textView_now_playing_2));
        // Only the remote URI of the cover is checked, not a loaded image.
        assertEquals(Uri.parse("http://localhost:18765/images/cover.png"),
                ((DownloadableImageView) view.findViewById(R.id.imageView_now_playing)).getRemoteImageUri());

        // One event is live now: its badge, and the first count opened the live events tab.
        TabHost tabs = (TabHost) view.findViewById(android.R.id.tabhost);
        // Title and description are expected as consecutive lines of shownTexts, with newlines
        // between them.
        await(() -> AppHost.shownTexts(view).contains("Concierto en vivo\nLive concert broadcast from the studio.\n"));
        // A live count of 1 makes the badge visible and switches the tab host to the tab tagged
        // "En vivo".
        assertEquals(View.VISIBLE, view.findViewById(R.id.textView_liveEvents_count).getVisibility());
        assertEquals("1", text(view, R.id.textView_liveEvents_count));
        assertEquals("En vivo", tabs.getCurrentTabTag());
        assertTrue(AppHost.shownTexts(view).contains("Entrevista especial"));

        // Tab 0 holds the artist text and tab 1 the albums as title and year lines. The live event
        // must be missing afterwards because only the current tab's content is shown.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        await(() -> AppHost.shownTexts(view).contains("Los Suplentes play every song"));
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        await(() -> AppHost.shownTexts(view).contains("Primera Transmisión\n2007\n"));
        assertTrue(AppHost.shownTexts(view).contains("Señal Local\n2012\n"));
        assertFalse(AppHost.shownTexts(view).contains("Concierto en vivo"));

        // Share: the dialog lists the text-sharing apps; the one tapped gets the song.
        String shared = share(view);
        // Song title followed by artist in parentheses; the shared text is passed as the message
        // so that a failure prints it.
        assertTrue(shared, shared.contains("Canción de Prueba (Los Suplentes)"));

        // Tapping an event no app can play only tells so; the radio goes on.
        shadowOf(app).checkActivities(true);
        // liveEvents is called after this click because the events fragment is added only when its
        // tab is chosen.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ListView events = (ListView) liveEvents(widget).getView().findViewById(R.id.listview1);
        // With checkActivities(true) set above, startActivity throws when nothing resolves the
        // intent. That is the case the app reports with the no-app toast, while the station player
        // stays started.
        events.performItemClick(events.getChildAt(0), 0, 0);
        assertEquals(activity.getString(R.string.liveevents_no_app), ShadowToast.getTextOfLatestToast());
        assertEquals(MediaPlayer.State.STARTED, activity.getStationPlayer().getState());

        // With a player app, the event's media goes to it and the radio stops; the song clears.
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW, "audio/*");
        // The filter matches only http data of an audio type, so the event's stream URL resolves
        // to this app.
        audio.addDataScheme("http");
        installApp("player", audio);
        // The same first event is clicked again, now with a handler installed.
        events.performItemClick(events.getChildAt(0), 0, 0);
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://localhost:18765/streams/RAPOPFM.mp3"), played.getData());
        // The station stops and the song clears after the launch has happened, so both are awaited
        // together.
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STOPPED
                && !AppHost.shownTexts(view).contains("Canción de Prueba"));
        // With no song shown, the first line falls back to the station's name.
        assertEquals("Stand-in Pop FM", text(view, R.id.textView_now_playing_1));
    }

    @Test
    public void liveEventWithEmptyStartIsDropped() throws Exception {
        // Starts the local server without launching the app; the parser is used on its own.
        AppHost.startStandIn();
        LiveEventsParser parser = new LiveEventsParser();
        // The %s in the format is filled per event, and the count of 3 makes the parser fetch
        // three event documents.
        parser.setUriFormat("http://localhost:18765/feeds/liveevents/event%s.xml");
        parser.setLiveEventCount(3);
        // The assertion reads the list right after this call, so parse completes its work before
        // returning.
        parser.parse();
        // Event 3 has an empty start.
        assertEquals(2, parser.getMediaBundleList().size());
    }

    @Test
    public void viewsMadeAgainShowTheirDataAndAnEndedEventLeaves() throws Exception {
        final EntryPointActivity activity = AppHost.launch(null).get();
        await(() -> StartTest.shownWidget(activity) instanceof NowPlayingMusicWidget
                && AppHost.shownTexts(StartTest.shownWidget(activity).getView()).startsWith("Canción de Prueba\n"));
        final Fragment widget = StartTest.shownWidget(activity);
        // The widget's view made again while the station plays: the song is fetched again.
        remakeView(activity.getSupportFragmentManager(), widget);
        // Remaking the widget's view while the station plays must fetch the song again; the same
        // title on the first line proves it.
        await(() -> AppHost.shownTexts(widget.getView()).startsWith("Canción de Prueba\n"));

        // The tabs' views made again: the albums and the events are shown again.
        TabHost tabs = (TabHost) widget.getView().findViewById(android.R.id.tabhost);
        // Opens the live events tab so that its fragment is added and has a view before the
        // remake.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        await(() -> AppHost.shownTexts(widget.getView()).contains("Entrevista especial"));
        // The list is copied because remakeView commits transactions that can change the manager's
        // list during the loop; null entries are skipped because that list can contain them.
        for (Fragment tab : new ArrayList<>(widget.getChildFragmentManager().getFragments())) {
            if (tab != null && tab.isAdded()) {
                remakeView(widget.getChildFragmentManager(), tab);
            }
        }
        // Each tab is visited again after the remake, and its content is awaited, so each rebuilt
        // view reloads its data.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        await(() -> AppHost.shownTexts(widget.getView()).contains("Primera Transmisión\n2007\n"));
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        final ListView events = (ListView) liveEvents(widget).getView().findViewById(R.id.listview1);
        // isShown avoids counting the children of a list that is not on screen; two events are
        // expected before one is ended.
        await(() -> events.isShown() && events.getChildCount() == 2);

        // The second event ends: the recount due then takes it off the list.
        ((Bundle) events.getChildAt(1).getTag()).putLong("EndTimestamp", System.currentTimeMillis() - 1000);
        ((Runnable) ReflectionHelpers.getField(liveEvents(widget), "mUpdateEventsRunnable")).run();
        // The list must shrink to one row, and the ended event's title must be gone.
        await(() -> events.getChildCount() == 1 && !AppHost.shownTexts(events).contains("Entrevista especial"));
    }

    @Test
    public void talkStationShowsProgrammeOnAirAndItsTabs() throws Exception {
        installApp("chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", "RAPOPAM").commit();
        final EntryPointActivity activity = AppHost.launch(null).get();
        // The stand-in's schedule for this weekday (GMT, TimeZone 0): the programme on air now.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // End hours of the programmes in GMT, in the same order as programmes; 24 marks the last
        // one running to midnight.
        int[] ends = {6, 10, 14, 19, 24};
        String[][] programmes = {{"Trasnoche", "Automático"}, {"La Mañana", "Ana Pérez"},
                {"Media Mañana", "Luis Soto"}, {"La Tarde", "Carla Rojas"}, {"La Noche", "Diego Muñoz"}};
        int i = 0;
        // Stops at the first programme whose end hour is past now. For example, at 11:30 GMT the
        // hour 11 passes 6 and 10 but not 14, so i is 2. HOUR_OF_DAY is at most 23, so i never
        // passes 4.
        while (now.get(Calendar.HOUR_OF_DAY) >= ends[i]) {
            i++;
        }
        // The expected title has the weekday in parentheses, built by ProgramGuideTest.weekday.
        final String title = programmes[i][0] + " (" + ProgramGuideTest.weekday(now) + ")";
        await(() -> StartTest.shownWidget(activity) instanceof NowPlayingTalkWidget
                && AppHost.shownTexts(StartTest.shownWidget(activity).getView()).contains(title));
        final View view = StartTest.shownWidget(activity).getView();
        // The expected start and end times are built with the platform's short time format.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Start is the previous programme's end hour, or midnight for the first one; for example,
        // i = 2 gives 10:00.
        now.set(Calendar.HOUR_OF_DAY, i == 0 ? 0 : ends[i - 1]);
        now.set(Calendar.MINUTE, 0);
        String start = time.format(now.getTime());
        // End is the programme's end hour, except the last one: its end of 24 is not an hour of
        // the day, so 23:59 is used instead.
        now.set(Calendar.HOUR_OF_DAY, i == 4 ? 23 : ends[i]);
        now.set(Calendar.MINUTE, i == 4 ? 59 : 0);
        String span = activity.getString(R.string.nowplaying_time_start_end, start, time.format(now.getTime()));
        assertEquals(span, text(view, R.id.textView_now_playing_0));
        assertEquals(title, text(view, R.id.textView_now_playing_1));
        assertEquals(programmes[i][1], text(view, R.id.textView_now_playing_2));
        // Only the first programme has its picture under "missing"; the others share program.png.
        assertEquals(Uri.parse("http://localhost:18765/images/" + (i == 0 ? "missing" : "program") + ".png"),
                ((DownloadableImageView) view.findViewById(R.id.imageView_now_playing)).getRemoteImageUri());

        // Tabs: the news, the podcasts of programme 101 only, the live events (open: one is live).
        TabHost tabs = (TabHost) view.findViewById(android.R.id.tabhost);
        // Once an event's text shows, the badge holds the live count.
        await(() -> AppHost.shownTexts(view).contains("Concierto en vivo"));
        assertEquals("1", text(view, R.id.textView_liveEvents_count));
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        await(() -> AppHost.shownTexts(view).contains("Nuevo disco de Los Suplentes"));
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        await(() -> AppHost.shownTexts(view).contains("Episodio 1 del programa 101"));
        // Podcasts of another programme must not be listed in this programme's tab.
        assertFalse(AppHost.shownTexts(view).contains("programa 103"));

        String shared = share(view);
        // The shared text carries the title with the time span in parentheses.
        assertTrue(shared, shared.contains(title + " (" + span + ")"));

        // The widget's view made again: the programme on air is shown again.
        final Fragment widget = StartTest.shownWidget(activity);
        remakeView(activity.getSupportFragmentManager(), widget);
        // Waits on the programme title, which the remade view must show again.
        await(() -> text(widget.getView(), R.id.textView_now_playing_1).equals(title));
    }

    @Test
    public void emptyAndMalformedNowPlayingFeedsShowNoSong() throws Exception {
        installApp("chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // NavigationTest.started returns the app already shown and ready for menu navigation.
        final EntryPointActivity activity = NavigationTest.started();
        for (String feed : new String[] {"empty", "malformed"}) {
            // The widget's config points at the other feed; it is made again when picked again.
            activity.getActiveWidgetBundle().putString("Url", "http://localhost:18765/feeds/nowplaying/" + feed + ".xml");
            // The active widget bundle is edited in place, but the widget reads its Url only when
            // it is made, hence the round trip through another menu entry.
            NavigationTest.pickFromMenu(activity, "Ranking");
            NavigationTest.pickFromMenu(activity, "Ahora suena");
            final Fragment widget = StartTest.shownWidget(activity);
            // Waits until the widget's update task, read by reflection, exists and has finished.
            // The null checks cover the moments before the widget and its task are made.
            await(() -> widget != null && ReflectionHelpers.getField(widget, "mNowPlayingUpdateTask") != null
                    && ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(widget, "mNowPlayingUpdateTask")).getStatus() == AsyncTask.Status.FINISHED);
            // Runs whatever is queued on the main thread before the view is read.
            shadowOf(Looper.getMainLooper()).idle();
            // With no song parsed from the empty or malformed feed, the first line shows the
            // station name.
            assertEquals("Stand-in Pop FM", text(widget.getView(), R.id.textView_now_playing_1));
            assertFalse(AppHost.shownTexts(widget.getView()).contains("Canción"));
            String shared = share(widget.getView());
            // With no song, the share text is only the general invitation to listen.
            assertTrue(shared, shared.startsWith("Escucha "));
        }
    }
}
