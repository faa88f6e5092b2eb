/*
 * Drives the main menu, navigation bar and hardware keys on EntryPointActivity under Robolectric.
 * started waits until the now-playing widget is shown, key sends DOWN then UP, and pickFromMenu
 * opens the menu, taps a row by title and waits for the menu to hide. The menu and player-controls
 * fragments are looked up once by id and kept, because showing and hiding toggles those same
 * instances. The Back test depends on step order. Back first hides an open menu, then pops the
 * back stack, and shows the exit dialog only once the station is stopped and the stack is empty.
 */
package com.td.prisa;

import static com.td.prisa.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.media.MediaPlayer;
import com.brivalor.util.ResourcesUtil;
import com.td.prisa.app.HitListWidget;
import com.td.prisa.app.NewsWidget;
import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.StationListWidget;
import com.td.prisa.rockandpop.EntryPointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Main menu, navigation bar and keys, from the app's start with the sample config. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** The app started and showing RAPOPFM's widget 0. */
    static EntryPointActivity started() throws Exception {
        // A null intent starts the app on its default station; the overload below also takes a
        // controller the test already launched.
        return started(AppHost.launch(null));
    }

    static EntryPointActivity started(ActivityController<EntryPointActivity> controller) {
        final EntryPointActivity activity = controller.get();
        // Waits until the shown widget is the now-playing widget, which these tests treat as
        // widget 0.
        await(() -> StartTest.shownWidget(activity) instanceof NowPlayingMusicWidget);
        return activity;
    }

    static int logoWidth(View logo) {
        // Reads the pixel width of the bitmap behind the logo; the cast fails if the logo holds a
        // drawable that is not a bitmap. The width tells the downloaded logo (48) from the default
        // one (32).
        return ((BitmapDrawable) ((ImageView) logo).getDrawable()).getBitmap().getWidth();
    }

    static Fragment fragment(EntryPointActivity activity, int id) {
        // May return null when no fragment sits at that id.
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** A key pressed and released, as the device sends it. */
    static void key(EntryPointActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Opens the main menu with the Menu key and taps the row with that title. */
    static void pickFromMenu(final EntryPointActivity activity, String title) {
        final Fragment menu = fragment(activity, R.id.widgetLib_mainMenu_fragment);
        key(activity, KeyEvent.KEYCODE_MENU);
        await(() -> menu.isVisible());
        ListView list = (ListView) menu.getView().findViewById(R.id.widgetLib_commonList_listView);
        // Only rows laid out as child views are searched, and every row whose text matches is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Waiting for the menu to hide confirms a row matched; without a match the menu stays open
        // and the condition never holds.
        await(() -> menu.isHidden());
    }

    @Test
    public void menuAndNavigationBar() throws Exception {
        final EntryPointActivity activity = started();
        final Fragment menu = fragment(activity, R.id.widgetLib_mainMenu_fragment);
        final Fragment controls = fragment(activity, R.id.widgetLib_playerControls_fragment);
        TextView title = (TextView) activity.findViewById(R.id.textView1);
        final View logo = activity.findViewById(R.id.imageView_station_logo);
        // The bar's title shows the active widget's title.
        assertEquals("Ahora suena", title.getText().toString());
        // The station's small logo, downloaded (48 px) in place of the default drawable (32 px).
        await(() -> logoWidth(logo) == 48);
        // A logo name with no drawable gives none.
        assertNull(ResourcesUtil.getDrawableFromName(activity, "common_station_logo_none"));

        // The Menu key shows the menu: the station's widgets by title, the active one checked.
        key(activity, KeyEvent.KEYCODE_MENU);
        await(() -> menu.isVisible());
        ListView list = (ListView) menu.getView().findViewById(R.id.widgetLib_commonList_listView);
        // Lists the rows in menu order, each followed by a newline.
        assertEquals("Ahora suena\nRanking\nNoticias\nAudios\nVideoclips\nVideos\nEmisoras\n", AppHost.shownTexts(list));
        // Position 0 is checked because widget 0 is active.
        assertEquals(0, list.getCheckedItemPosition());
        // A tap shows that widget and hides the menu.
        list.performItemClick(list.getChildAt(1), 1, 1);
        await(() -> StartTest.shownWidget(activity) instanceof HitListWidget && menu.isHidden());
        // The tapped position becomes the active widget index and sets the bar's title.
        assertEquals(1, activity.getActiveWidgetIdx());
        assertEquals("Ranking", title.getText().toString());

        // The bar's toggles show and hide the menu and the player controls.
        View menuToggle = activity.findViewById(R.id.imageButton_mainmenu_toggle);
        View controlsToggle = activity.findViewById(R.id.imageButton_playercontrols_toggle);
        // Each toggle flips visibility, so a second click hides what the first showed.
        menuToggle.performClick();
        await(() -> menu.isVisible());
        menuToggle.performClick();
        await(() -> menu.isHidden());
        controlsToggle.performClick();
        await(() -> controls.isVisible());
        controlsToggle.performClick();
        await(() -> controls.isHidden());

        // The station list shows the default logo.
        pickFromMenu(activity, "Emisoras");
        await(() -> StartTest.shownWidget(activity) instanceof StationListWidget);
        // On the station list the logo is back to the default 32 px drawable.
        assertEquals(32, logoWidth(logo));

        // A menu widget in the widget container, its view rebuilt (detached, attached again), shows
        // its list again.
        Fragment added = new com.td.prisa.app.MainMenuWidget();
        // Each transaction is executed at once, so the view is destroyed and rebuilt before the
        // visibility check.
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(R.id.frameLayout_widget_container, added).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().detach(added).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(added).commit();
        fm.executePendingTransactions();
        assertEquals(View.VISIBLE, added.getView().findViewById(R.id.widgetLib_commonList_listView).getVisibility());
    }

    @Test
    public void backHidesMenuPopsSubScreenThenAsksToExit() throws Exception {
        final EntryPointActivity activity = started();
        final Fragment menu = fragment(activity, R.id.widgetLib_mainMenu_fragment);
        final View back = activity.findViewById(R.id.imageButton_navigate_back);
        final View logo = activity.findViewById(R.id.imageView_station_logo);
        // Back hides an open menu, on a widget as in a sub-screen.
        key(activity, KeyEvent.KEYCODE_MENU);
        await(() -> menu.isVisible());
        key(activity, KeyEvent.KEYCODE_BACK);
        await(() -> menu.isHidden());
        // Back with the menu open must only close it, with no exit dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        pickFromMenu(activity, "Noticias");
        await(() -> StartTest.shownWidget(activity) instanceof NewsWidget);
        final ListView news = (ListView) StartTest.shownWidget(activity).getView().getRootView().findViewById(R.id.listview1);
        await(() -> news.getChildCount() > 0);
        news.performItemClick(news.getChildAt(0), 0, 0);
        // Opening an article puts one entry on the back stack.
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // In a sub-screen the bar shows its back button in place of the logo...
        await(() -> back.getVisibility() == View.VISIBLE && logo.getVisibility() == View.INVISIBLE);

        // ...but not while the menu is open: the bar hears the menu's visibility broadcast.
        key(activity, KeyEvent.KEYCODE_MENU);
        await(() -> menu.isVisible());
        await(() -> back.getVisibility() == View.INVISIBLE && logo.getVisibility() == View.VISIBLE);

        // Back hides the menu, then pops the article, then asks before exiting.
        key(activity, KeyEvent.KEYCODE_BACK);
        await(() -> menu.isHidden());
        await(() -> back.getVisibility() == View.VISIBLE);
        // Still one entry: the first Back only closed the menu.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        key(activity, KeyEvent.KEYCODE_BACK);
        // The second Back pops the article.
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // The bar's back button pops too.
        news.performItemClick(news.getChildAt(0), 0, 0);
        await(() -> back.getVisibility() == View.VISIBLE);
        back.performClick();
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Popping through the bar's button shows no dialog either, and the button is hidden again.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // With the station stopped (playing, Back would keep it playing in the background).
        activity.findViewById(R.id.imageButton_playercontrols_toggle).performClick();
        activity.findViewById(R.id.imageButton_stop).performClick();
        await(() -> activity.getStationPlayer().getState() == MediaPlayer.State.STOPPED);
        key(activity, KeyEvent.KEYCODE_BACK);
        // With an empty stack and a stopped station, Back shows an AlertDialog. The activity keeps
        // running until its positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.isFinishing());
    }
}
