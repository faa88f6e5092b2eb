/*
 * Parses a channel-list XML feed into three lists of Channel objects, chosen by the section that
 * encloses each channel. parse makes fresh lists on every run and gives them to a SAX handler that
 * fills them in place, so the getters return null before the first parse. The handler keeps the
 * current section type and current Channel between callbacks: a channel start creates and files
 * the Channel, text of its child elements is buffered, and each child's end stores the trimmed
 * text into a numbered Channel field.
 */
package com.td.prisa.xml;

import com.td.prisa.data.Channel;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelListParser extends GenericParser{

    private ArrayList<Channel> mAudioChannelList;
    private ArrayList<Channel> mVideoChannelList;
    private ArrayList<Channel> mYoutubeChannelList;

    public ArrayList<Channel> getAudioChannels() {
        return mAudioChannelList;
    }

    public ArrayList<Channel> getVideoChannels() {
        return mVideoChannelList;
    }

    public ArrayList<Channel> getYoutubeChannels() {
        return mYoutubeChannelList;
    }

    public Parser.ParseResult parse() {
        mAudioChannelList = new ArrayList<>();
        mVideoChannelList = new ArrayList<>();
        mYoutubeChannelList = new ArrayList<>();
        XmlHandler xmlHandler = new XmlHandler(mAudioChannelList, mVideoChannelList, mYoutubeChannelList);
        return startXmlParsing(xmlHandler);
    }

    private static class XmlHandler extends DefaultHandler {

        private final String TAG = this.getClass().getSimpleName();
        private ArrayList<Channel> mAudioChannelList;
        private ArrayList<Channel> mVideoChannelList;
        private ArrayList<Channel> mYoutubeChannelList;
        private Channel mChannel;
        /**
         * Index in ELEMENT of the most recently started element, or -1 for an unlisted one;
         * characters uses it to decide whether text is kept.
         */
        private int mElementId = -1;
        /**
         * AUDIO, VIDEO_MIENTRAS or YOUTUBE while inside the audio, videoPropio or video section,
         * and NONE outside them.
         */
        private int mMediaType = NONE;
        private StringBuffer mStringBuffer;
        /**
         * Names match their index case-insensitively, and the switches below use these indexes as
         * literals, so reordering the array changes which case handles which element.
         */
        private static final String ELEMENT[] = new String[9];
        private static final int AUDIO = 0;
        private static final int VIDEO_MIENTRAS = 1;
        private static final int YOUTUBE = 2;
        private static final int NONE = 3;
        static {
            ELEMENT[0] = "audio";
            ELEMENT[1] = "channel";
            ELEMENT[2] = "description";
            ELEMENT[3] = "iphoneicon";
            ELEMENT[4] = "title";
            ELEMENT[5] = "videoPropio";
            ELEMENT[6] = "video";
            ELEMENT[7] = "url";
            ELEMENT[8] = "platform";
        }

        XmlHandler(ArrayList<Channel> audioChannelList, ArrayList<Channel> videoChannelList,
                   ArrayList<Channel> youtubeChannelList){
            mAudioChannelList = audioChannelList;
            mVideoChannelList = videoChannelList;
            mYoutubeChannelList = youtubeChannelList;
        }

        @Override
        public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
            String elementName = getElementName(localName, qName);
            // Adiivina! Que identificador numerico coresponde a este nombre.
            mElementId = findElementId(elementName, ELEMENT);

            // A fresh buffer for each listed element, so one field's text never carries into the
            // next.
            if (mElementId != -1){
                mStringBuffer = new StringBuffer();
            }

            switch (mElementId){
                case 1: // "channel"
                    mChannel = new Channel();
                    // platform
                    mChannel.setInt(0, attributes.getValue(ELEMENT[8]));

                    // A channel outside any section is still created and filled but added to no
                    // list.
                    switch (mMediaType) {
                        case AUDIO:
                            mAudioChannelList.add(mChannel);
                            break;
                        case VIDEO_MIENTRAS:
                            mVideoChannelList.add(mChannel);
                            break;
                        case YOUTUBE:
                            mYoutubeChannelList.add(mChannel);
                            break;
                    }
                    break;
                case 0:
                    // "audio"
                    mMediaType = AUDIO;
                    break;
                case 5:
                    // "videoPropio"
                    mMediaType = VIDEO_MIENTRAS;
                    break;
                case 6:
                    // "video"
                    mMediaType = YOUTUBE;
                    break;
            }
        }

        /**
         * Stores the trimmed buffer in the given Channel field; whitespace-only text leaves the
         * field untouched.
         */
        private void setChannelStringField(int elementId){
            String valueStr = mStringBuffer.toString().trim();
            if (valueStr.length() > 0){
                mChannel.setString(elementId, valueStr);
            }
        }

        @Override
        public void endElement(String namespace, String localName, String qName) throws SAXException {
            String elementName = getElementName(localName, qName);
            // Adiivina! Que identificador numerico coresponde a este nombre.
            int elementId = findElementId(elementName, ELEMENT);

            // Closing a section clears the current Channel, so characters stops buffering until
            // the next channel starts.
            switch (elementId){
                case 0:
                    // "audio"
                case 5:
                    // "videoPropio"
                case 6:
                    // "video"
                    mMediaType = NONE;
                    mChannel = null;
                    break;
                case 1:
                    // "Channel"
                    if (mChannel != null){
                        mChannel.logAllFields();
                    }
                    break;
                // Text elements map to Channel string fields as description 0, iphoneicon 1, title
                // 2, url 3.
                case 2:
                    // "description"
                    setChannelStringField(0);
                    break;
                case 4:
                    // "title"
                    setChannelStringField(2);
                    break;
                case 3:
                    // "iphoneicon"
                    setChannelStringField(1);
                    break;
                case 7:
                    // "url"
                    setChannelStringField(3);
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only text of description, iphoneicon, title and url inside a channel is kept; SAX
            // may split one element's text over several calls, hence appending.
            if (mChannel != null){
                switch (mElementId) {
                    case 2:
                        // "description"
                    case 4:
                        // "title"
                    case 3:
                        // image url (iphone)
                    case 7:
                        // Media url
                        mStringBuffer.append(ch, start, length);
                        break;
                }
            }
        }

        /**
         * Errors go to Assert.fail, while warnings are only logged and do not stop parsing.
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
