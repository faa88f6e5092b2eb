/*
 * Resolves a station callsign into its stream endpoints by fetching provisioning XML over HTTP and
 * reading it with an XmlPullParser on an AsyncTask. setCallsign must be called before parseAsync.
 * parseAsync cancels any earlier task, builds the request from the current base URI plus version
 * and callsign parameters, and starts a fresh task. In the background, one descending reader per
 * element walks live_stream_config, mountpoints and mountpoint, collecting status, server URIs,
 * container, codec and rates into a Bundle. On the main thread the Bundle and the parse result are
 * stored and reported through notifyParsePostExecute, after which getStationBundle returns the
 * Bundle or null.
 */
package com.brivalor.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;

import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieve the station stream URI via HTTP request (Provisioning).
 */
public class ProvisioningParser extends Parser {

    /**
     * Base request endpoint, installed by the constructor through setUri. getUriWithArgs appends
     * its query parameters to whichever URI is current at that moment.
     */
    public static final Uri DEFAULT_SERVER_URI = Uri.parse("http://playerservices.streamtheworld" +
            ".com/api/livestream");

    /**
     * Passed to every require call. A null namespace makes XmlPullParser.require skip the
     * namespace comparison, which fits namespace processing being switched off.
     */
    private static final String sXmlNamespace = null;

    /**
     * Set on the caller's thread and read on the background thread by doInBackground and
     * readServer. It becomes the Callsign entry and the path segment of every server URI.
     */
    private String mCallsign;
    /**
     * Holds only the latest task; cancel and parseAsync act on this reference, and earlier tasks
     * are not tracked.
     */
    private ParserAsyncTask mParserAsyncTask;
    /**
     * Written only in onPostExecute. It is null before the first finished parse and after a parse
     * that produced no mountpoint bundle.
     */
    private Bundle mStationBundle;

    public ProvisioningParser() {
        setUri(DEFAULT_SERVER_URI);
    }

    /**
     * Asserts that a callsign is set, then appends version and callsign after any query parameters
     * already on the current URI. Example: a base with no query and callsign "ABC" yields the
     * query version=1.5&callsign=ABC.
     */
    public Uri getUriWithArgs() {
        Assert.assertNotNull(mCallsign);

        final Uri.Builder uriBuilder = getUri().buildUpon();
        uriBuilder.appendQueryParameter("version", "1.5");
        uriBuilder.appendQueryParameter("callsign", mCallsign);
        return uriBuilder.build();
    }

    @Override
    public void cancel() {
        // cancel(true) may interrupt the background thread. The readers also check isCancelled
        // before mountpoint, status and servers elements. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so neither mStationBundle nor the parse notification is
        // updated.
        if (mParserAsyncTask != null)
            mParserAsyncTask.cancel(true);
    }

    public void parseAsync() {
        // Cancelling first means only the newest task from this parser can deliver a result.
        cancel();
        mParserAsyncTask = new ParserAsyncTask();
        // The URI string is built now and passed as the task's only argument, so a later setUri
        // does not change this request.
        mParserAsyncTask.execute(getUriWithArgs().toString());
    }

    /**
     * Gets station information
     */
    public Bundle getStationBundle() {
        return mStationBundle;
    }

    /**
     * Set live stream callsign
     */
    public void setCallsign(String callsign) {
        mCallsign = callsign;
    }

    private class ParserAsyncTask extends AsyncTask<String, Void, Bundle> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so
         * the final value is visible to the main thread.
         */
        private ParseResult mParseResult;

