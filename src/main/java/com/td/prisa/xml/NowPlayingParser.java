/*
 * Reads one now-playing XML document into a Bundle for the current song plus a list of album
 * Bundles. The handler looks at each "attribute" element's name: fixed names map to song fields,
 * and names starting with "custom_artist_disco_" carry an album number and a suffix that selects
 * an album field. The text of a wanted attribute is gathered in a buffer and stored at the next
 * end tag. Both result objects are created in parse and filled in place, so the getters return
 * what the last parse built.
 */
package com.td.prisa.xml;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NowPlayingParser extends GenericParser {
    // Fields
    private Bundle mCurrentSongMediaBundle;
    private ArrayList<Bundle> mAlbumBundleList;


    // Public methods
    public ArrayList<Bundle> getAlbumBundleList() {
        return mAlbumBundleList;
    }


    public Bundle getPlayingSongMediaBundle() {
        return mCurrentSongMediaBundle;
    }


    @Override
    public Parser.ParseResult parse() {
        // Request the song info
        mCurrentSongMediaBundle = new Bundle();
        mAlbumBundleList = new ArrayList<Bundle>();
        // The handler writes into these two objects directly and creates no result objects of its
        // own.
        XmlHandler xmlHandler = new XmlHandler(mCurrentSongMediaBundle, mAlbumBundleList);
        return startXmlParsing(xmlHandler);
    }


    // Nested classes
    private static class XmlHandler extends DefaultHandler {
        // Constant
        private final static String[] ATTRIBUTE = new String[] {
                "track_album_name",
                "track_artist_name",
                "custom_artist_bio_text",
                "track_cover_url",
                "cue_title",
                "track_id",
        };

        /**
         * Values 0 to 5 are positions in ATTRIBUTE, returned by findAttributeId; the album values
         * are set from name suffixes instead and lie past the end of the array, so they never
         * equal a findAttributeId result.
         */
        private final static int ATTRIBUTE_VALUE_ID_ALBUM       = 0;
        private final static int ATTRIBUTE_VALUE_ID_ARTIST      = 1;
        private final static int ATTRIBUTE_VALUE_ID_BIOGRAPHY   = 2;
        private final static int ATTRIBUTE_VALUE_ID_SONG_IMAGE  = 3;
        private final static int ATTRIBUTE_VALUE_ID_TITLE       = 4;
        private final static int ATTRIBUTE_VALUE_ID_ID          = 5;
        private final static int ATTRIBUTE_VALUE_ID_ALBUM_IMAGE = 7;
        private final static int ATTRIBUTE_VALUE_ID_ALBUM_TITLE = 8;
        private final static int ATTRIBUTE_VALUE_ID_ALBUM_YEAR  = 9;

        /**
         * 20, the length of the album prefix; the album number starts at this index.
         */
        private final static int ATTRIBUTE_VALUE_ALBUM_PREFIX_LENGTH = "custom_artist_disco_".length();



        // Fields
        private final String TAG = getClass().getSimpleName();
        private int mAttributeId = -1;
        /**
         * Number of the album being filled; -1 before the first album attribute, so the first one
         * always starts a new album.
         */
        private int mAlbumId = -1;
        private Bundle mSongMediaBundle;
        private Bundle mAlbumBundle;
        private ArrayList<Bundle> mAlbumBundleList;
        private StringBuffer mStringBuffer;


        XmlHandler(Bundle outSongMediaBundle, ArrayList<Bundle> outAlbumBundleList) {
            mSongMediaBundle = outSongMediaBundle;
            mAlbumBundleList = outAlbumBundleList;
        }


        // SAX parser callbacks
        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            final String elementName = GenericParser.getElementName(localName, qName);

            // A new attribute ?
            if (elementName.equalsIgnoreCase("attribute")) {
                final String attributeValue = attributes.getValue("name");
                // Fixed names are tried first; only a name matching none of them is checked for
                // the album prefix.
                mAttributeId = findAttributeId(attributeValue);

                // Album data ?
                if(mAttributeId == -1 && attributeValue.startsWith("custom_artist_disco_")) {
                    // The number runs from the prefix to the next underscore: for
                    // "custom_artist_disco_12_album_title" the underscore is found at index 22,
                    // giving "12". A name with no underscore after the number, or a non-numeric
                    // number, makes substring or parseInt throw out of this callback.
                    final int albumIdEndIdx = attributeValue.indexOf('_', ATTRIBUTE_VALUE_ALBUM_PREFIX_LENGTH);
                    final String albumIdStr = attributeValue.substring(ATTRIBUTE_VALUE_ALBUM_PREFIX_LENGTH, albumIdEndIdx);
                    int albumId = Integer.parseInt(albumIdStr);

                    // Create a new album when the album id changes
                    if(mAlbumId != albumId) {
                        mAlbumId = albumId;
                        mAlbumBundle = new Bundle();
                        mAlbumBundleList.add(mAlbumBundle);
                    }

                    // A prefixed name with none of these suffixes still counts toward album
                    // creation but leaves mAttributeId at -1, so its text is ignored.
                    if(attributeValue.endsWith("_album_title")) {
                        mAttributeId = ATTRIBUTE_VALUE_ID_ALBUM_TITLE;
                    }
                    else if(attributeValue.endsWith("_covers_1_url")) {
                        mAttributeId = ATTRIBUTE_VALUE_ID_ALBUM_IMAGE;
                    }
                    else if(attributeValue.endsWith("_pubdate")) {
                        mAttributeId = ATTRIBUTE_VALUE_ID_ALBUM_YEAR;
                    }
                }

                // We need to read the value content
                if(mAttributeId != -1) {
                    // A fresh buffer per wanted attribute keeps one value's text out of the next.
                    mStringBuffer = new StringBuffer();
                }
            }
        }


        @Override
        public void endElement(String namespace, String localName, String qName) throws SAXException {
            switch (mAttributeId) {

                case ATTRIBUTE_VALUE_ID_ALBUM:
                    mSongMediaBundle.putString("Album", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_ARTIST:
                    mSongMediaBundle.putString("Artist", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_BIOGRAPHY:
                    mSongMediaBundle.putString("Biography", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_SONG_IMAGE:
                    Uri imageUri = Uri.parse(getTrimmedString());
                    mSongMediaBundle.putParcelable("ImageUri", imageUri);
                    break;

                case ATTRIBUTE_VALUE_ID_TITLE:
                    mSongMediaBundle.putString("Title", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_ID:
                    mSongMediaBundle.putString("Id", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_ALBUM_IMAGE:
                    imageUri = Uri.parse(getTrimmedString());
                    mAlbumBundle.putParcelable("ImageUri", imageUri);
                    break;

                case ATTRIBUTE_VALUE_ID_ALBUM_TITLE:
                    mAlbumBundle.putString("Title", getTrimmedString());
                    break;

                case ATTRIBUTE_VALUE_ID_ALBUM_YEAR:
                    // A blank or non-numeric year fails parseInt; the failure is logged and the
                    // album gets no Year key.
                    String valueStr = getTrimmedString();

                    try {
                        mAlbumBundle.putInt("Year", Integer.parseInt(valueStr));
                    }
                    catch(NumberFormatException e) {
                        Log.i(TAG, "ATTRIBUTE_VALUE_ID_ALBUM_YEAR exception: " + e);
                    }
            }

            // Each value is stored once: text and end tags that follow are not the attribute's.
            mAttributeId = -1;
        }


        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Outside a wanted attribute mAttributeId is -1, so only text inside one reaches the
            // buffer.
            switch (mAttributeId) {
                case ATTRIBUTE_VALUE_ID_ALBUM:
                case ATTRIBUTE_VALUE_ID_ARTIST:
                case ATTRIBUTE_VALUE_ID_BIOGRAPHY:
                case ATTRIBUTE_VALUE_ID_SONG_IMAGE:
                case ATTRIBUTE_VALUE_ID_TITLE:
                case ATTRIBUTE_VALUE_ID_ID:
                case ATTRIBUTE_VALUE_ID_ALBUM_IMAGE:
                case ATTRIBUTE_VALUE_ID_ALBUM_TITLE:
                case ATTRIBUTE_VALUE_ID_ALBUM_YEAR:
                    mStringBuffer.append(ch, start, length);
                    break;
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


        // Private methods
        private String getTrimmedString() {
            // Trims only; no CDATA markers are removed here.
            return mStringBuffer.toString().trim();
        }
    }
}
