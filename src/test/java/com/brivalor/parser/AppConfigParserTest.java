/*
 * Starts the app host and binds the download service. It then parses the sample config from the
 * local server on AppHost.PORT and checks the application bundle, the two station bundles with
 * their widget lists, and the empty-station bundle.
 */
package com.brivalor.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.brivalor.net.DownloadServiceHelper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.td.prisa.AppHost;

/** AppConfigParser reads the sample config (stubs/content/appconfig.xml) served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = AppHost.startHost();
        // Binds with a null listener; idling the main looper then runs what the bind posted there
        // before any parse starts.
        DownloadServiceHelper.bindDownloadService(mApp, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Parser.ParseResult parse(AppConfigParser parser, String uri) throws InterruptedException {
        // A one-element array, because the anonymous listener cannot assign to a local variable.
        final Parser.ParseResult[] result = {null};
        parser.setUri(Uri.parse(uri));
        parser.addParserListener(new Parser.ParserListener() {
            @Override public void onParserPostExecute(Parser p, Parser.ParseResult r) { result[0] = r; }
        });
        parser.parseAsync();
        // Up to 500 rounds of 20 ms, about 10 s, each idling the main looper so that work posted
        // there, such as the listener call, can run. On timeout the result stays null, and the
        // assertEquals then fails.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void parsesSampleConfig() throws Exception {
        AppConfigParser parser = new AppConfigParser(mApp);
        assertEquals(Parser.ParseResult.SUCCESS, parse(parser, "http://localhost:" + AppHost.PORT + "/appconfig.xml"));

        Bundle app = parser.getApplicationBundle();
        // Uri equality compares string forms, so the parcelable must be a Uri with exactly this
        // text.
        assertEquals(Uri.parse("http://localhost:18765/provisioning"), app.getParcelable("ProvisioningUri"));
        assertEquals("es", app.getString("Language_ISO639-1"));

        ArrayList<Bundle> stations = parser.getStationBundleList();
        assertEquals(2, stations.size());
        Bundle fm = stations.get(0);
        assertEquals("RAPOPFM", fm.getString("Id")); // set by StationBundle.normalize
        // A delta of 1e-9 compares each coordinate almost exactly.
        assertArrayEquals(new double[]{-33.4489, -70.6693}, fm.getDoubleArray("GeographicCoords"), 1e-9);
        ArrayList<Bundle> widgets = fm.getParcelableArrayList("WidgetList");
        assertEquals("com.td.prisa.app.NowPlayingMusicWidget", widgets.get(0).getString("Class"));
        assertEquals(2, widgets.get(0).getInt("LiveEventsCount"));
        assertEquals("com.td.prisa.app.NowPlayingTalkWidget",
                stations.get(1).<Bundle>getParcelableArrayList("WidgetList").get(0).getString("Class"));

        // Must exist even though the config lists only the two stations checked above.
        Bundle empty = parser.getEmptyStationBundle();
        assertNotNull(empty);
        assertEquals("com.td.prisa.app.StationListWidget",
                empty.<Bundle>getParcelableArrayList("WidgetList").get(0).getString("Class"));
        // Cancels the parser and drops the test's listener.
        parser.release();
    }
}