        /**
         * Do the parsing in background thread
         */
        @Override
        protected Bundle doInBackground(String... urls) {
            // Only the first argument is used; parseAsync always passes exactly one.
            Log.i(TAG, "Parsing URI: " + urls[0]);
            // The UNKNOWN_ERROR default covers a response that reads without exceptions but yields
            // no bundle.
            mParseResult = ParseResult.UNKNOWN_ERROR;

            Bundle stationBundle = null;
            InputStream inputStream = null;

            try {
                final URL url = new URL(urls[0]);
                // openStream performs the HTTP request. The stream is closed in the finally block
                // whether parsing succeeds or throws.
                inputStream = url.openStream();

                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are matched as they are written,
                // prefixes included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the pull parser detect the character set from the document
                // itself.
                parser.setInput(inputStream, null);
                // Moves past the prolog to the root start tag, which readLiveStreamConfig then
                // requires to be live_stream_config.
                parser.nextTag();

                // Decode XML
                stationBundle = readLiveStreamConfig(parser);
                // No mountpoint read (none in the response, or cancelled): the result stays an error
                if (stationBundle != null) {
                    // The callsign is added after parsing so the bundle names the station it
                    // describes.
                    stationBundle.putString("Callsign", mCallsign);
                    mParseResult = ParseResult.SUCCESS;
                }

            } catch (XmlPullParserException e) {
                // Malformed XML or an unexpected root element ends here with SYNTAX_ERROR.
                // stationBundle stays null because the assignment never completed.
                Assert.fail(TAG + ": XmlPullParserException: " + e);
                mParseResult = ParseResult.SYNTAX_ERROR;
            } catch (IOException e) {
                // Connection or read failures map to NETWORK_ERROR, again with a null bundle.
                Assert.fail(TAG + ": IOException: " + e);
                mParseResult = ParseResult.NETWORK_ERROR;
            } finally {
                // Close stream
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioex) {
                        Assert.fail(ioex);
                    }
                }
            }

            return stationBundle;
        }

        /**
         * Triggered after finish of background parsing. Log result, save station bundle and notify
         * callback.
         *
         * @param mediaBundle Station media info
         */
        @Override
        protected void onPostExecute(Bundle mediaBundle) {
            Log.i(TAG, "Finished parsing. Result: " + mParseResult);

            // Runs on the main thread and stores the bundle before notifying, so the callback can
            // already read it through getStationBundle.
            mStationBundle = mediaBundle;
            notifyParsePostExecute(mParseResult);
        }

        /**
         * Read live_stream_config tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Station media info
         * @throws XmlPullParserException
         * @throws IOException
         */
        private Bundle readLiveStreamConfig(XmlPullParser parser) throws XmlPullParserException,
                IOException, NumberFormatException {
            Bundle stationBundle = null;
            // The loop pattern is shared by every reader. Each child start tag goes to a reader
            // that stops on that child's end tag, or to XmlUtil.skip. The loop therefore ends on
            // this element's own closing tag. Text and other events fall through the continue.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "live_stream_config");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String elementName = parser.getName();
                if (elementName != null && elementName.equals("mountpoints")) {
                    // With several mountpoints elements, the last one read wins; other children
                    // are skipped.
                    stationBundle = readMountpoints(parser);
                } else {
                    XmlUtil.skip(parser);
                }
            }

            return stationBundle;
        }

        /**
         * Read mountpoints tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Station media info
         * @throws XmlPullParserException
         * @throws IOException
         */
        private Bundle readMountpoints(XmlPullParser parser) throws XmlPullParserException,
                IOException, NumberFormatException {
            Bundle stationBundle = null;
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mountpoints");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String elementName = parser.getName();
                if (elementName != null && elementName.equals("mountpoint")) {
                    // Each mountpoint replaces the previous result, so with two mountpoint
                    // elements only the second one's bundle is returned.
                    stationBundle = readMountpoint(parser);
                } else {
                    XmlUtil.skip(parser);
                }
            }

            return stationBundle;
        }

        /**
         * Read mountpoint tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return station media info
         * @throws XmlPullParserException
         * @throws IOException
         */
        private Bundle readMountpoint(XmlPullParser parser) throws XmlPullParserException,
                IOException, NumberFormatException {
            Bundle stationBundle = null;

            // Once the task is cancelled, the element's content is not read and null is returned,
            // so the task yields no station bundle from it.
            if (!isCancelled()) {
                stationBundle = new Bundle();
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mountpoint");

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String elementName = parser.getName();
                    if (elementName == null)
                    {
                        XmlUtil.skip(parser);
                    } else if (elementName.equals("status")) {
                        // Stored as 0 when status has no status-code child or the task was
                        // cancelled meanwhile.
                        stationBundle.putInt("ProvisioningStatusCode", readStatus(parser));
                    } else if (elementName.equals("servers")) {
                        ArrayList<Uri> serversUris = readServers(parser);
                        // Server URIs keep document order: all ports of the first server, then
                        // those of the next. The value is null if cancellation stopped
                        // readServers.
                        stationBundle.putParcelableArrayList("StreamUriList", serversUris);
                    } else if (elementName.equals("format")) {
                        // Container and BitRate can each be written twice: Container by format and
                        // by media-format's container attribute, BitRate by bitrate and by the
                        // audio element. Whichever comes later in the document wins.
                        stationBundle.putString("Container", XmlUtil.readText(parser));
                    } else if (elementName.equals("bitrate")) {
                        // Text that is not an integer makes parseInt throw NumberFormatException.
                        stationBundle.putInt("BitRate", Integer.parseInt(XmlUtil.readText(parser)));
                    } else if (elementName.equals("media-format")) {
                        readMediaFormat(parser, stationBundle);
                    } else {
                        XmlUtil.skip(parser);
                    }
                }

            }

            return stationBundle;
        }

        /**
         * Read media-format tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @param outStationBundle Station media info to fill in
         * @throws XmlPullParserException
         * @throws IOException
         */
        private void readMediaFormat(XmlPullParser parser, Bundle outStationBundle) throws
                XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "media-format");
            // Attributes are read while the parser sits on the start tag, before next() moves on;
            // a missing attribute stores a null value.
            outStationBundle.putString("Container", parser.getAttributeValue(null, "container"));
            outStationBundle.putString("CuePointsType", parser.getAttributeValue(null, "cuepoints"));

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String elementName = parser.getName();
                if (elementName != null && elementName.equals("audio")) {
                    // Each audio element overwrites the previous one's values. A missing numeric
                    // attribute passes null to parseInt, which throws NumberFormatException.
                    String codec = parser.getAttributeValue(null, "codec");
                    int sampleRate = Integer.parseInt(parser.getAttributeValue(null, "samplerate"));
                    int bitRate = Integer.parseInt(parser.getAttributeValue(null, "bitrate"));
                    int channelCount = Integer.parseInt(parser.getAttributeValue(null, "channels"));

                    outStationBundle.putString("Codec", codec);
                    outStationBundle.putInt("SampleRate", sampleRate);
                    outStationBundle.putInt("BitRate", bitRate);
                    outStationBundle.putInt("ChannelCount", channelCount);
                } else {
                    XmlUtil.skip(parser);
                }
            }
        }

        /**
         * Read status tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Provisioning status code
         * @throws XmlPullParserException
         * @throws IOException
         */
        private int readStatus(XmlPullParser parser) throws XmlPullParserException, IOException,
                NumberFormatException {
            // 0 is the value returned when no status-code is read.
            int status = 0;

            if (!isCancelled()) {
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, "status");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String elementName = parser.getName();
                    if (elementName != null && elementName.equals("status-code"))
                        status = Integer.parseInt(XmlUtil.readText(parser));
                    else
                        XmlUtil.skip(parser);
                }
            }

            return status;
        }

        /**
         * Read servers tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Server URI list
         * @throws XmlPullParserException
         * @throws IOException
         */
        private ArrayList<Uri> readServers(XmlPullParser parser) throws XmlPullParserException,
                IOException {
            ArrayList<Uri> serverUriList = null;

            if (!isCancelled()) {
                // Every server element adds its URIs to one list. Elements other than server are
                // skipped.
                serverUriList = new ArrayList<Uri>();
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, "servers");

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String elementName = parser.getName();
                    if (elementName != null && elementName.equals("server"))
                        serverUriList.addAll(readServer(parser));
                    else
                        XmlUtil.skip(parser);
                }
            }

            return serverUriList;
        }

        /**
         * Read server tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Server URI list
         * @throws XmlPullParserException
         * @throws IOException
         */
        private ArrayList<Uri> readServer(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "server");

            String host = null;
            // ip and ports may come in either order, because the URIs are built only after the
            // loop has read both.
            ArrayList<String[]> schemeAndPortList = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String elementName = parser.getName();
                if (elementName == null) {
                    XmlUtil.skip(parser);
                } else if (elementName.equals("ip")) {
                    host = XmlUtil.readText(parser);
                } else if (elementName.equals("ports")) {
                    schemeAndPortList = readPorts(parser);
                } else {
                    XmlUtil.skip(parser);
                }
            }

            final ArrayList<Uri> serverUriList = new ArrayList<Uri>();
            // One URI per port: the scheme comes from the port's type attribute, the authority is
            // host:port and the path is the callsign. Example: ip "h", ports of type http with 80
            // and 443, callsign "ABC" give two URIs with authorities "h:80" and "h:443", each with
            // path "ABC". encodedAuthority inserts the text without further escaping.
            for (final String[] schemeAndPort : schemeAndPortList) {
                final Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(schemeAndPort[0]);
                uriBuilder.encodedAuthority(host + ":" + schemeAndPort[1]);
                uriBuilder.appendEncodedPath(mCallsign);
                serverUriList.add(uriBuilder.build());
            }

            return serverUriList;
        }

        /**
         * Read ports tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Port list
         * @throws XmlPullParserException
         * @throws IOException
         */
        private ArrayList<String[]> readPorts(XmlPullParser parser) throws XmlPullParserException,
                IOException {
            // Stays empty when ports has no port children, in which case the server contributes no
            // URIs.
            ArrayList<String[]> portList = new ArrayList<String[]>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "ports");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String elementName = parser.getName();
                if (elementName != null && elementName.equals("port"))
                    portList.add(readPort(parser));
                else
                    XmlUtil.skip(parser);
            }

            return portList;
        }

        /**
         * Read port tag of station XML info
         *
         * @param parser XmlPullParser instance
         * @return Scheme and port number
         * @throws XmlPullParserException
         * @throws IOException
         */
        private String[] readPort(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Index 0 holds the scheme from the type attribute, null if absent; index 1 holds the
            // port text.
            String[] schemeAndPort = new String[2];

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "port");
            // The attribute is read before readText advances past the start tag, while it is still
            // accessible.
            schemeAndPort[0] = parser.getAttributeValue(null, "type");
            schemeAndPort[1] = XmlUtil.readText(parser);
            // Checks that the parser now sits on port's end tag, which readPorts' loop needs in
            // order to continue with the next sibling.
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, "port");

            return schemeAndPort;
        }

    }

}
