/*
 * Tests the talk station's programme guide screen and the ProgramGuideParser behind it, against
 * day files served by a local HTTP server on port 18765. openGuide saves RAPOPAM as the last
 * station and launches the app. Before picking "Programación" from the menu it can rewrite widget
 * bundle 1's UrlPrefix, XmlStyle and DaysAfter, then it waits for the loading view to go away.
 * day, weekday, button and rows map GMT dates to the Monday-first radio buttons and flatten list
 * rows to text, and parse drives the parser directly. Every expected title ends in its weekday, so
 * each assertion shows which day's file was read.
 */
package com.td.prisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.td.prisa.app.NowPlayingTalkWidget;
import com.td.prisa.data.Data;
import com.td.prisa.data.Program;
import com.td.prisa.rockandpop.EntryPointActivity;
import com.td.prisa.xml.ProgramGuideParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The programme guide widget and ProgramGuideParser's two XML styles. */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000), added to a GMT midnight to build expected start
     * and end timestamps.
     */
    static final long HOUR = 3600000;

    /** The GMT day that many days from today, at midnight (the stand-in's day files are GMT). */
    static Calendar day(int fromToday) {
        // All fields below the day are cleared below, so getTimeInMillis is exactly midnight and
        // can be compared with programme timestamps that are truncated to whole seconds.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Adding to DAY_OF_MONTH rolls over month and year, so day(1) on the last day of a month
        // is the 1st of the next month.
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static String weekday(Calendar day) {
        // Locale.US gives English names whatever the device locale, lower-cased to match the
        // "(monday)" style suffix in titles.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.US);
        // Formatting in the calendar's own GMT zone keeps a late-evening default zone from naming
        // the neighbouring day.
        format.setTimeZone(day.getTimeZone());
        return format.format(day.getTime()).toLowerCase(Locale.US);
    }

    /** The day's button: radioButton_day0 (Monday) .. radioButton_day6 (Sunday). */
    static RadioButton button(View guide, Calendar day) {
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so (value + 5) % 7 maps Monday 2 → 0,
        // Saturday 7 → 5 and Sunday 1 → 6, matching the buttons' Monday-first order.
        int idx = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The id is looked up by name at run time because its index is only known once computed.
        return (RadioButton) guide.findViewById(guide.getResources().getIdentifier("radioButton_day" + idx, "id", "com.td.prisa"));
    }

    /** The rows of the guide's list: title|presenter|start, one a line. */
    static String rows(View guide) {
        ListView list = (ListView) guide.findViewById(R.id.listview1);
        StringBuilder rows = new StringBuilder();
        // With no adapter the loop does not run and rows returns "". Rows are built straight from
        // the adapter with no convertView, so every row is read, not only the ones laid out on
        // screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(NowPlayingTest.text(row, R.id.textView_top)).append('|').append(NowPlayingTest.text(row, R.id.textView_bottom))
                    .append('|').append(NowPlayingTest.text(row, R.id.textView_time)).append('\n');
        }
        return rows.toString();
    }

    /** The talk station started, its config's guide widget changed by the test, then picked from the menu. */
    static View openGuide(String urlPrefix, String xmlStyle, int daysAfter) throws Exception {
        // A saved RAPOPAM makes start choose the talk station (see
        // StartTest.savedStationIsChosenAtStart), whose widget list the guide is picked from.
        RuntimeEnvironment.getApplication().getSharedPreferences("EntryPointActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", "RAPOPAM").commit();
        final EntryPointActivity activity = AppHost.launch(null).get();
        // Waiting for the talk widget ensures the station's widget bundles exist before they are
        // edited below.
        AppHost.await(() -> StartTest.shownWidget(activity) instanceof NowPlayingTalkWidget);
        if (urlPrefix != null) {
            // The bundle is changed before the menu pick, so the guide widget reads the new URL
            // prefix, style and day count when it is created.
            activity.getWidgetBundleList().get(1).putString("UrlPrefix", urlPrefix);
            activity.getWidgetBundleList().get(1).putString("XmlStyle", xmlStyle);
            activity.getWidgetBundleList().get(1).putInt("DaysAfter", daysAfter);
        }
        NavigationTest.pickFromMenu(activity, "Programación");
        final View guide = StartTest.shownWidget(activity).getView();
        // Once the loading view is hidden, the list has been filled or the empty view is shown, so
        // callers can assert at once.
        AppHost.await(() -> guide.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return guide;
    }

    @Test
    public void guideShowsTodayAndTomorrow() throws Exception {
        // A null prefix leaves the station's config untouched, so the default guide feed is read.
        View guide = openGuide(null, null, 0);
        Calendar today = day(0);
        Calendar tomorrow = day(1);
        // A button is enabled exactly when it is today's or tomorrow's; the other five days have
        // no data.
        for (int i = 0; i < 7; i++) {
            View button = guide.findViewById(guide.getResources().getIdentifier("radioButton_day" + i, "id", "com.td.prisa"));
            assertEquals(button == button(guide, today) || button == button(guide, tomorrow), button.isEnabled());
        }
        assertTrue(button(guide, today).isChecked());
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(today.getTime()),
                NowPlayingTest.text(guide, R.id.textView_current_day));
        String w = weekday(today);
        // Five rows in start-time order, each as title|presenter|start, every title suffixed with
        // today's weekday.
        assertEquals("Trasnoche (" + w + ")|Automático|00:00\nLa Mañana (" + w + ")|Ana Pérez|06:00\n"
                + "Media Mañana (" + w + ")|Luis Soto|10:00\nLa Tarde (" + w + ")|Carla Rojas|14:00\n"
                + "La Noche (" + w + ")|Diego Muñoz|19:00\n", rows(guide));
        // Trasnoche's photo answers 404: its row shows the default image (32 px).
        ListView list = (ListView) guide.findViewById(R.id.listview1);
        assertEquals(32, NavigationTest.logoWidth(list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_default)));

        // Clicking tomorrow's button reloads the list from tomorrow's file. Only the first row is
        // checked, and its weekday suffix shows which file was read.
        button(guide, tomorrow).performClick();
        assertTrue(rows(guide).startsWith("Trasnoche (" + weekday(tomorrow) + ")|Automático|00:00\n"));
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(tomorrow.getTime()),
                NowPlayingTest.text(guide, R.id.textView_current_day));
    }

    @Test
    public void dayWithoutGuideFileHasNoButton() throws Exception {
        // The generic-style week has no sunday file; the week from today holds one sunday.
        View guide = openGuide("http://localhost:18765/feeds/programguide-generic/", "generic", 6);
        for (int i = 0; i < 7; i++) {
            // i from 0 to 6 covers every weekday once, and only the Sunday button is disabled
            // because the generic week has no file for it.
            Calendar day = day(i);
            assertEquals(day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY, button(guide, day).isEnabled());
        }
        Calendar today = day(0);
        boolean sunday = today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // When today is Sunday its button is disabled and unchecked, the list is empty ("") and
        // the empty view shows instead.
        assertEquals(!sunday, button(guide, today).isChecked());
        assertEquals(sunday ? "" : "Despertar (" + weekday(today) + ")|Marta Díaz|09:00\nSobremesa (" + weekday(today)
                + ")|Pablo Vera|16:30\n", rows(guide));
        assertEquals(sunday, guide.findViewById(R.id.empty_list_view).getVisibility() == View.VISIBLE);
    }

    /** Parsed programmes of today and tomorrow in the style, the file's times read as GMT + TimeZone hours. */
    static Vector<Program>[] parse(String folder, String xmlStyle) throws Exception {
        // The parser fetches over HTTP without any activity running, so the local server is
        // started here first.
        AppHost.startStandIn();
        ProgramGuideParser parser = new ProgramGuideParser();
        // The result is read as index 0 for today and index 1 for tomorrow.
        parser.setDaysCount(0, 1);
        parser.setUrlPrefix("http://localhost:18765/feeds/" + folder + "/");
        parser.setXmlStyle(xmlStyle);
        // getPrograms is read right after parse returns, with no waiting.
        parser.parse();
        return parser.getPrograms();
    }

    @Test
    public void localDateOtherThanGmtDateFetchesTheGmtDaysFiles() throws Exception {
        // 12 h off GMT, on the side where the local date is now another than the GMT date.
        TimeZone zone = TimeZone.getDefault();
        // If less than 12 hours have passed since GMT midnight, GMT-12 puts the local date on the
        // day before. For example, 05:00 GMT is 17:00 the previous day. Otherwise GMT+12 moves it
        // to the next day, so 15:00 GMT is 03:00 tomorrow.
        TimeZone.setDefault(TimeZone.getTimeZone(day(0).getTimeInMillis() + 12 * HOUR > System.currentTimeMillis() ? "GMT-12:00" : "GMT+12:00"));
        try {
            // Every programme's title weekday must equal the GMT weekday of its start, which holds
            // only if the files were chosen by GMT date rather than local date.
            for (Vector<Program> programs : parse("programguide", "cadenaSer")) {
                assertEquals(5, programs.size());
                for (Program program : programs) {
                    Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    start.setTimeInMillis(program.getStartTimestamp());
                    assertTrue(program.getString(4), program.getString(4).endsWith("(" + weekday(start) + ")"));
                }
            }
        } finally {
            // The default zone is restored even on failure so later tests in the same JVM see the
            // usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bothXmlStylesGiveProgrammes() throws Exception {
        // cadenaSer: fields as child elements, TimeZone 0, with end time, id and comment.
        Vector<Program>[] programs = parse("programguide", "cadenaSer");
        // Tomorrow also has five programmes; the detailed checks below use today's second one, La
        // Mañana.
        assertEquals(5, programs[1].size());
        Program program = programs[0].get(1);
        long midnight = day(0).getTimeInMillis();
        // Seconds are set from the file; the milliseconds of the parse time stay.
        assertEquals(midnight + 6 * HOUR, program.getStartTimestamp() / 1000 * 1000);
        assertEquals(midnight + 10 * HOUR, program.getEndTimestamp() / 1000 * 1000);
        // The day's last programme ends at 23:59:59, one second (1000 ms) before the next
        // midnight.
        assertEquals(midnight + 24 * HOUR - 1000, programs[0].get(4).getEndTimestamp() / 1000 * 1000);
        // getInt(0) holds the day of week in Calendar numbering and getInt(1) holds the programme
        // id from the file.
        assertEquals(day(0).get(Calendar.DAY_OF_WEEK), program.getInt(0));
        assertEquals(101, program.getInt(1));
        assertEquals("La Mañana con Ana Pérez.", program.getString(0));
        assertEquals("http://localhost:18765/images/program.png", program.getString(1));
        assertEquals("Ana Pérez", program.getString(2));
        assertEquals("06:00", program.getString(3));
        assertEquals("La Mañana (" + weekday(day(0)) + ")", program.getString(4));

        // Generic: fields as attributes of programa, TimeZone -3; no end, id or comment.
        programs = parse("programguide-generic", null);
        for (int d = 0; d < 2; d++) {
            // Sunday has no generic file, so its vector is present but empty rather than missing.
            if (day(d).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                assertEquals(0, programs[d].size());
                continue;
            }
            assertEquals(2, programs[d].size());
            program = programs[d].get(1);
            // 16 h plus half an hour gives 16:30 GMT, the same time shown in getString(3).
            assertEquals(day(d).getTimeInMillis() + 16 * HOUR + HOUR / 2, program.getStartTimestamp() / 1000 * 1000);
            // The generic style leaves the end as 0, the id as Data.INVALID_INT and the comment
            // null.
            assertEquals(0, program.getEndTimestamp());
            assertEquals(day(d).get(Calendar.DAY_OF_WEEK), program.getInt(0));
            assertEquals(Data.INVALID_INT, program.getInt(1));
            assertNull(program.getString(0));
            assertEquals("http://localhost:18765/images/program.png", program.getString(1));
            assertEquals("Pablo Vera", program.getString(2));
            assertEquals("16:30", program.getString(3));
            assertEquals("Sobremesa (" + weekday(day(d)) + ")", program.getString(4));
        }
    }
}
