/*
 * Tests the share dialog and what each target app receives. Before each test, five activities that
 * accept ACTION_SEND text/plain are registered in Robolectric's package manager, and the app's
 * installer is recorded. A share starts from the now-playing button or from ShareDialog directly.
 * tapApp then picks an entry by its label in the dialog's list and returns the intent the activity
 * started next. Link shortening with bit.ly fails in tests, so tests wait for its "Bitly" log
 * entry before tapping, and the long link stays in the text. The Facebook target is followed into
 * ShareFacebookActivity, and its "Facebook" log line is read.
 */
package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.share.ShareFacebookActivity;
import com.td.prisa.app.NowPlayingMusicWidget;
import com.td.prisa.app.ShareBundleUtil;
import com.td.prisa.rockandpop.EntryPointActivity;
import com.td.prisa.share.ShareDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The share dialog and its targets, with the device's text-sharing apps installed. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every expected now-playing share text ends with this store link, and the mail body's link
     * span and the Facebook feed's link equal it.
     */
    private static final String APP_URL = "http://play.google.com/store/apps/details?id=com.td.prisa";
    /**
     * The cover of the playing song, expected as the mail body's image span source and the
     * Facebook feed's picture.
     */
    private static final String COVER = "http://localhost:18765/images/cover.png";

    /** The apps a device has for ACTION_SEND text/plain; the app itself came from Google Play. */
    @Before
    public void installDeviceApps() {
        // Runs before each test because Robolectric gives each test a fresh package manager, so
        // the apps must be registered again.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        addSendActivity(pm, "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", "Gmail");
        addSendActivity(pm, "com.android.mms", "com.android.mms.ui.ComposeMessageActivity", "Mensajes");
        addSendActivity(pm, "com.twitter.android", "com.twitter.android.PostActivity", "Twitter");
        addSendActivity(pm, "com.facebook.katana", "com.facebook.katana.ShareLinkActivity", "Facebook");
        addSendActivity(pm, "com.example.notes", "com.example.notes.NoteActivity", "Notas");
        // Records the installer package name for this app's own package.
        pm.setInstallerPackageName("com.td.prisa", "com.android.vending");
    }

    private static void addSendActivity(PackageManager pm, String pkg, String cls, String label) {
        ComponentName name = new ComponentName(pkg, cls);
        // addActivityIfNotPresent returns the info, which gets its label and is stored again, so
        // the dialog's entry shows that label.
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        shadowOf(pm).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Without CATEGORY_DEFAULT an activity is not matched by an implicit startActivity-style
        // query, so the app would not be listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a constant, so the checked exception is turned into an
            // AssertionError and the helper needs no throws clause.
            throw new AssertionError(e);
        }
        shadowOf(pm).addIntentFilterForActivity(name, filter);
    }

    /** The shown dialog's list of apps, laid out. */
    private static ListView shownShareList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        // Idling the main looper lets the list lay out its rows; labels and tapApp read attached
        // children, which exist only after layout.
        shadowOf(Looper.getMainLooper()).idle();
        return findList(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first ListView found under the view, or null when none
     * exists.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        // Only attached children are read, so all entries must be laid out; the five registered
        // apps are.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    /** Taps the app in the shown dialog and returns the intent the app then started. */
    private static Intent tapApp(Activity activity, String label) {
        ListView list = shownShareList();
        // The child index equals the entry's position because the list is never scrolled here.
        int index = labels(list).indexOf(label);
        assertTrue(label + " listed", index >= 0);
        list.getChildAt(index).performClick();
        // Tapping an entry must also close the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read
        // exactly once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * Counts log entries under tag "Bitly". The check is true once the shortening attempt has
     * answered or failed that many times, so callers clear ShadowLog before counting from 1.
     */
    private static Callable<Boolean> bitlyAnswered(final int answers) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("Bitly").size() >= answers;
            }
        };
    }

    private static EntryPointActivity startOnMusicStation() throws Exception {
        final EntryPointActivity activity = AppHost.launch(null).get();
        // runUntil returns false if the widget never shows in time, which fails the assertion.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartTest.shownWidget(activity) instanceof NowPlayingMusicWidget;
            }
        }));
        return activity;
    }

    @Test
    public void nowPlayingShareSendsToMailSmsAndFacebook() throws Exception {
        EntryPointActivity activity = startOnMusicStation();
        final View widget = StartTest.shownWidget(activity).getView();
        // The station plays from the start; the song shown is the one shared.
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.shownTexts(widget).contains("Canción de Prueba");
            }
        }));
        View shareButton = widget.findViewById(R.id.imageButton_share);
        String text = "Escuchando Canción de Prueba (Los Suplentes) en Radio " + APP_URL;

        // bit.ly can't answer here: it fails at once and the long link stays.
        shareButton.performClick();
        // The five registered apps are listed in alphabetical label order.
        assertEquals("[Facebook, Gmail, Mensajes, Notas, Twitter]", labels(shownShareList()).toString());
        assertTrue(AppHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Compartir con\n"));
        // Waits for the shortening attempt to fail before tapping, so the texts below keep the
        // long store link.
        assertTrue(AppHost.runUntil(bitlyAnswered(1)));
        Intent mail = tapApp(activity, "Gmail");
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail target gets message/rfc822, the plain text as subject, and a styled body with
        // an image span for the cover and a link span for the store link.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body.toString(), body.toString().startsWith("Escuchando Canción de Prueba (Los Suplentes) en Radio"));
        assertTrue(body.toString(), body.toString().trim().endsWith("Enviado desde Radio"));
        assertEquals(COVER, body.getSpans(0, body.length(), ImageSpan.class)[0].getSource());
        assertEquals(APP_URL, body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

        shareButton.performClick();
        Intent sms = tapApp(activity, "Mensajes");
        assertEquals("com.android.mms", sms.getComponent().getPackageName());
        assertEquals("text/plain", sms.getType());
        assertEquals(text, sms.getStringExtra(Intent.EXTRA_TEXT));

        // Facebook goes through ShareFacebookActivity, which posts the feed and finishes.
        shareButton.performClick();
        Intent facebook = tapApp(activity, "Facebook");
        assertEquals(new ComponentName(activity, ShareFacebookActivity.class), facebook.getComponent());
        // EXTRA_TITLE carries the same value that the feed log line names after "app".
        assertEquals("000000000000000", facebook.getStringExtra(Intent.EXTRA_TITLE));
        // The log is cleared so that get(0) under "Facebook" is the post made by the activity
        // built next.
        ShadowLog.clear();
        // setup runs create, start and resume, after which the activity has posted and is
        // finishing.
        Activity facebookActivity = Robolectric.buildActivity(ShareFacebookActivity.class, facebook).setup().get();
        assertTrue(facebookActivity.isFinishing());
        String feed = ShadowLog.getLogsForTag("Facebook").get(0).msg;
        assertTrue(feed, feed.startsWith("app 000000000000000 feed: "));
        assertTrue(feed, feed.contains("name=" + text));
        assertTrue(feed, feed.contains("link=" + APP_URL));
        assertTrue(feed, feed.contains("picture=" + COVER));
    }

    @Test
    public void textIsCutForSmsAndTwitterAndNewsSharesItsOwnLink() throws Exception {
        EntryPointActivity activity = startOnMusicStation();
        // The dialog is built directly with the app's share bundle, so each shareNowPlayingSong
        // call below shows it again without the button.
        ShareDialog dialog = new ShareDialog(activity, ShareBundleUtil.createShareBundle(activity));
        String title = "Una canción con un título tan largo que el enlace ya no cabe entero";
        Bundle song = new Bundle();
        song.putString("Title", title);
        song.putString("Artist", "Los Suplentes");
        // The title is 67 characters, so the full text is 161 characters, over the 140 limit for
        // SMS and Twitter.
        String text = "Escuchando " + title + " (Los Suplentes) en Radio " + APP_URL;

        // 140 characters at most, and a link that would be cut is left out whole.
        String cut = "Escuchando " + title + " (Los Suplentes) en Radio ...";
        dialog.shareNowPlayingSong(song);
        assertEquals(cut, tapApp(activity, "Mensajes").getStringExtra(Intent.EXTRA_TEXT));
        dialog.shareNowPlayingSong(song);
        assertEquals(cut, tapApp(activity, "Twitter").getStringExtra(Intent.EXTRA_TEXT));
        // Any other app gets the whole plain text.
        dialog.shareNowPlayingSong(song);
        Intent notes = tapApp(activity, "Notas");
        assertEquals("com.example.notes.NoteActivity", notes.getComponent().getClassName());
        assertEquals("text/plain", notes.getType());
        assertEquals(text, notes.getStringExtra(Intent.EXTRA_TEXT));
        // Text with no link in the cut is cut at 137 characters and "...".
        song.putString("Title", title + title);
        dialog.shareNowPlayingSong(song);
        // With the title doubled, "Escuchando " plus 134 characters is 145 before the artist, so
        // the text is cut at 137 and "..." brings it to exactly 140.
        assertEquals(("Escuchando " + title + title).substring(0, 137) + "...",
                tapApp(activity, "Twitter").getStringExtra(Intent.EXTRA_TEXT));

        // A news article shares its own link, long as bit.ly can't answer, and gives Facebook its description.
        Bundle news = new Bundle();
        news.putString("Title", "Nuevo disco de Los Suplentes");
        news.putString("Description", "The band announces its third album.");
        news.putParcelable("NewsUri", Uri.parse("http://localhost:18765/news/1.html"));
        news.putParcelable("ImageUri", Uri.parse("http://localhost:18765/images/news.png"));
        // Clearing the log makes bitlyAnswered(1) count only this article's shortening attempt.
        ShadowLog.clear();
        dialog.shareNewsArticle(news);
        assertTrue(AppHost.runUntil(bitlyAnswered(1)));
        // A news share is the title, the article's own long link and "(vía Radio)".
        assertEquals("Nuevo disco de Los Suplentes http://localhost:18765/news/1.html (vía Radio)",
                tapApp(activity, "Mensajes").getStringExtra(Intent.EXTRA_TEXT));
        dialog.shareNewsArticle(news);
        Intent facebook = tapApp(activity, "Facebook");
        // For Facebook the description travels in EXTRA_TEXT, the article link in
        // EXTRA_SHORTCUT_NAME and the image in EXTRA_SHORTCUT_ICON.
        assertEquals("The band announces its third album.", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://localhost:18765/news/1.html", facebook.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("http://localhost:18765/images/news.png", facebook.getStringExtra(Intent.EXTRA_SHORTCUT_ICON));
    }
}
