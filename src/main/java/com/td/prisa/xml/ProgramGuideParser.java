package com.td.prisa.xml;

import android.text.format.DateUtils;

import com.td.prisa.data.Program;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ProgramGuideParser extends GenericParser
{
    /**
     * Created per parser instance; SimpleDateFormat keeps state and must not be shared across
     * threads.
     */
    private final SimpleDateFormat URL_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    private final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");


    /**
     * One Vector per local day; index 0 is the earliest day and index mDaysBeforeCount is today.
     */
    private Vector[] mPrograms;

    private String mUrlsPath;

    private String mXmlStyle;

    private int mDaysBeforeCount = 0;

    private int mDaysAfterCount = 0;

    /**
     * Local midnight at the start of the earliest day shown; programs starting before it are
     * dropped.
     */
    private long mMinValidTimestamp;

    private long mNowTimestamp;

    private Calendar mCalendarGmt;

    private Calendar mCalendarLocal;


    /**
     * Builds prefix + yyyyMMdd + ".xml"; returns null when no prefix is set, and parse() then
     * skips that day.
     */
    public String createUrl(Calendar calendarGmt)
    {
        String url = null;

        if (!StringUtil.isNullOrEmpty(mUrlsPath))
        {
            Assert.assertNotNull(calendarGmt);

            StringBuilder sb = new StringBuilder();
            sb.append(mUrlsPath);
            // The file's date is the calendar's own (GMT) date, the day its times are set on.
            URL_DATE_FORMAT.setTimeZone(calendarGmt.getTimeZone());
            sb.append(URL_DATE_FORMAT.format(calendarGmt.getTime()));
            sb.append(".xml");

            url = sb.toString();
        }

        return url;
    }


    /**
     * Counts from the captured now time in whole 24-hour steps; a negative delta goes back in
     * time.
     */
    private void setTimeFromDayDelta(Calendar calendar, int dayDelta)
    {
        Assert.assertNotNull(calendar);

        // Since we have elapsed "dayIdx" days of time, add those ms to our now() date
        Date date = calendar.getTime();
        date.setTime(mNowTimestamp + DateUtils.DAY_IN_MILLIS * dayDelta);
        calendar.setTime(date);
    }


    public Vector[] getPrograms()
    {
        return mPrograms;
    }


    public void setUrlPrefix(String prefix)
    {
        Assert.assertNotNull(prefix);
        mUrlsPath = prefix;
    }


    public int getDaysBeforeCount()
    {
        return mDaysBeforeCount;
    }


    public int getDaysAfterCount()
    {
        return mDaysAfterCount;
    }


    /**
     * Today counts as a day: 2 before and 3 after give 6.
     */
    public int getDaysCount()
    {
        return mDaysBeforeCount + 1 + mDaysAfterCount;
    }


    /**
     * Together with today, at most 7 days.
     */
    public void setDaysCount(int daysBeforeCount, int daysAfterCount)
    {
        Assert.assertTrue(daysBeforeCount >= 0);
        Assert.assertTrue(daysAfterCount >= 0);

        // -- Limit the total day count --
        Assert.assertTrue((daysBeforeCount + daysAfterCount) < 7);

        mDaysBeforeCount = daysBeforeCount;
        mDaysAfterCount = daysAfterCount;
    }


    public void setXmlStyle(String xmlStyle)
    {
        mXmlStyle = xmlStyle;
    }


    /**
     * Always returns null; the results are read through getPrograms().
     */
    public Parser.ParseResult parse()
    {
        // -- Prepare the result vector --
        int daysCount = getDaysCount();
        mPrograms = new Vector[daysCount];
        for (int dayIdx = 0; dayIdx < daysCount; dayIdx++)
            mPrograms[dayIdx] = new Vector();

        // -- Create a GMT calendar --
        // Used by the xml parser while parsing the program guide
        mCalendarGmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Calendar in the default zone; now is read from it before its time fields are cleared
        // below.
        mCalendarLocal = Calendar.getInstance();

        // -- Store the NOW time --
        mNowTimestamp = mCalendarLocal.getTime().getTime();

        // -- Get the timezone offset --
        int tzOffsetMs = mCalendarLocal.getTimeZone().getRawOffset();

        // -- Get the day count --
        int daysBeforeGmt = getDaysBeforeCount();
        int daysAfterGmt = getDaysAfterCount();
        // A negative raw offset fetches one extra file before the range, a positive one fetches
        // one after, and zero fetches neither. The raw offset ignores daylight saving.
        if (tzOffsetMs < 0)
            daysBeforeGmt++;
        else if (tzOffsetMs > 0)
            daysAfterGmt++;

        // -- Clear the time --
        mCalendarLocal.set(Calendar.HOUR_OF_DAY, 0);
        mCalendarLocal.set(Calendar.MINUTE, 0);
        mCalendarLocal.set(Calendar.SECOND, 0);
        mCalendarLocal.set(Calendar.MILLISECOND, 0);

        // -- Calculate the oldest valid "program start timestamp" --
        mMinValidTimestamp = mCalendarLocal.getTime().getTime() - getDaysBeforeCount() * DateUtils.DAY_IN_MILLIS;

        // -- Look for one url of each required day --
        for (int dayIdx = -daysBeforeGmt; dayIdx <= daysAfterGmt; dayIdx++)
        {
            // -- Calculate the date using GMT timezone --
            setTimeFromDayDelta(mCalendarGmt, dayIdx);

            // -- Create the url for the current day --
            String url = createUrl(mCalendarGmt);
            if (url != null)
            {
                // -- Set the url to download --
                setUrl(url);
                Log.w(TAG, "Begin the parsing of: " + url);

                // -- Start the xml parsing --
                DefaultHandler xmlHandler;
                // Compared ignoring case; null or any other style uses the generic handler.
                if (mXmlStyle != null && mXmlStyle.equalsIgnoreCase("cadenaSer"))
                    xmlHandler = new XmlHandlerCadenaSer();
                else
                    xmlHandler = new XmlHandlerGeneric();

                // The result is not checked. A new handler is made for each file, so each file's
                // time delta starts at 0.
                startXmlParsing(xmlHandler);
            }
        }

        Log.w(TAG, "Finished parsing program guide xml files.");

        return null;
    }


    /**
     * Calendar.getTime() returns a new Date, so the change only takes effect through setTime.
     */
    static void setCalendarTimestamp(Calendar outCalendar, long timestamp)
    {
        Date date = outCalendar.getTime();
        date.setTime(timestamp);
        outCalendar.setTime(date);
    }


    /**
     * Returns the 0 based index of the specified GMT timestamp.
     * 
     * Depending on the user's day, he may see one more or less day of data at the beginning and or at the end of the data period.
     * 
     * @param timestamp GMT timestamp
     * @return the 0 based index of the specified timestamp refering to the local day. Returns -1 if the timestamp belongs to an invalid day.
     */
    public int getLocalDayIdx(long timestamp)
    {
        // The window is at most 7 days, about 6.0e8 ms, which is within int range. A timestamp 30
        // hours after the minimum gives 108,000,000 / 86,400,000 = 1, which is index 1.
        int dayIdx = (int) (timestamp - mMinValidTimestamp);

        if (dayIdx < 0)
        {
            // The program start time is in the past
            dayIdx = -1;
        }
        else
        {
            // The program start time is today or in the future
            dayIdx = dayIdx / (int) DateUtils.DAY_IN_MILLIS;

            // Verify that if this day is not too far in the future
            if (dayIdx >= getDaysCount())
                dayIdx = -1;
        }

        return dayIdx;
    }


    /**
     * Takes "HH:mm" or "HH:mm:ss". Seconds are read only when the length is exactly 8, otherwise
     * they are 0. Only hour, minute and second are set, so the date the calendar already holds
     * (the file's day) is kept. Non-numeric text throws NumberFormatException.
     */
    private static long getTimestamp(Calendar calendar, String pattern)
    {
        // pattern = Hh:Mm:Ss
        // 01234567
        int hour = Integer.parseInt(pattern.substring(0, 2));
        calendar.set(Calendar.HOUR_OF_DAY, hour);

        int minute = Integer.parseInt(pattern.substring(3, 5));
        calendar.set(Calendar.MINUTE, minute);

        int second = 0;

        if (pattern.length() == 8)
        {
            second = Integer.parseInt(pattern.substring(6, 8));
        }
        calendar.set(Calendar.SECOND, second);

        return calendar.getTime().getTime();
    }


    private class XmlHandlerGeneric extends DefaultHandler
    {
        private int mTimeDeltaMs;


        public XmlHandlerGeneric()
        {
            mTimeDeltaMs = 0;
        }


        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Get the element name
            String elementName = getElementName(localName, qName);

            // Element names are matched ignoring case here.
            if (elementName.equalsIgnoreCase("Programa"))
            {
                // -- Get the program timestamp --
                long timestamp = getTimestamp(mCalendarGmt, atts.getValue("inicio")) + mTimeDeltaMs;

                // -- Get the local day idx of the program --
                int dayIdx = getLocalDayIdx(timestamp);
                if (dayIdx >= 0)
                {
                    // -- Program is within the valid day range --

                    // -- Set the local start time of this program --
                    setCalendarTimestamp(mCalendarLocal, timestamp);

                    // -- Update the displayed text of the start time --
                    String startTime = HOUR_MINUTE_FORMAT.format(mCalendarLocal.getTime());

                    Program program = new Program();

                    // -- Create the start time --
                    program.setString(3, startTime);

                    // -- Set the day of week --
                    program.setInt(0, mCalendarLocal.get(Calendar.DAY_OF_WEEK));

                    // -- Copy the metadata --
                    program.setString(0, atts.getValue("XXXXXXXX"));
                    program.setString(1, atts.getValue("foto")); // FOTO
                    program.setString(2, atts.getValue("presentador")); // PRESENTADOR
                    program.setString(4, atts.getValue("descripcion")); // DESCRIPCION

                    // -- Store the timestamp --
                    program.setStartTimestamp(timestamp);

                    // -- Add the program to the appropriate day vector --
                    mPrograms[dayIdx].addElement(program);

                    program.logAllFields();
                }
            }
            else if (elementName.equalsIgnoreCase("Parrilla"))
            {
                // -- Convert the time zone hours into a time delta --
                mTimeDeltaMs = -(1000 * 60 * 60 * Integer.parseInt(atts.getValue("TimeZone")));
            }
        }


        public void fatalError(SAXParseException exception)
        {
            Assert.fail("Fatal Parser error: " + exception);
        }


        public void error(SAXParseException exception)
        {
            Assert.fail("Parser error: " + exception);
        }


        public void warning(SAXParseException exception)
        {
            Log.w(TAG, "Warning error: " + exception);
        }
    }

    /**
     * Reads the program fields from child element text. A Program is created when programa starts
     * and is stored when its inicio closes within the valid range.
     */
    private class XmlHandlerCadenaSer extends DefaultHandler
    {
        private final String[] ELEMENT = new String[10];

        private Program mProgram;

        private int mTimeDeltaMs;

        private StringBuffer mStringBuffer;

        /**
         * Set while inside seccion. Every end tag except seccion's own is then ignored, so a
         * section's fields never overwrite those of the enclosing program.
         */
        private boolean mInSubProgram;

        private int mElementId;


        public XmlHandlerCadenaSer()
        {
            mElementId = -1;
            mTimeDeltaMs = 0;

            ELEMENT[0] = "comentarioprograma";
            ELEMENT[1] = "fin";
            ELEMENT[2] = "foto";
            ELEMENT[3] = "presentador";
            ELEMENT[4] = "programa";
            ELEMENT[5] = "IdPrograma";
            ELEMENT[6] = "Parrilla";
            ELEMENT[7] = "inicio";
            ELEMENT[8] = "seccion";
            ELEMENT[9] = "descripcion";
        }


        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Get the element name
            String localElementName = getElementName(localName, qName);

            // Is it an interesting element?
            mElementId = findElementId(localElementName, ELEMENT);

            // Start to buffer the text of interesting elements
            if (mElementId != -1)
            {
                mStringBuffer = new StringBuffer();
            }

            // Parse the element attributes
            switch (mElementId)
            {
                case 4: // Programa
                    mProgram = new Program();
                    break;

                case 6: // Parrilla

                    // -- Convert the time zone hours into a time delta --
                    mTimeDeltaMs = -(1000 * 60 * 60 * Integer.parseInt(atts.getValue("TimeZone")));
                    break;

                case 8: // seccion
                    mInSubProgram = true;
                    break;
            }
        }


        public void endElement(String namespace, String name, String qName) throws SAXException
        {
            name = getElementName(name, qName);

            // Uses the closing element's own name, because mElementId only tracks the latest
            // started element.
            int elementId = findElementId(name, ELEMENT);

            // Special case, during the process of a sub program.
            if (mInSubProgram)
            {
                if (elementId == 8) // seccion
                    mInSubProgram = false;

                return;
            }

            // Parse the element attributes
            switch (elementId)
            {
            // -----------------------------------------------
            case 6: // parrilla
                // nothing it was done in startElement.
                break;

            // -----------------------------------------------
            case 4: // Programa
                if (mProgram != null)
                {
                    mProgram.logAllFields();
                }
                break;

            // -----------------------------------------------
            case 3: // presentador
                setProgramString(2);
                break;

            // -----------------------------------------------
            case 0: // comentarioprograma
                setProgramString(0);
                break;

            // -----------------------------------------------
            case 9: // descripcion
                setProgramString(4);
                break;

            // -----------------------------------------------
            case 2: // foto
                setProgramString(1);
                break;

            // -----------------------------------------------
            case 5: // IdPrograma: it must be the end of the Id of the program.
            {
                String idProgramString = mStringBuffer.toString().trim();
                // Blank text leaves the id unset.
                if (idProgramString.length() > 0)
                    mProgram.setInt(1, idProgramString);
            }
            break;

            // -----------------------------------------------
            case 1: // fin
            {
                // -- Get the program end time --
                String timeStr = mStringBuffer.toString().trim();
                // Uses the same GMT day and the same delta as inicio.
                long timestamp = getTimestamp(mCalendarGmt, timeStr) + mTimeDeltaMs;

                // -- Update the local calendar --
                setCalendarTimestamp(mCalendarLocal, timestamp);

                // -- Set the local end program timestamp --
                mProgram.setEndTimestamp(timestamp);
            }
            break;

            // -----------------------------------------------
            case 7: // inicio
            {
                String timeStr = mStringBuffer.toString().trim();
                long timestamp = getTimestamp(mCalendarGmt, timeStr) + mTimeDeltaMs;
                setCalendarTimestamp(mCalendarLocal, timestamp);

                // The Vector holds this same object, so fields that close after inicio still reach
                // the stored program.
                int dayIdx = getLocalDayIdx(timestamp);
                if (dayIdx >= 0)
                {
                    // -- Program is within the valid day range --

                    // -- Set the local start time of this program --
                    setCalendarTimestamp(mCalendarLocal, timestamp);

                    // -- Update the displayed text of the start time --
                    String startTime = HOUR_MINUTE_FORMAT.format(mCalendarLocal.getTime());

                    // -- Set the local start time --
                    mProgram.setStartTimestamp(timestamp);

                    // -- Create the start time --
                    mProgram.setString(3, startTime);

                    // -- Set the day of week --
                    mProgram.setInt(0, mCalendarLocal.get(Calendar.DAY_OF_WEEK));

                    // -- Add the program to the appropriate day vector --
                    mPrograms[dayIdx].addElement(mProgram);
                }
            }
            break;
            }
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Text is buffered for the most recently started recognised element.
            switch (mElementId)
            {
            // -----------------------------------------------
            case 0: // comentarioprograma
            case 9: // descripcion
            case 2: // foto
            case 3: // presentador
            case 5: // IdPrograma: it must be the end of the Id of the program.
            case 1: // fin
            case 7: // inicio
                mStringBuffer.append(ch, start, length);
                break;
            }
        }


        /**
         * Blank or whitespace-only text keeps any earlier value.
         */
        private void setProgramString(int key)
        {
            String str = mStringBuffer.toString().trim();
            if (str.length() > 0)
                mProgram.setString(key, str);
        }


        public void fatalError(SAXParseException exception)
        {
            Assert.fail("Fatal Parser error: " + exception);
        }


        public void error(SAXParseException exception)
        {
            Assert.fail("Parser error: " + exception);
        }


        public void warning(SAXParseException exception)
        {
            Log.w(TAG, "Warning error: " + exception);
        }
    }
}
