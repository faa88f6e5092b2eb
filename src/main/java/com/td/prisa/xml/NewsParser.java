/*
 * Parses one news XML document into a list of Bundles, one per "NoticiaMusical" element. The
 * handler matches each start tag against ELEMENT, first by exact name and then through
 * findElementIdEndsWith, opens a fresh text buffer for matched tags, and at the end tag writes the
 * trimmed, CDATA-stripped text into the current news Bundle. A news Bundle joins the list as soon
 * as its marker starts, so fields are filled in place and the list keeps document order.
 */
package com.td.prisa.xml;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsParser extends GenericParser {
    // Fields
    private ArrayList<Bundle> mNewsBundleList;

    // Public methods
    public ArrayList<Bundle> getNewsBundleList() {
        return mNewsBundleList;
    }


    @Override
    public Parser.ParseResult parse() {
        // Request the news
        mNewsBundleList = new ArrayList<Bundle>();
        // The handler fills this same list, which getNewsBundleList returns.
        XmlHandler xmlHandler = new XmlHandler(mNewsBundleList);
        return startXmlParsing(xmlHandler);
    }


    // Nested classes
    private static class XmlHandler extends DefaultHandler {
        // Constant
        private final String TAG = "NewsParser";
        private final static String[] ELEMENT = new String[] {
                "FechaPubli",
                "Descripcion",
                "TextoHtml",
                "EnclosureURL",
                "MediaThumbURL",
                "Guid",
                "NoticiaMusical",
                "Titulo",
        };

        /**
         * Positions in ELEMENT; the array order and these constants must change together.
         */
        private final static int ELEMENT_ID_NEWS_DATE  = 0;
        private final static int ELEMENT_ID_DESCRIPTION= 1;
        private final static int ELEMENT_ID_LONG_DESC  = 2;
        private final static int ELEMENT_ID_NEWS_URI   = 3;
        private final static int ELEMENT_ID_IMAGE_URI  = 4;
        private final static int ELEMENT_ID_MORE_INFO  = 5;
        private final static int ELEMENT_ID_TAG_MARKER = 6;
        private final static int ELEMENT_ID_TITLE      = 7;

        private final int CDATA_START_STR_LEN = "<![CDATA[".length();
        private final int CDATA_END_STR_LEN = "]]>".length();
        /**
         * The pattern is exactly 19 characters long, which is why the date text is cut to 19
         * characters before parsing; SimpleDateFormat reads it in the default time zone.
         */
        private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // Fields
        private ArrayList<Bundle> mNewsBundleList;
        private int mElementId = -1;
        private Bundle mNewsBundle;
        private StringBuffer mStringBuffer;


        XmlHandler(ArrayList<Bundle> outNewsBundleList) {
            mNewsBundleList = outNewsBundleList;
        }


        // SAX parser callbacks
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            final String elementName = GenericParser.getElementName(localName, qName);
            // Exact names are tried first; only when that gives -1 is the suffix lookup used, so
            // an exact match always wins.
            mElementId = GenericParser.findElementId(elementName, ELEMENT);
            if(mElementId == -1) {
                mElementId = GenericParser.findElementIdEndsWith(elementName, ELEMENT);
            }

            // Prepare to store the value
            if(mElementId != -1) {
                // A tag that matches nothing leaves mElementId at -1, so text inside it is
                // ignored.
                mStringBuffer = new StringBuffer();
            }

            switch(mElementId) {
                case ELEMENT_ID_TAG_MARKER:
                    // The Bundle goes into the list before any of its fields are read; the
                    // following elements fill it in place.
                    mNewsBundle = new Bundle();
                    mNewsBundleList.add(mNewsBundle);
                    break;
            }
        }


        @Override
        public void endElement(String namespace, String localName, String qName) throws SAXException {
            // Elements seen before the first NoticiaMusical are ignored, since there is no Bundle
            // to fill yet.
            if (mNewsBundle != null) {
                switch (mElementId) {
                    case ELEMENT_ID_NEWS_DATE:
                        String str = mStringBuffer.toString().trim();
                        // Shorter text is skipped; longer text keeps only its first 19 characters,
                        // so any trailing zone or fraction is dropped. Text that does not fit the
                        // pattern is logged and leaves Timestamp unset.
                        if(str.length() >= 19) {
                            try {
                                Date date = DATE_TIME_FORMAT.parse(str.substring(0, 19));
                                // Stored as milliseconds since the epoch, as Date.getTime returns.
                                mNewsBundle.putLong("Timestamp", date.getTime());
                            }
                            catch (ParseException e) {
                                Log.w(TAG, "Bad news date format: " + e);
                            }
                        }
                        break;

                    case ELEMENT_ID_DESCRIPTION:
                        final String description = getTrimmedString();
                        mNewsBundle.putString("Description", description);
                        break;

                    case ELEMENT_ID_LONG_DESC:
                        final String longDescription = getTrimmedString();
                        mNewsBundle.putString("DesciptionLong", longDescription);
                        break;

                    case ELEMENT_ID_NEWS_URI:
                    case ELEMENT_ID_IMAGE_URI:
                        String urlStr = getTrimmedString();
                        // Blank addresses are skipped, so the key keeps any earlier value for this
                        // news item.
                        if(urlStr != null && !StringUtil.isEmpty(urlStr)) {
                            Uri uri = Uri.parse(getTrimmedString());
                            mNewsBundle.putParcelable("ImageUri", uri);
                        }
                        break;

                    case ELEMENT_ID_MORE_INFO:
                        Uri uri = Uri.parse(getTrimmedString());
                        mNewsBundle.putParcelable("NewsUri", uri);
                        break;

                    case ELEMENT_ID_TITLE:
                            final String title = getTrimmedString();
                            mNewsBundle.putString("Title", title);
                        break;
                }
            }
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mNewsBundle != null) {
                switch (mElementId) {
                    case ELEMENT_ID_NEWS_DATE:
                    case ELEMENT_ID_DESCRIPTION:
                    case ELEMENT_ID_LONG_DESC:
                    case ELEMENT_ID_NEWS_URI:
                    case ELEMENT_ID_IMAGE_URI:
                    case ELEMENT_ID_MORE_INFO:
                    case ELEMENT_ID_TITLE:
                        mStringBuffer.append(ch, start, length);
                        break;
                }
            }
        }


        /**
         * Strips the markers only when they are part of the collected text: "<![CDATA[ Hola ]]>"
         * loses its 9 leading and 3 trailing characters, and the inner " Hola " is trimmed again
         * to "Hola". Text without markers is only trimmed.
         */
        private String getTrimmedString() {
            String str = mStringBuffer.toString().trim();

            // Remove the <![CDATA[ ... ]]> markers
            if(str.startsWith("<![CDATA[")) {
                str = str.substring(CDATA_START_STR_LEN, str.length());
            }
            if(str.endsWith("]]>")) {
                str = str.substring(0, str.length()-CDATA_END_STR_LEN);
            }
            if(str.length() > 0) {
                str = str.trim();
            }
            return str;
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
    }
}
