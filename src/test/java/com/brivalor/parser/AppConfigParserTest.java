package com.brivalor.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** AppConfigParser reads the sample config (stubs/content/appconfig.xml) served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {
    private static final int PORT = 18765;
    private StandInServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(PORT, new File("stubs/content"));
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services by itself: hand it the service's binder.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, DownloadService.class), service.onBind(null));
        final boolean[] bound = {false};
        DownloadServiceHelper.bindDownloadService(mApp, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = true; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, bound[0]);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Parser.ParseResult parse(AppConfigParser parser, String uri) throws InterruptedException {
        final Parser.ParseResult[] result = {null};
        parser.setUri(Uri.parse(uri));
        parser.addParserListener(new Parser.ParserListener() {
            @Override public void onParserPostExecute(Parser p, Parser.ParseResult r) { result[0] = r; }
        });
        parser.parseAsync();
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void parsesSampleConfig() throws Exception {
        AppConfigParser parser = new AppConfigParser(mApp);
        assertEquals(Parser.ParseResult.SUCCESS, parse(parser, "http://localhost:" + PORT + "/appconfig.xml"));

        Bundle app = parser.getApplicationBundle();
        assertEquals(Uri.parse("http://localhost:18765/provisioning"), app.getParcelable("ProvisioningUri"));
        assertEquals("es", app.getString("Language_ISO639-1"));

        ArrayList<Bundle> stations = parser.getStationBundleList();
        assertEquals(2, stations.size());
        Bundle fm = stations.get(0);
        assertEquals("RAPOPFM", fm.getString("Id")); // set by StationBundle.normalize
        assertArrayEquals(new double[]{-33.4489, -70.6693}, fm.getDoubleArray("GeographicCoords"), 1e-9);
        ArrayList<Bundle> widgets = fm.getParcelableArrayList("WidgetList");
        assertEquals("com.td.prisa.app.NowPlayingMusicWidget", widgets.get(0).getString("Class"));
        assertEquals(2, widgets.get(0).getInt("LiveEventsCount"));
        assertEquals("com.td.prisa.app.NowPlayingTalkWidget",
                stations.get(1).<Bundle>getParcelableArrayList("WidgetList").get(0).getString("Class"));

        Bundle empty = parser.getEmptyStationBundle();
        assertNotNull(empty);
        assertEquals("com.td.prisa.app.StationListWidget",
                empty.<Bundle>getParcelableArrayList("WidgetList").get(0).getString("Class"));
        parser.release();
    }

    @Test
    public void missingConfigReportsFailure() throws Exception {
        // The downloader reports any HTTP error status as a download error.
        AppConfigParser parser = new AppConfigParser(mApp);
        assertEquals(Parser.ParseResult.NETWORK_ERROR, parse(parser, "http://localhost:" + PORT + "/none.xml"));
    }

    @Test
    public void standInServesDatedProgramGuideFromWeekday() throws Exception {
        URLConnection c = new URL("http://localhost:" + PORT + "/feeds/programguide/20251215.xml").openConnection();
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(body.contains("any monday"));
    }
}
