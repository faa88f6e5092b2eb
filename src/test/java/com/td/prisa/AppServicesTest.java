/*
 * Drives the app through NavigationTest.started and AppHost and checks outside effects, mostly
 * through lines that ShadowLog captured: ad loads and analytics page names per widget, player
 * events, and downloads that DownloadableImageView and DownloadService handle when requests
 * repeat, are cleared or outlive the service. It also checks the configured language and country
 * names, and a favourite kept over a restart. Waits go through AppHost.await; a slow local server
 * keeps the download threads busy so that requests made meanwhile stay queued or under way.
 */
package com.td.prisa;

import static com.td.prisa.AppHost.await;
import static com.td.prisa.NavigationTest.pickFromMenu;
import static com.td.prisa.NavigationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivalor.media.MediaPlayer;
import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.widget.view.DownloadableImageView;
import com.td.prisa.rockandpop.EntryPointActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Ads and analytics, remote images, language, favourites, country names. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /** Whether the tag logged a line containing the text. */
    static boolean logged(String tag, String text) {
        // Searches every line logged under the tag so far, so a match may come from any earlier
        // point of the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static Bitmap bitmap(DownloadableImageView view) {
        // Casts without a check, so the drawable must be a BitmapDrawable; one wait below checks
        // getDrawable first for that reason.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A server on a free local port that answers each request with one byte after two seconds. */
    static HttpServer slowServer() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The sleep runs on the pool thread serving the exchange, so the reply is held
                // back while the server keeps accepting requests.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        // A cached pool, so that several requests each wait their two seconds in parallel rather
        // than one after another.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        return slow;
    }

    /**
     * The bound download service's three threads kept busy for two seconds by downloads from a
     * slow server, so a request made meanwhile stays queued. The caller stops the server.
     */
    static HttpServer downloadThreadsKeptBusy() throws Exception {
        HttpServer slow = slowServer();
        for (int i = 0; i < 3; i++) {
            // Three different paths, so none is taken as a repeat of another, and each holds a
            // download thread for two seconds.
            DownloadServiceHelper.get(Uri.parse("http://localhost:" + slow.getAddress().getPort() + "/" + i),
                    DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS);
        }
        return slow;
    }

    static String banner(EntryPointActivity activity) {
        FrameLayout ad = (FrameLayout) activity.findViewById(R.id.frameLayout_ad);
        // null when the ad frame holds no view or more than one; otherwise its only child must be
        // a TextView.
        return ad.getChildCount() == 1 ? ((TextView) ad.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void adsAndAnalyticsFollowWidgetsAndPlayer() throws Exception {
        final EntryPointActivity activity = started();
        assertTrue(logged("Census", "start: customer"));
        // The banner's text carries the ad key of the widget shown first.
        assertEquals("Ad standin-fm-nowplaying", banner(activity));
        assertTrue(logged("InterstitialAd", "loadAd standin-fm-nowplaying"));
        // The analytics line comes later than the ad, so it is awaited rather than asserted at
        // once.
        await(() -> logged("AppMeasurement", "pageName=standin:pop-fm:pop-fm:now-playing::"));

        pickFromMenu(activity, "Ranking");
        assertEquals("Ad standin-fm-hitlist", banner(activity));
        assertTrue(logged("InterstitialAd", "loadAd standin-fm-hitlist"));
        await(() -> logged("AppMeasurement", "pageName=standin:pop-fm:pop-fm:hit-list::"));
        // A widget without an AdKey keeps the banner.
        pickFromMenu(activity, "Noticias");
        assertEquals("Ad standin-fm-hitlist", banner(activity));

        // The player's start and stop reach Omniture as link events.
        activity.findViewById(R.id.imageButton_play).performClick();
        // Waits for STARTED, so the stop below acts on a playing stream.
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STARTED);
        await(() -> logged("AppMeasurement", "events=event16"));
        activity.findViewById(R.id.imageButton_stop).performClick();
        await(() -> logged("AppMeasurement", "events=event17"));
    }

    @Test
    public void imageRequestedTwiceReachesBothViews() throws Exception {
        EntryPointActivity activity = started();
        final DownloadableImageView first = new DownloadableImageView(activity);
        final DownloadableImageView second = new DownloadableImageView(activity);
        // A query of its own keeps this URL apart from the images the other tests request.
        String image = "http://localhost:" + AppHost.PORT + "/images/app.png?views";
        // The repeated request finds the first one still queued.
        HttpServer slow = downloadThreadsKeptBusy();
        first.setRemoteImageUri(Uri.parse(image));
        second.setRemoteImageUri(Uri.parse(image));
        // No bitmap yet, because every download thread is still busy.
        assertNull(bitmap(first));
        // Both views must get the image even though the second request came while the first was
        // still queued.
        await(() -> bitmap(first) != null && bitmap(second) != null);
        slow.stop(0);
    }

    @Test
    public void imageClearedWhileDownloadingAndDefaultThatIsNoBitmap() throws Exception {
        EntryPointActivity activity = started();
        DownloadableImageView view = new DownloadableImageView(activity);
        // Cleared before its download ends (a reused list row): the view no longer listens.
        view.setRemoteImageUri(Uri.parse("http://localhost:" + AppHost.PORT + "/images/app.png?cleared"));
        view.clearDownloadedImage();
        // Reads the bound service and the view's listener by field name, so renaming either field
        // breaks this test.
        Object service = ReflectionHelpers.getStaticField(DownloadServiceHelper.class, "mBoundDownloadService");
        // Once the download is cleared, the view's own listener must be gone from the service's
        // listeners.
        assertFalse(ReflectionHelpers.<Collection<?>>getField(service, "mListeners")
                .contains(ReflectionHelpers.getField(view, "mDownloadListener")));
        // A default image that is no bitmap (a selector) leaves the view empty.
        view.setDefaultImageResource(R.drawable.prisaapp_control_bkg);
        assertNull(bitmap(view));
    }

    @Test
    public void imageRequestedFromAListenerReachesItsView() throws Exception {
        EntryPointActivity activity = started();
        final DownloadableImageView first = new DownloadableImageView(activity);
        final DownloadableImageView second = new DownloadableImageView(activity);
        final Uri image = Uri.parse("http://localhost:" + AppHost.PORT + "/images/app.png?first");
        final Uri cached = Uri.parse("http://localhost:" + AppHost.PORT + "/images/app.png?second");
        first.setRemoteImageUri(cached);
        // Downloads cached first, so it is in the cache before the listener below asks for it
        // again.
        await(() -> bitmap(first) != null);
        // A listener that, told of one image, asks for another that is already in the cache.
        DownloadServiceHelper.addListener(new DownloadService.IListener() {
            @Override
            public void onFileReady(Uri uri, DownloadItem item, FileReadyDetails details) {
                if (uri.equals(image)) {
                    // Runs while the service is telling its listeners about image, so this request
                    // is nested inside that delivery.
                    second.setRemoteImageUri(cached);
                }
            }

            @Override
            public void onFileUnavailable(Uri uri, FileUnavailableDetails details) {
            }
        });
        // A throwaway view whose request for image triggers the listener.
        new DownloadableImageView(activity).setRemoteImageUri(image);
        // second gets a bitmap only through the nested request.
        await(() -> second.getDrawable() != null && bitmap(second) != null);
    }

    @Test
    public void downloadsUnderWayAtDestroyAreKept() throws Exception {
        // No activity here: only the server for the image URLs is started, and the service is
        // built directly.
        AppHost.startStandIn();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        String image = "http://localhost:" + AppHost.PORT + "/images/cover.png?destroy=";
        for (int round = 0; round < 3; round++) {
            // One for each download thread, so each is taken and downloaded before the threads
            // stop; they are given the time to reach the queue.
            Thread.sleep(100);
            for (int i = 0; i < 3; i++) {
                // Each URL is unique per round and index, for example "?destroy=12" for round 1,
                // index 2.
                service.get(Uri.parse(image + round + i), DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS);
            }
            // Destroyed while the three downloads may still be under way; the new instance below
            // must still return each file.
            service.onDestroy();
            service = Robolectric.buildService(DownloadService.class).create().get();
            for (int i = 0; i < 3; i++) {
                // get on the new instance must return a non-null item for every URL of this round.
                assertNotNull(service.get(Uri.parse(image + round + i), DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS));
            }
        }
    }

    @Test
    public void imageUnderDownloadIsNotDownloadedAgain() throws Exception {
        // A server slow to answer keeps the first download under way.
        HttpServer slow = slowServer();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final Uri image = Uri.parse("http://localhost:" + slow.getAddress().getPort() + "/image.png");
        service.get(image, DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS);
        // Waits until the first request is downloading, not merely queued, before repeating it.
        await(() -> logged(DownloadService.TAG, "Beginning download: " + image));
        service.get(image, DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS);
        // The repeat is logged instead of starting a second download of the same URI.
        assertTrue(logged(DownloadService.TAG, "already downloading for uri " + image));
        slow.stop(0);
    }

    @Test
    public void languageFromConfigAndCountryNames() throws Exception {
        EntryPointActivity activity = started();
        // The language "es" from the config must have been applied to the resources' locale.
        assertEquals("es", activity.getResources().getConfiguration().locale.getLanguage());
        // The active station's Country_ISO3166-2 code must come out as "Chile" in that language.
        assertEquals("Chile", PrisaUtil.getLocalisedCountryName(activity,
                activity.getActiveStationBundle().getString("Country_ISO3166-2")));
    }

    @Test
    public void favouriteIsKeptAcrossStarts() throws Exception {
        // launch(null) returns the controller, so the first activity can be destroyed later.
        ActivityController<EntryPointActivity> controller = AppHost.launch(null);
        EntryPointActivity activity = started(controller);
        activity.findViewById(R.id.imageButton_playercontrols_toggle).performClick();
        final View controls = activity.findViewById(R.id.widgetLib_playerControls_fragment);
        // The toggle opens the player controls; the favourite button is clicked only once they are
        // shown.
        await(() -> controls.isShown());
        CompoundButton favourite = (CompoundButton) activity.findViewById(R.id.widgetLib_stationBundle_compoundButton_favorites);
        assertFalse(favourite.isChecked());
        favourite.performClick();
        assertTrue(favourite.isChecked());
        // Stopped, so no cue point of the stream reaches the next start before its download service.
        activity.findViewById(R.id.imageButton_stop).performClick();
        final EntryPointActivity first = activity;
        await(() -> first.getStationPlayer().getState() == MediaPlayer.State.STOPPED);
        // Takes the first activity through pause, stop and destroy before the second start.
        controller.pause().stop().destroy();
        // A new start, so the favourite seen here must come from what the first run stored.
        activity = started();
        assertTrue(activity.getActiveStationBundle().getBoolean("Favorite"));
        favourite = (CompoundButton) activity.findViewById(R.id.widgetLib_stationBundle_compoundButton_favorites);
        assertTrue(favourite.isChecked());
    }
}
