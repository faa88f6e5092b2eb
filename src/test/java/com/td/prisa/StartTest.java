package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.NowPlayingTalkWidget;
import com.td.prisa.rockandpop.EntryPointActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: EntryPointActivity's loading steps with the stand-in's sample config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Loading has ended when the active widget of the active station fills the container. */
    static Callable<Boolean> widgetShown(final EntryPointActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment widget = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_widget_container);
                Bundle widgetBundle = activity.getActiveWidgetBundle();
                return widget != null && widgetBundle != null && widget.isVisible()
                        && widget.getClass().getName().equals(widgetBundle.getString("Class"));
            }
        };
    }

    @Test
    public void startReachesWidgetZeroOfFirstStation() throws Exception {
        final EntryPointActivity activity = AppHost.launch(null).get();
        assertTrue(AppHost.runUntil(widgetShown(activity)));

        // Two stations and none saved: the empty station's station list, which picks its top
        // station when no location can sort it; that station's widget 0 is then shown.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getActiveWidgetBundle() != null && activity.getSupportFragmentManager()
                        .findFragmentById(R.id.frameLayout_widget_container) instanceof NowPlayingMusicWidget;
            }
        }));
        assertEquals("RAPOPFM", activity.getActiveStationBundle().getString("Id"));
        assertEquals(0, activity.getActiveWidgetIdx());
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
        Fragment widget = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_widget_container);
        assertTrue(widget instanceof NowPlayingTalkWidget);
    }

    /** The launcher with another config URL, as a build with another setting would have. */
    public static class MissingConfigEntryPoint extends EntryPointActivity {
        @Override
        protected Uri getAppConfig(boolean debugMode) {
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
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.utilLib_error_network), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
