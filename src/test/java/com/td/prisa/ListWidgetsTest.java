/*
 * Drives the app under Robolectric through its list-based widgets, each opened by title from the
 * main menu, and checks rows, articles, sharing and the intents that hand media to other apps.
 * Each test follows the same path. start saves a station id and launches the activity, and open
 * presses Menu and taps a row. fragment finds the added fragment of a class, and rows waits for
 * its list to fill before texts reads rows or click taps them. Feeds and images are served on
 * AppHost.PORT. Some tests edit a widget bundle, which must happen before that widget is opened.
 * installPlayer registers fake viewer activities so that play taps resolve to a started intent.
 */
package com.td.prisa;

import static com.td.prisa.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.media.MediaPlayer;
import com.brivalor.util.IntentUtil;
import com.brivalor.widget.view.DownloadableImageView;
import com.td.prisa.app.ChannelFragment;
import com.td.prisa.app.ChannelListFragment;
import com.td.prisa.app.ChannelWidget;
import com.td.prisa.app.HitListWidget;
import com.td.prisa.app.NewsFragment;
import com.td.prisa.app.NewsListFragment;
import com.td.prisa.app.NewsWidget;
import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.PodcastCategoryListFragment;
import com.td.prisa.app.PodcastListFragment;
import com.td.prisa.app.PodcastsWidget;
import com.td.prisa.rockandpop.EntryPointActivity;
import com.td.prisa.share.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** News, hit list, podcasts and channels, each reached from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {
    /**
     * Base URL for feed files; a test appends a file name, e.g. FEEDS + "empty.xml", to point a
     * widget's Url elsewhere.
     */
    private static final String FEEDS = "http://localhost:" + AppHost.PORT + "/feeds/";
    /**
     * Base URL the expected image URIs are built from; a shown image's remote URI must equal
     * IMAGES plus a file name.
     */
    private static final String IMAGES = "http://localhost:" + AppHost.PORT + "/images/";
    /**
     * Media URI expected as the data of the view intents that podcast episodes and channel items
     * start.
     */
    private static final String STREAM = "http://localhost:" + AppHost.PORT + "/streams/RAPOPAM.aac";

    /** The app started on the station (saved as the last one), showing its widget 0. */
    static EntryPointActivity start(String stationId) throws Exception {
        // Written with commit, which is synchronous, before launch, so the activity reads this id
        // as the last station when it starts; the assertion below confirms it was picked up.
        RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", stationId).commit();
        // Launched with a null intent, so the station comes from the saved preference and not from
        // an extra.
        final EntryPointActivity activity = AppHost.launch(null).get();
        // Waits for the first widget to be shown before the active station is checked.
        await(() -> StartTest.shownWidget(activity) != null);
        assertEquals(stationId, activity.getActiveStationBundle().getString("Id"));
        return activity;
    }

    /** The config's widget bundle with that title (to point it at another feed before it is opened). */
    static Bundle widgetBundle(EntryPointActivity activity, String title) {
        // Linear search by ForcedTitle that returns the live bundle, so callers can change Url or
        // other keys before the widget is opened; with duplicate titles only the first match is
        // returned.
        for (Bundle bundle : activity.getWidgetBundleList()) {
            if (title.equals(bundle.getString("ForcedTitle"))) {
                return bundle;
            }
        }
        // No bundle with that title fails the test with the title as the message.
        throw new AssertionError(title);
    }

    /** Menu key, tap the row with that title; returns the widget shown. */
    static Fragment open(final EntryPointActivity activity, String title, final Class<?> widgetClass) {
        // Looked up before the key press, so the wait below polls the same fragment instance.
        final Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.widgetLib_mainMenu_fragment);
        // Both DOWN and UP are dispatched, as a device sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        await(() -> menu.isVisible());
        ListView list = (ListView) menu.getView().findViewById(R.id.widgetLib_commonList_listView);
        // Only rows laid out as child views are searched, so a title scrolled out of view is not
        // found. Every matching row is clicked, not just the first; position and id are both the
        // index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Waits until the shown widget is of the expected class, then reads it again, because the
        // tap replaces the shown widget.
        await(() -> widgetClass.isInstance(StartTest.shownWidget(activity)));
        return StartTest.shownWidget(activity);
    }

    /**
     * Returns the first fragment of that class that is currently added; fragments the manager
     * still lists but that are not added are skipped. Finding none fails with the class as the
     * message.
     */
    static <T extends Fragment> T fragment(EntryPointActivity activity, Class<T> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.isAdded()) {
                return fragmentClass.cast(fragment);
            }
        }
        throw new AssertionError(fragmentClass);
    }

    /** The fragment's list once shown with that many rows. */
    static ListView rows(final Fragment fragment, final int count) {
        // The condition holds only when the list is shown and has exactly count child views. A
        // feed with another number of items, e.g. three rows when two are expected, keeps it
        // false.
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listview1);
        await(() -> list.isShown() && list.getChildCount() == count);
        return list;
    }

    static void awaitEmptyView(final Fragment fragment) {
        // Passes when the fragment's empty view is shown and its list is not, the state expected
        // for empty, missing or filtered feeds.
        await(() -> fragment.getView().findViewById(R.id.empty_list_view).isShown());
        assertFalse(fragment.getView().findViewById(R.id.listview1).isShown());
    }

    static void click(ListView list, int row) {
        // Position and id are both the row index, as in the menu clicks above.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    static String texts(View view) {
        return AppHost.shownTexts(view);
    }

    /** The share dialog is showing (then closed). */
    static void assertShareDialogShown() {
        // Casts the latest dialog, so a different dialog shown last fails with ClassCastException.
        // Dismissing it means a later call passes only if a new share dialog was shown.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    /** An app of the device that views http media of that type. */
    static void installPlayer(String name, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, type);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        // checkActivities(true) makes starting an intent that no activity handles throw, as on a
        // device, so only the registered filters let a play tap succeed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void newsListOpensArticleBackReturns() throws Exception {
        // The second row's date line is kept and reused to check the article header.
        EntryPointActivity activity = start("RAPOPFM");
        open(activity, "Noticias", NewsWidget.class);
        NewsListFragment newsList = fragment(activity, NewsListFragment.class);
        ListView list = rows(newsList, 2);
        assertTrue(texts(list.getChildAt(0)).startsWith("Nuevo disco de Los Suplentes\n"));
        // A row's text is split on newlines: element 0 is the title and element 1 the date text
        // that the article must repeat.
        String[] row = texts(list.getChildAt(1)).split("\n");
        assertEquals("Gira de verano", row[0]);
        assertTrue(row[1], row[1].contains("2025"));

        // The tap shows the article and hides the list rather than removing it, which is why the
        // same newsList instance becomes visible again after Back.
        click(list, 1);
        final NewsFragment article = fragment(activity, NewsFragment.class);
        await(() -> article.isVisible() && newsList.isHidden());
        String shown = texts(article.getView());
        assertTrue(shown, shown.startsWith("Gira de verano\n" + row[1] + "\n"));
        assertEquals(Uri.parse(IMAGES + "news.png"),
                ((DownloadableImageView) article.getView().findViewById(R.id.imageView_main)).getRemoteImageUri());
        assertTrue(shown, shown.contains("Summer tour dates are out.\n"));
        // The body's HTML is shown formatted: no tags, the bold kept.
        CharSequence body = ((TextView) article.getView().findViewById(R.id.textView_long_description)).getText();
        // trim drops the whitespace left around the converted HTML; exactly one StyleSpan shows
        // the single bold run survived as a span and not as tags.
        assertEquals("Ten cities, starting in January.", body.toString().trim());
        assertEquals(1, ((Spanned) body).getSpans(0, body.length(), StyleSpan.class).length);

        // The article's share button opens the same share dialog as list rows.
        article.getView().findViewById(R.id.imageButton_share).performClick();
        assertShareDialogShown();

        // Back pops the article: the list shows again and the article ends up hidden, not removed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> newsList.isVisible() && article.isHidden());
    }

    @Test
    public void newsShownWhileTheActivityIsRecreated() throws Exception {
        // The station id is passed as an intent extra instead of through the saved preference.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryPointActivity.class).putExtra("Id", "RAPOPFM");
        ActivityController<EntryPointActivity> controller = AppHost.launch(intent);
        await(() -> StartTest.shownWidget(controller.get()) != null);
        open(controller.get(), "Noticias", NewsWidget.class);

        // Recreated (a rotation): the news fragments restored with it are its own, none is added twice.
        EntryPointActivity activity = controller.recreate().get();
        // The new activity is back on widget 0, so no NewsListFragment is expected in its manager
        // at all; finding one means a news fragment was carried over into a widget that does not
        // show it.
        await(() -> StartTest.shownWidget(activity) instanceof NowPlayingMusicWidget);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof NewsListFragment);
        }
    }

    @Test
    public void hitListRanksSongsAndSharesOne() throws Exception {
        EntryPointActivity activity = start("RAPOPFM");
        Fragment hitList = open(activity, "Ranking", HitListWidget.class);
        // Three ranked rows, each rendered as rank, title and artist lines.
        ListView list = rows(hitList, 3);
        assertEquals("1\nCanción de Prueba\nLos Suplentes\n", texts(list.getChildAt(0)));
        assertEquals("3\nFrecuencia Modulada\nOnda Corta\n", texts(list.getChildAt(2)));
        // The background image is shown on the first row only, not on the second.
        assertTrue(list.getChildAt(0).findViewById(R.id.imageView_bg).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.imageView_bg).isShown());
        // The cover is checked through its remote URI, not through a downloaded bitmap.
        assertEquals(Uri.parse(IMAGES + "cover.png"),
                ((DownloadableImageView) list.getChildAt(2).findViewById(R.id.imageView_default)).getRemoteImageUri());

        // Each row has its own share button.
        list.getChildAt(1).findViewById(R.id.imageButton_share).performClick();
        assertShareDialogShown();
    }

    @Test
    public void podcastEpisodePlaysInAnotherAppOrShares() throws Exception {
        // Starts on RAPOPAM, whose menu has the Podcasts row.
        final EntryPointActivity activity = start("RAPOPAM");
        open(activity, "Podcasts", PodcastsWidget.class);
        PodcastCategoryListFragment categories = fragment(activity, PodcastCategoryListFragment.class);
        ListView list = rows(categories, 2);
        assertEquals("La Mañana\nNews and interviews every morning.\n", texts(list.getChildAt(0)));
        assertEquals("La Tarde\nDebate and sports in the afternoon.\n", texts(list.getChildAt(1)));

        // Tapping a category opens its episodes and hides the category list rather than removing
        // it.
        click(list, 1);
        PodcastListFragment episodes = fragment(activity, PodcastListFragment.class);
        ListView episodeList = rows(episodes, 2);
        assertTrue(categories.isHidden());
        assertEquals("Episodio 2 del programa 103\nSecond episode of program 103.\n", texts(episodeList.getChildAt(0)));
        // Its image is given in the href attribute of itunes:image.
        assertEquals(Uri.parse(IMAGES + "program.png"),
                ((DownloadableImageView) episodeList.getChildAt(0).findViewById(R.id.imageView_default)).getRemoteImageUri());

        // The left half of an episode row shares; the right half plays.
        episodeList.getChildAt(0).findViewById(R.id.relativeLayout_left).performClick();
        assertShareDialogShown();

        // Waits until the station stream is playing, so the later STOPPED state shows that handing
        // an episode to another app stopped the radio.
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STARTED);
        installPlayer("player", "audio/*");
        episodeList.getChildAt(1).findViewById(R.id.relativeLayout_right).performClick();
        // With the fake player registered, the view intent is recorded as started instead of
        // throwing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(STREAM), started.getData());
        assertEquals("audio/*", started.getType());
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STOPPED);
        // Also from a context that is no activity.
        assertTrue(IntentUtil.launchMedia(RuntimeEnvironment.getApplication(), Uri.parse(STREAM), "audio/*"));
    }

    @Test
    public void channelItemsOfEachTypePlayInAnotherApp() throws Exception {
        // The audio and video players are registered before any channel is opened.
        EntryPointActivity activity = start("RAPOPFM");
        installPlayer("player", "audio/*");
        installPlayer("videoplayer", "video/*");
        // A fake watch activity whose filter only matches http URIs with that one authority, so
        // only the video link resolves to it.
        ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
        IntentFilter watch = new IntentFilter(Intent.ACTION_VIEW);
        watch.addCategory(Intent.CATEGORY_DEFAULT);
        watch.addDataScheme("http");
        watch.addDataAuthority("www.youtube.com", null);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(youTube);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(youTube, watch);
        // Each entry lists the menu title, channel title, intent type, data URI and component. The
        // video-link entry expects no type and an explicit component; the others expect an
        // implicit intent.
        String[][] channels = {
                {"Audios", "Acústicos", "audio/*", STREAM, null},
                {"Videoclips", "Videoclips", null, "http://www.youtube.com/watch?v=standin", youTube.flattenToString()},
                {"Videos", "Estudio en video", "video/*", STREAM, null}};
        // The same activity is reused, and each pass opens the next channel widget from the menu.
        for (String[] channel : channels) {
            open(activity, channel[0], ChannelWidget.class);
            ChannelListFragment channelList = fragment(activity, ChannelListFragment.class);
            ListView list = rows(channelList, 1);
            assertTrue(texts(list.getChildAt(0)).startsWith(channel[1] + "\n"));

            click(list, 0);
            ChannelFragment items = fragment(activity, ChannelFragment.class);
            ListView itemList = rows(items, 2);
            // Item rows begin with the song title followed by an opening parenthesis.
            assertTrue(texts(itemList.getChildAt(0)).startsWith("Canción de Prueba ("));
            // Either half of a row takes the focus (keys, trackpad).
            assertTrue(itemList.getChildAt(1).findViewById(R.id.relativeLayout_right).requestFocus());
            itemList.getChildAt(1).findViewById(R.id.relativeLayout_right).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The menu title is the assertion message, so a failure names the channel.
            assertEquals(channel[0], channel[2], started.getType());
            assertEquals(channel[0], Uri.parse(channel[3]), started.getData());
            // getComponent is null for the implicit intents, hence the null check before
            // flattening.
            assertEquals(channel[0], channel[4], started.getComponent() == null ? null : started.getComponent().flattenToString());

            // The left half of a row shares, as with podcast episodes.
            itemList.getChildAt(0).findViewById(R.id.relativeLayout_left).performClick();
            assertShareDialogShown();
        }
    }

    @Test
    public void emptyUnreachableOrFilteredFeedShowsEmptyView() throws Exception {
        // All bundles are edited before any widget is opened.
        EntryPointActivity activity = start("RAPOPFM");
        widgetBundle(activity, "Noticias").putString("Url", FEEDS + "empty.xml");
        widgetBundle(activity, "Ranking").putString("Url", FEEDS + "missing.xml");
        widgetBundle(activity, "Videos").putString("Url", FEEDS + "missing.xml");
        // Audios keeps its feed but gets MinVersion 9, and is expected to show the empty view like
        // the empty and missing feeds.
        widgetBundle(activity, "Audios").putInt("MinVersion", 9);

        open(activity, "Noticias", NewsWidget.class);
        awaitEmptyView(fragment(activity, NewsListFragment.class));
        // The hit list's empty view is inside the widget itself, so the widget returned by open is
        // checked directly.
        awaitEmptyView(open(activity, "Ranking", HitListWidget.class));
        open(activity, "Videos", ChannelWidget.class);
        awaitEmptyView(fragment(activity, ChannelListFragment.class));
        open(activity, "Audios", ChannelWidget.class);
        awaitEmptyView(fragment(activity, ChannelListFragment.class));
    }

    @Test
    public void podcastFilterAndNoAppToPlay() throws Exception {
        final EntryPointActivity activity = start("RAPOPAM");
        // Filtering on program 103 leaves one category of the two.
        widgetBundle(activity, "Podcasts").putInt("Program ID filter", 103);
        open(activity, "Podcasts", PodcastsWidget.class);
        ListView list = rows(fragment(activity, PodcastCategoryListFragment.class), 1);
        assertTrue(texts(list.getChildAt(0)).startsWith("La Tarde\n"));

        // No app of the device plays the episode: a toast says so and the radio goes on.
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STARTED);
        // No player is registered while activity checking is on, so the view intent cannot
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(list, 0);
        ListView episodes = rows(fragment(activity, PodcastListFragment.class), 2);
        episodes.getChildAt(0).findViewById(R.id.relativeLayout_right).performClick();
        // The toast text comes from the app's string resource, and no activity was started.
        assertEquals(activity.getString(R.string.liveevents_no_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Runs the main looper's pending tasks, so any queued stop has run before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayer.State.STARTED, activity.getStationPlayer().getState());
    }
}
