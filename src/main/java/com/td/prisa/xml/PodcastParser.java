/*
 * Parses a podcast RSS feed with SAX into a list of Bundles, one per Item element. parse() creates
 * a new list and hands it to a handler, which fills it while startXmlParsing runs;
 * getMediaBundleList returns that list afterwards. In the handler, startElement picks the
 * element's index in ELEMENT, opens a bundle on Item, and reads the enclosure URL and the audio or
 * video kind. characters gathers text, and endElement writes the summary, image URI and title into
 * the newest bundle.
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

/**
 * <p>
 * Parser for the podcast RSS feed.
 * </p>
 */
public class PodcastParser extends GenericParser
{
    /**
     * Null until parse is first called; each call replaces it with a new list.
     */
    private ArrayList<Bundle> mBundleList;


    public ArrayList<Bundle> getMediaBundleList()
    {
        return mBundleList;
    }


    public Parser.ParseResult parse()
    {
        // A new list on each call, so a list returned earlier is not appended to again.
        mBundleList = new ArrayList<Bundle>();
        XmlHandler xmlHandler = new XmlHandler(mBundleList);
        return startXmlParsing(xmlHandler);
    }


    private static class XmlHandler extends DefaultHandler
    {
        private final String TAG = this.getClass().getSimpleName();


        /**
         * Index into ELEMENT of the last started element, or -1 if it matched none. Only
         * startElement sets it, so endElement and characters act on the last element that was
         * opened.
         */
        private int mElementId;

        /**
         * Each index here is the number tested by the case labels in startElement, endElement and
         * characters, so the order must stay in step with them.
         */
        private final static String[] ELEMENT = new String[5];

        static
        {
            ELEMENT[0] = "Item";
            ELEMENT[1] = "itunes:summary";
            ELEMENT[2] = "itunes:image";
            ELEMENT[3] = "enclosure";
            ELEMENT[4] = "title";
        }

        private ArrayList<Bundle> mBundleList;

        /**
         * Stays null until the first Item, so a title, summary or image at channel level is
         * ignored.
         */
        private Bundle mBundle;

        private StringBuffer mStringBuffer;


        XmlHandler(ArrayList<Bundle> outBundleList)
        {
            mElementId = -1;
            mBundleList = outBundleList;
        }


        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Get the element name
            String localElementName = getElementName(localName, qName);

            // Is it an interesting element?
            mElementId = findElementId(localElementName, ELEMENT);

            // Special case, for namespace that we don't know
            // Sometimes, the prefix may change
            if (mElementId == -1)
            {
                mElementId = findElementIdEndsWith(localElementName, ELEMENT);
            }

            // Start to buffer the text of interesting elements
            if (mElementId != -1)
            {
                // A new buffer for each matched element, so text from the previous element is not
                // carried over.
                mStringBuffer = new StringBuffer();
            }

            // Parse the element attributes
            switch (mElementId)
            {
                case 0: // Item
                    mBundle = new Bundle();
                    // Added to the list at once, so later fields go into a bundle that is already
                    // in the output.
                    mBundleList.add(mBundle);
                    break;

                case 2: // itunes:image
                    // The usual form gives the address in its href attribute and has no text.
                    if (atts.getValue("href") != null)
                        mStringBuffer.append(atts.getValue("href"));
                    break;

                case 3: // enclosure
                    {
                        Uri uri = Uri.parse(atts.getValue("url"));
                        mBundle.putParcelable("MediaUri", uri);

                        String shortType = MimeType.AUDIO.toString();
                        String type = atts.getValue("type").toLowerCase();
                        // The type is lowercased first, so "Audio/MPEG" counts as audio. Any type
                        // not starting with "audio", such as "video/mp4", is stored as video.
                        if (!type.startsWith("audio"))
                        {
                            shortType = MimeType.VIDEO.toString();
                        }

                        mBundle.putString("MIME", shortType);
                    }
                    break;
            }
        }


        public void fatalError(SAXParseException exception)
        {
            // Parse errors go through Assert.fail, while warnings are only logged.
            Assert.fail("Fatal Parser error: " + exception);
        }


        public void error(SAXParseException exception)
        {
            Assert.fail("Parser error: " + exception);
        }


        public void warning(SAXParseException exception)
        {
            Log.e(TAG, "Warning error: " + exception);
        }


        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // An element seen before the first Item has no bundle to write into.
            if (mBundle == null)
                return;

            switch (mElementId)
            {
                case 1: // itunes:summary
                    mBundle.putString("Description", getTrimmedString());
                    break;

                case 2: // itunes:image
                    {
                        // The text is the href value plus any element text, trimmed.
                        Uri imageUri = Uri.parse(getTrimmedString());
                        mBundle.putParcelable("ImageUri", imageUri);
                    }
                    break;

                case 4: // title
                    mBundle.putString("Title", getTrimmedString());
                    break;
            }
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (mBundle == null)
                return;

            switch (mElementId)
            {
                case 1: // itunes:summary
                case 2: // itunes:image
                case 4: // title
                    // SAX may deliver one element's text in several chunks, so each chunk is
                    // appended.
                    mStringBuffer.append(ch, start, length);
                    break;
            }
        }


        private String getTrimmedString()
        {
            // Trimming drops the whitespace and line breaks that surround text in the feed.
            return mStringBuffer.toString().trim();
        }
    }
}
