/*
 * Parses a hit-list XML feed into one Bundle per file element, filled from its attributes plus a
 * running rank. parse creates a fresh list and handler on each run, so ranks restart at 1 and
 * getMediaBundleList returns null before the first parse.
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

public class HitListParser extends GenericParser{

    private ArrayList<Bundle> mMediaBundleList;

    public ArrayList<Bundle> getMediaBundleList(){
        return mMediaBundleList;
    }

    public Parser.ParseResult parse(){
        mMediaBundleList = new ArrayList<>();
        XmlHandler xmlHandler = new XmlHandler(mMediaBundleList);
        return startXmlParsing(xmlHandler);
    }

    private static class XmlHandler extends DefaultHandler {

        private final String TAG = this.getClass().getSimpleName();
        private ArrayList<Bundle> mMediaBundleList;
        private Bundle mMediaBundle;
        /**
         * Count of file elements seen so far; pre-incremented, so the first entry gets
         * HitListCurrentPosition 1, the second 2, in document order.
         */
        private int mPosition = 0;

        XmlHandler(ArrayList<Bundle> outMediaBundleList){
            mMediaBundleList = outMediaBundleList;
        }

        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            String elementName = getElementName(localName, qName);

            if (elementName.equalsIgnoreCase("file")) {
                mMediaBundle = new Bundle();
                mMediaBundleList.add(mMediaBundle);
                mMediaBundle.putInt("HitListCurrentPosition", ++mPosition);
                mMediaBundle.putString("Artist", attributes.getValue("track_artist_name"));
                mMediaBundle.putString("Title", attributes.getValue("cue_title"));

                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric last_position, so that bundle simply lacks the key; "7" stores 7.
                try {
                    int position = Integer.parseInt(attributes.getValue("last_position"));
                    mMediaBundle.putInt("HitListLastPosition", position);
                }catch(NumberFormatException e){
                    Log.w("TopSongParser", "INT_HIT_LIST_LAST_POSITION e: " + e);
                }

                // A missing cover_url stores a null ImageUri.
                Uri imageUri = parseUri(attributes.getValue("cover_url"));
                mMediaBundle.putParcelable("ImageUri", imageUri);
            }
        }

        /**
         * Errors go to Assert.fail and warnings are only logged.
         */
        @Override
        public void error(SAXParseException e) {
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
