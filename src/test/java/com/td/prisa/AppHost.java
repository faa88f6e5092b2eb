/*
 * Sets up a Robolectric app for the tests. startStandIn starts one StandInServer for the whole
 * JVM; startHost adds log output, the service bindings and a media info provider on every call;
 * launch builds and sets up the activity on top of that. runUntil and await drive the main looper
 * in short steps while real time passes, so both background work and delayed messages get to run.
 * shownTexts gathers the visible text for checks.
 */
package com.td.prisa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.media.StreamingPlayerService;
import com.brivalor.net.DownloadService;
import com.td.prisa.rockandpop.EntryPointActivity;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The host's part for the tests and the start command: the stand-in server on the port that
 * R.string.app_appconfig_uri names, the app's services bound as Android would, a media player
 * that accepts any stream, and the main looper run until a condition holds.
 */
public final class AppHost {
    public static final int PORT = 18765;
    /**
     * Null until a start succeeds; a failed bind leaves it null, so each later call tries again.
     */
    private static StandInServer sServer;

    private AppHost() {
    }

    /**
     * synchronized keeps two threads of this JVM from both starting a server.
     */
    public static synchronized void startStandIn() throws IOException {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(PORT, new File("stubs/content"));
            } catch (BindException e) {
                // Already serving: another sandbox of this JVM started it.
            }
        }
    }

    /** Starts the host and creates EntryPointActivity with the intent (null: the launcher's). */
    public static ActivityController<EntryPointActivity> launch(Intent intent) throws IOException {
        return launch(EntryPointActivity.class, intent);
    }

    public static <T extends EntryPointActivity> ActivityController<T> launch(Class<T> activityClass, Intent intent) throws IOException {
        Application app = startHost();
        if (intent == null) {
            // A null intent becomes a plain explicit intent for activityClass, with no extras.
            intent = new Intent(app, activityClass);
        }
        // setup runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** The stand-in, the app's services bound as Android would, a media player for any stream. */
    public static Application startHost() throws IOException {
        startStandIn();
        // Running with -Dapp.log=true sends the shadowed log lines to standard output.
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        // As on Android, unbindService tells the connection nothing; Robolectric's default would
        // report a disconnection, late, after a new start has bound the service again.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each service is created once here and its binder is registered for an intent naming it,
        // so the app's bindService connects to this instance.
        bind(app, DownloadService.class);
        bind(app, StreamingPlayerService.class);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // A live stream: the shadow completes playback at the duration, so it is never reached.
                return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 10);
            }
        });
        return app;
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        // create runs onCreate; the binder from onBind is what a later bindService for this intent
        // receives.
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Runs the main looper until the condition holds, for 10 s at most; returns whether it held. */
    public static boolean runUntil(Callable<Boolean> condition) {
        // The deadline is measured in real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // The looper's clock moves on with the real one, so delayed messages run too.
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                // Boolean.TRUE.equals treats a null answer as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // The sleep lets background threads make progress; because the deadline is checked
                // after the condition, one last check always follows the final idle.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the condition, fails the test as an
            // AssertionError that carries it.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails the test when it doesn't in 10 s. */
    public static void await(Callable<Boolean> condition) {
        if (!runUntil(condition)) {
            throw new AssertionError("Condition not met in 10 s");
        }
    }

    /** The texts of the shown TextViews under view, one a line. */
    public static String shownTexts(View view) {
        StringBuilder texts = new StringBuilder();
        // A view that is not shown is skipped together with all of its children.
        if (view.isShown()) {
            // Empty TextViews add no line; buttons count as well, since they are TextViews.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Depth-first in child order, so the texts come in layout order.
                    texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }
}
