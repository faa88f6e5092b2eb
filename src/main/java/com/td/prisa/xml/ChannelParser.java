/*
 * Parses a media-list XML feed into one Bundle per file element, read entirely from that element's
 * attributes; other elements and all text are ignored. parse creates a fresh list each run and the
 * handler appends to it in document order, so getMediaBundleList returns null before the first
 * parse.
 */
package com.td.prisa.xml;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelParser extends GenericParser{

    private ArrayList<Bundle> mMediaBundleList;

    public ArrayList<Bundle> getMediaBundleList(){
        return mMediaBundleList;
    }

    public Parser.ParseResult parse() {
        mMediaBundleList = new ArrayList<>();
        XmlHandler xmlHandler = new XmlHandler(mMediaBundleList);
        return startXmlParsing(xmlHandler);
    }

    private static class XmlHandler extends DefaultHandler {

        private final String TAG = this.getClass().getSimpleName();
        private ArrayList<Bundle> mMediaBundleList;
        private Bundle mMediaBundle;

        XmlHandler(ArrayList<Bundle> outMediaBundleList){
            mMediaBundleList = outMediaBundleList;
        }

        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            String elementName = getElementName(localName, qName);

            // Names compare case-insensitively; the bundle is added first and filled after, the
            // same object either way. Missing attributes leave Artist, Title or ImageUri null.
            if (elementName.equalsIgnoreCase("file")) {
                mMediaBundle = new Bundle();
                mMediaBundleList.add(mMediaBundle);
                mMediaBundle.putString("Artist", attributes.getValue("track_artist_name"));
                mMediaBundle.putString("Title", attributes.getValue("cue_title"));
                Uri imageUri = parseUri(attributes.getValue("cover_url"));
                mMediaBundle.putParcelable("ImageUri", imageUri);

                String youtubeUriStr = attributes.getValue("media_youtube_url");

                // MediaUri prefers media_youtube_url when present and non-empty, else media_url2,
                // null if that is absent too; an empty media_youtube_url with media_url2 set gives
                // the media_url2 URI.
                if (youtubeUriStr != null && !StringUtil.isEmpty(youtubeUriStr)) {
                    mMediaBundle.putParcelable("MediaUri", Uri.parse(youtubeUriStr));
                } else {
                    String mediaUriStr = attributes.getValue("media_url2");
                    mMediaBundle.putParcelable("MediaUri", parseUri(mediaUriStr));
                }
            }
        }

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
