/*
 * Fetches up to a set number of live events, one XML request each, and collects each valid event
 * as a Bundle. parse formats the URI pattern with the numbers 1 to the count, points the base
 * parser at each URL and runs a fresh SAX handler. Each handler fills one Bundle from the named
 * "attribute" elements and appends it to the shared list at the end of its document, but only when
 * it has a non-zero start time. setUriFormat must be called before parse, and getMediaBundleList
 * returns the list built by the last parse.
 */
package com.td.prisa.xml;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.MimeType;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class LiveEventsParser extends GenericParser {
    // Fields
    private int mLiveEventCount = 4;
    private ArrayList<Bundle> mLiveEventList;
    /**
     * Passed to String.format with the event number as a string, so it needs a placeholder that
     * accepts a string; for example "event_%s" becomes "event_3" on the third request.
     */
    private String mUriFormat;


    // Public methods
    public ArrayList<Bundle> getMediaBundleList() {
        return mLiveEventList;
    }


    @Override
    public Parser.ParseResult parse() {
        // A new list on each call, so events from an earlier parse are not mixed in.
        mLiveEventList = new ArrayList<Bundle>();
        String url;
        Parser.ParseResult parseRes;

        // Request the events, one by one
        for(int n=1 ; n<=mLiveEventCount ; ++n) {
            url = String.format(mUriFormat, Integer.toString(n));
            setUrl(url);

            // Each request gets its own handler and Bundle, so one document yields at most one
            // event; all handlers append to the same list.
            XmlHandler xmlHandler = new XmlHandler(mLiveEventList);
            parseRes = startXmlParsing(xmlHandler);

            // A non-null result ends the loop early and is returned as is; events from earlier
            // requests stay in the list, and higher numbers are not requested.
            if (parseRes != null) {
                return parseRes;
            }
        }

        return null;
    }


    /**
     * No bounds check: zero or a negative count makes parse request nothing and return null with
     * an empty list.
     */
    public void setLiveEventCount(int count) {
        mLiveEventCount = count;
    }


    public void setUriFormat(String uriFormat) {
        Assert.assertNotNull(uriFormat);
        mUriFormat = uriFormat;
    }


    // Nested classes
    private static class XmlHandler extends DefaultHandler {
        // Constant
        private final static String[] ATTRIBUTE = new String[] {
                "custom_event_description",
                "custom_event_end",
                "custom_event_urlimage",
                "custom_event_type",
                "custom_event_url2",
                "custom_event_start",
                "custom_event_title",
        };

        /**
         * These values are positions in ATTRIBUTE, which findAttributeId returns, so the array
         * order and these constants must change together.
         */
        private final static int ATTRIBUTE_VALUE_ID_DESCR       = 0;
        private final static int ATTRIBUTE_VALUE_ID_END         = 1;
        private final static int ATTRIBUTE_VALUE_ID_THUMB_URL   = 2;
        private final static int ATTRIBUTE_VALUE_ID_TYPE        = 3;
        private final static int ATTRIBUTE_VALUE_ID_REPLAY_URL  = 4;
        private final static int ATTRIBUTE_VALUE_ID_START       = 5;
        private final static int ATTRIBUTE_VALUE_ID_TITLE       = 6;


        // Fields
        private final String TAG = getClass().getSimpleName();
        private Bundle mMediaBundle;
        private ArrayList<Bundle> mLiveEventList;
        /**
         * -1 means no wanted attribute is open; characters and endElement act only on the other
         * values.
         */
        private int mAttributeId = -1;
        /**
         * Created anew for each "attribute" element, so a value holds only the text seen since its
         * start tag.
         */
        private StringBuffer mStringBuffer;


        // Constructor
        XmlHandler(ArrayList<Bundle> outLiveEventList) {
            mLiveEventList = outLiveEventList;
            mMediaBundle = new Bundle();
        }


        // SAX parser callbacks
        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            final String elementName = GenericParser.getElementName(localName, qName);

            // A new attribute ?
            if (elementName.equalsIgnoreCase("attribute")) {
                mStringBuffer = new StringBuffer();
                // Each attribute element needs a name attribute: without one getValue returns null
                // and the equalsIgnoreCase call in findAttributeId throws.
                final String attributeValue = attributes.getValue("name");
                mAttributeId = findAttributeId(attributeValue);
            }
        }


        @Override
        public void endElement(String namespace, String localName, String qName) throws SAXException {
            // Runs on any end tag while a wanted attribute is open, so the first end tag after its
            // start stores the value.
            switch (mAttributeId) {

                case ATTRIBUTE_VALUE_ID_DESCR:        putLiveEventString("Description"); break;
                case ATTRIBUTE_VALUE_ID_THUMB_URL:    putLiveEventUri("ImageUri"); break;
                case ATTRIBUTE_VALUE_ID_REPLAY_URL:   putLiveEventUri("MediaUri"); break;
                case ATTRIBUTE_VALUE_ID_TITLE:        putLiveEventString("Title"); break;

                case ATTRIBUTE_VALUE_ID_START:
                    putLiveEventLong("StartTimestamp");

                    // Convert seconds to ms; a start left unset (blank or not a number) stays unset
                    long timestamp = mMediaBundle.getLong("StartTimestamp", -1);
                    // Values arrive in seconds: a text of 1500 is first stored as 1500 and then
                    // replaced by 1500000.
                    if (timestamp != -1)
                        mMediaBundle.putLong("StartTimestamp", timestamp*1000);
                    break;

                case ATTRIBUTE_VALUE_ID_END:
                    putLiveEventLong("EndTimestamp");

                    // Convert seconds to ms; an end left unset stays unset
                    timestamp = mMediaBundle.getLong("EndTimestamp", -1);
                    if (timestamp != -1)
                        mMediaBundle.putLong("EndTimestamp", timestamp*1000);
                    break;

                case ATTRIBUTE_VALUE_ID_TYPE:
                    // Lowercasing makes the match case-insensitive, so "Video" or "AUDIO" match;
                    // "video" is tested first, so a text holding both words is stored as video,
                    // and a text with neither sets no MIME key.
                    final String valueStr = mStringBuffer.toString().trim().toLowerCase();
                    if(valueStr.length() > 0) {
                        if (valueStr.contains("video")) {
                            mMediaBundle.putString("MIME", MimeType.VIDEO.toString());
                        }
                        else if (valueStr.contains("audio")) {
                            mMediaBundle.putString("MIME", MimeType.AUDIO.toString());
                        }
                    }
                    break;
            }

            // Each value is stored once: the end tags that follow, the document's too, leave it be.
            mAttributeId = -1;
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            switch (mAttributeId) {
                case ATTRIBUTE_VALUE_ID_DESCR:
                case ATTRIBUTE_VALUE_ID_END:
                case ATTRIBUTE_VALUE_ID_THUMB_URL:
                case ATTRIBUTE_VALUE_ID_TYPE:
                case ATTRIBUTE_VALUE_ID_REPLAY_URL:
                case ATTRIBUTE_VALUE_ID_START:
                case ATTRIBUTE_VALUE_ID_TITLE:
                    mStringBuffer.append(ch, start, length);
                    break;
            }
        }


        @Override
        public void endDocument() {
            // Runs once per document, after its last end tag, so the event is added whole or not
            // at all.
            if(isCurrentEventValid()) {
                mLiveEventList.add(mMediaBundle);
            }
        }


        // Methods from parser error handler (used for error logging)
        @Override
        public void error(SAXParseException e) {
            // Errors and fatal errors go to Assert.fail, while warnings below are only logged.
            Assert.fail("Parser error: " + e);
        }


        @Override
        public void fatalError(SAXParseException e) {
            Assert.fail("Fatal Parser error: " + e);
        }


        @Override
        public void warning(SAXParseException e) {
            Log.e(TAG, "Warning error: " + e);
        }


        // Protected methods
        protected int findAttributeId(String attributeValue) {
            for(int n=0 ; n<ATTRIBUTE.length ; ++n) {
                if (attributeValue.equalsIgnoreCase(ATTRIBUTE[n])) {
                    return n;
                }
            }

            // Not found
            return -1;
        }


        /**
         * True only when StartTimestamp is present and not 0; a start of 0 seconds is still 0
         * after conversion, so such an event is dropped, as is one with no start.
         */
        public boolean isCurrentEventValid() {
            final long startTimestamp = mMediaBundle.getLong("StartTimestamp", 0);

            if(startTimestamp != 0) {
                return true;
            }
            else {
                return false;
            }
        }


        // Private methods
        private void putLiveEventString(String bundleKey) {
            // Blank values are skipped, so a key is present only when the document gave it text.
            final String valueStr = mStringBuffer.toString().trim();
            if(valueStr.length() > 0) {
                mMediaBundle.putString(bundleKey, valueStr);
            }
        }


        private void putLiveEventLong(String bundleKey) {
            final String valueStr = mStringBuffer.toString().trim();
            if(valueStr.length() > 0) {
                try {
                    final long valueLong = Long.parseLong(valueStr);
                    mMediaBundle.putLong(bundleKey, valueLong);
                }
                catch(NumberFormatException e) {
                    Assert.fail(e);
                }
            }
        }


        private void putLiveEventUri(String bundleKey) {
            final String valueStr = mStringBuffer.toString().trim();
            if(valueStr.length() > 0) {
                // Uri.parse does not check the text, so any non-blank value is stored as a Uri.
                final Uri uri = Uri.parse(valueStr);
                mMediaBundle.putParcelable(bundleKey, uri);
            }
        }
    }
}
