/*
 * Robolectric tests of the station list. Each test first sets the shadow LocationManager (network
 * provider on or off, and a Valparaíso fix where needed) and, where needed, the app's
 * SharedPreferences, then launches EntryPointActivity through AppHost. It then waits with
 * AppHost.runUntil for the shown widget's list or the station player to reach an expected state.
 * The list is read as one string of its shown texts, section headers and station names, each
 * followed by a newline, so order and grouping are checked in a single comparison.
 */
package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brivalor.media.MediaPlayer;
import com.brivalor.widget.view.DownloadableImageView;
import com.td.prisa.app.NowPlayingTalkWidget;
import com.td.prisa.app.StationListWidget;
import com.td.prisa.rockandpop.EntryPointActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The station list, its sorts, the pick of a station and its memory. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /**
     * Station names as the list shows them; every expected list text below joins them with the
     * section headers, each followed by a newline.
     */
    private static final String FM = "Stand-in Pop FM", AM = "Stand-in Talk AM";

    /**
     * The shadow of the application's LocationManager, through which the tests switch the network
     * provider and hand it fixes, before or after launch.
     */
    private static ShadowLocationManager location() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A network fix in Valparaíso, next to the talk station. */
    private static Location valparaiso() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.05);
        fix.setLongitude(-71.6);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Runs until the shown station list shows these texts (headers and names), top to bottom. */
    private static void assertListShows(final EntryPointActivity activity, final String texts) {
        // A one-element array because the anonymous Callable can only write to an effectively
        // final local; it keeps the last text seen for the failure message.
        final String[] shown = {null};
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = StartTest.shownWidget(activity);
                // Any other widget, such as a player or a list not yet shown, counts as null, so
                // the wait goes on.
                shown[0] = list instanceof StationListWidget ? AppHost.shownTexts(list.getView().findViewById(R.id.listview1)) : null;
                return texts.equals(shown[0]);
            }
        });
        // runUntil's result is ignored here; if it gave up, this comparison reports the last text
        // seen next to the expected one.
        assertEquals(texts, shown[0]);
    }

    private static View view(EntryPointActivity activity, int id) {
        // Looks up through whichever widget is shown now, so a view fetched before a widget switch
        // has to be fetched again.
        return StartTest.shownWidget(activity).getView().findViewById(id);
    }

    @Test
    public void pickSortAndRememberStation() throws Exception {
        // The fix is in place before launch, so the first list can sort by distance at once.
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, valparaiso());
        ActivityController<EntryPointActivity> controller = AppHost.launch(null);
        final EntryPointActivity activity = controller.get();

        // First start: the empty station's list sorted by distance, its top station first.
        assertListShows(activity, FM + "\nValparaíso\n" + AM + "\n");
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortDistance)).isChecked());
        ListView list = (ListView) view(activity, R.id.listview1);
        assertEquals("http://localhost:18765/images/logo_fm_large.png", ((DownloadableImageView) list.getChildAt(0)
                .findViewById(R.id.imageView_default)).getRemoteImageUri().toString());
        view(activity, R.id.radioButton_sortName).performClick();
        // By name, the top station stays pinned first with no header, and only the talk station
        // gets the S header, though both names begin with S.
        assertListShows(activity, FM + "\nS\n" + AM + "\n");

        // Tapping the talk station makes it active: provisioned and played, its widget 0 shown.
        list.performItemClick(list.getChildAt(1), 1, 0L);
        // Any of the three states counts, since the stream may still be connecting or buffering
        // when the check runs; reused after the replay below.
        Callable<Boolean> playing = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MediaPlayer.State state = activity.getStationPlayer().getState();
                return StartTest.shownWidget(activity) instanceof NowPlayingTalkWidget
                        && (state == MediaPlayer.State.CONNECTING || state == MediaPlayer.State.BUFFERING
                        || state == MediaPlayer.State.STARTED);
            }
        };
        assertTrue(AppHost.runUntil(playing));
        // Id RAPOPAM shows that the tapped row, position 1, was the talk station's.
        assertEquals("RAPOPAM", activity.getActiveStationBundle().getString("Id"));
        assertEquals(200, activity.getActiveStationBundle().getInt("ProvisioningStatusCode"));

        // The station's own list, opened from the menu, keeps the sort by name and highlights it.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Idling the main looper lets the menu opened by the key be laid out before its ListView
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) activity.findViewById(R.id.widgetLib_commonList_listView);
        // A null view with position and id 4: the click goes by position only.
        menu.performItemClick(null, 4, 4L);
        // In the station's own list nothing is pinned: both names fall under S, in name order.
        assertListShows(activity, "S\n" + FM + "\n" + AM + "\n");
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortName)).isChecked());
        // Fetched again, because the list now shown belongs to a different widget than the one
        // found earlier.
        list = (ListView) view(activity, R.id.listview1);
        assertEquals(activity.getResources().getColor(R.color.stationlist_item_selected_color),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());

        view(activity, R.id.radioButton_sortDistance).performClick();
        // Seen from the Valparaíso fix, the talk station is nearest and Santiago's FM second.
        assertListShows(activity, "Valparaíso\n" + AM + "\nSantiago\n" + FM + "\n");
        view(activity, R.id.radioButton_sortCity).performClick();
        assertListShows(activity, "Metropolitana\n" + FM + "\nValparaíso\n" + AM + "\n");

        // Stopped, then tapped again in the list: the active station plays, its player shown.
        activity.findViewById(R.id.imageButton_stop).performClick();
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for STOPPED so the next tap starts a stopped player, not one still
                // playing.
                return activity.getStationPlayer().getState() == MediaPlayer.State.STOPPED;
            }
        }));
        // The same ListView as above; in the city sort its row 1 is again the talk station.
        list.performItemClick(list.getChildAt(1), 1, 0L);
        assertTrue(AppHost.runUntil(playing));
        // Tapping the station that is already active shows its first widget, index 0.
        assertEquals(0, activity.getActiveWidgetIdx());

        // The active station is saved on pause for the next start.
        controller.pause();
        // Same preferences file and key that the intent test seeds before launch.
        assertEquals("RAPOPAM", activity.getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .getString("LastStationId", null));
    }

    /** The stand-in's config with its stations the other way round: the list's top station last. */
    public static class TopStationLastEntryPoint extends EntryPointActivity {
        /**
         * Set once the first non-null list is reversed, so only that list is turned round; later
         * calls return whatever super gives, unchanged.
         */
        private boolean mReversed;

        @Override
        public ArrayList<Bundle> getStationBundleList() {
            ArrayList<Bundle> stations = super.getStationBundleList();
            if (stations != null && !mReversed) {
                Collections.reverse(stations);
                mReversed = true;
            }
            return stations;
        }
    }

    @Test
    public void firstStartWithoutLocationPicksTopStation() throws Exception {
        // With no location the first start can't sort by distance, yet the top station, now last
        // in the config, is still the one chosen.
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final EntryPointActivity activity = AppHost.launch(TopStationLastEntryPoint.class, null).get();
        // Waits until the active bundle also carries a Callsign, not merely until a station is
        // picked.
        assertTrue(AppHost.runUntil(() -> activity.getActiveStationBundle() != null && activity.getActiveStationBundle().containsKey("Callsign")));
        assertEquals("RAPOPFM", activity.getActiveStationBundle().getString("Id"));
    }

    @Test
    public void intentIdChoosesStationOverSavedOneAndCarriesAutoStart() throws Exception {
        // A saved station that the intent's Id must win over.
        RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", "RAPOPFM").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryPointActivity.class)
                .putExtra("Id", "RAPOPAM").putExtra("AutoStart", true);
        EntryPointActivity activity = AppHost.launch(intent).get();
        assertTrue(AppHost.runUntil(StartTest.widgetShown(activity)));

        assertEquals("RAPOPAM", activity.getActiveStationBundle().getString("Id"));
        // The intent's AutoStart extra ends up in the chosen station's bundle.
        assertTrue(activity.getActiveStationBundle().getBoolean("AutoStart"));
        assertTrue(StartTest.shownWidget(activity) instanceof NowPlayingTalkWidget);
    }

    @Test
    public void distanceSortWithoutLocation() throws Exception {
        // Not the first start: a failed distance sort tells why and falls back to the name sort.
        RuntimeEnvironment.getApplication().getSharedPreferences("StationListWidget", Context.MODE_PRIVATE)
                .edit().putBoolean("stationList_first_launch", false).commit();
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EntryPointActivity activity = AppHost.launch(null).get();

        // The fallback name sort, with the top station pinned first.
        assertListShows(activity, FM + "\nS\n" + AM + "\n");
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortName)).isChecked());
        // ShadowToast records the latest toast, so its text can be compared with the string
        // resource.
        assertEquals(activity.getString(R.string.stationlist_error_sort_distance_unavailable), ShadowToast.getTextOfLatestToast());

        // Provider on but no fix yet: loading, then the timeout after 5 s keeps the last sort.
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // City is picked first so that the sort kept after the timeout can be told apart from the
        // name fallback.
        view(activity, R.id.radioButton_sortCity).performClick();
        view(activity, R.id.radioButton_sortDistance).performClick();
        assertTrue(view(activity, R.id.loading).isShown());
        // Robolectric's paused main looper runs delayed tasks only when its clock is advanced; 5 s
        // reaches the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.stationlist_error_sort_distance_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(view(activity, R.id.loading).isShown());
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortCity)).isChecked());
        assertListShows(activity, FM + "\nValparaíso\n" + AM + "\n");

        // Left while it waits for a fix: the timeout comes to nothing; back, the list keeps its sort.
        view(activity, R.id.radioButton_sortDistance).performClick();
        // Switches to widget 1 while the distance sort still waits, lets the 5 s pass there, then
        // comes back to widget 0.
        activity.setActiveWidgetFromIdx(1);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        activity.setActiveWidgetFromIdx(0);
        assertListShows(activity, FM + "\nValparaíso\n" + AM + "\n");
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortCity)).isChecked());

        // A fix that arrives later sorts the list by distance, the top station still first.
        view(activity, R.id.radioButton_sortDistance).performClick();
        // simulateLocation hands the fix to registered listeners, the way a late fix would arrive.
        location().simulateLocation(valparaiso());
        // Same text as the city sort: with the top station pinned, only the Valparaíso header
        // follows, so the checked button below is what tells the sorts apart.
        assertListShows(activity, FM + "\nValparaíso\n" + AM + "\n");
        assertTrue(((RadioButton) view(activity, R.id.radioButton_sortDistance)).isChecked());
    }
}
