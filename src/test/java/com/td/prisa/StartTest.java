/*
 * Tests EntryPointActivity's start-up and station switching against the sample config served
 * locally. shownWidget identifies the active widget by matching the active widget bundle's "Class"
 * name against the visible fragment in the widget container, and widgetShown wraps that as the
 * loading-finished condition that other tests also wait on. Tests cover the default first station,
 * a saved last station, stations sent by new intents to a running activity, and a config URL that
 * cannot be fetched, which must show an error dialog and finish the activity.
 */
package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.app.HitListWidget;
import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.NowPlayingTalkWidget;
import com.td.prisa.rockandpop.EntryPointActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** EntryPointActivity's loading steps with the stand-in's sample config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The visible fragment of the widget container that is the active widget, or null. */
    static Fragment shownWidget(EntryPointActivity activity) {
        // Several fragments can sit in the container, some hidden. Only the visible one in the
        // widget container whose class name equals the bundle's "Class" counts.
        Bundle widgetBundle = activity.getActiveWidgetBundle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A null bundle or null list entries are skipped, so the method returns null instead
            // of throwing.
            if (widgetBundle != null && fragment != null && fragment.isVisible()
                    && fragment.getId() == R.id.frameLayout_widget_container
                    && fragment.getClass().getName().equals(widgetBundle.getString("Class"))) {
                return fragment;
            }
        }
        return null;
    }

    /** Loading has ended when the active widget of the active station is shown. */
    static Callable<Boolean> widgetShown(final EntryPointActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownWidget(activity) != null;
            }
        };
    }

    @Test
    public void startReachesWidgetZeroOfFirstStation() throws Exception {
        final EntryPointActivity activity = AppHost.launch(null).get();
        // This first wait only needs any widget shown; the next one waits for the music widget
        // specifically.
        assertTrue(AppHost.runUntil(widgetShown(activity)));

        // Two stations and none saved: the empty station's station list, which picks its top
        // station when no location can sort it; that station's widget 0 is then shown.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownWidget(activity) instanceof NowPlayingMusicWidget;
            }
        }));
        // RAPOPFM is the station chosen when nothing is saved.
        assertEquals("RAPOPFM", activity.getActiveStationBundle().getString("Id"));
        assertEquals(0, activity.getActiveWidgetIdx());
        // After start the main menu and player controls fragments are hidden, leaving only the
        // widget on screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.widgetLib_mainMenu_fragment).isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.widgetLib_playerControls_fragment).isHidden());
    }

    @Test
    public void savedStationIsChosenAtStart() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", "RAPOPAM").commit();
        EntryPointActivity activity = AppHost.launch(null).get();
        assertTrue(AppHost.runUntil(widgetShown(activity)));

        assertEquals("RAPOPAM", activity.getActiveStationBundle().getString("Id"));
        assertTrue(shownWidget(activity) instanceof NowPlayingTalkWidget);
    }

    @Test
    public void stationSentToRunningAppShowsItsWidgetZero() throws Exception {
        ActivityController<EntryPointActivity> controller = AppHost.launch(null);
        final EntryPointActivity activity = NavigationTest.started(controller);
        NavigationTest.pickFromMenu(activity, "Ranking");
        AppHost.await(() -> shownWidget(activity) instanceof HitListWidget);
        Intent intent = new Intent(activity, EntryPointActivity.class);

        // The active station, or none known, changes nothing.
        controller.newIntent(intent.putExtra("Id", "RAPOPFM"));
        controller.newIntent(intent.putExtra("Id", "UNKNOWN"));
        // Idling lets both intents be handled before asserting that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 remains from the Ranking pick, proving neither intent reset the widget.
        assertEquals(1, activity.getActiveWidgetIdx());
        assertTrue(shownWidget(activity) instanceof HitListWidget);

        // Another station: its widget 0, titled in the bar and checked in the menu.
        controller.newIntent(intent.putExtra("Id", "RAPOPAM"));
        // A different station's id switches to that station and shows its widget 0.
        AppHost.await(() -> shownWidget(activity) instanceof NowPlayingTalkWidget);
        assertEquals("RAPOPAM", activity.getActiveStationBundle().getString("Id"));
        assertEquals("En el aire", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.widgetLib_mainMenu_fragment);
        ListView list = (ListView) menu.getView().findViewById(R.id.widgetLib_commonList_listView);
        // The menu checks position 0, matching the widget 0 shown for the new station.
        assertEquals(0, list.getCheckedItemPosition());
    }

    /** The launcher with another config URL, as a build with another setting would have. */
    public static class MissingConfigEntryPoint extends EntryPointActivity {
        @Override
        protected Uri getAppConfig(boolean debugMode) {
            // Uses AppHost.PORT and a path the server does not serve, so the config fetch fails.
            return Uri.parse("http://localhost:" + AppHost.PORT + "/missing.xml");
        }
    }

    @Test
    public void configThatCannotBeHadShowsErrorDialog() throws Exception {
        MissingConfigEntryPoint activity = AppHost.launch(MissingConfigEntryPoint.class, null).get();
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        }));
        // The error dialog's message must be the network-error string.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.utilLib_error_network), message.getText().toString());
        // Confirming the dialog finishes the activity once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
