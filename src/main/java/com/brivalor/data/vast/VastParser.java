/*
 * Parses a VAST ad document into nested Android Bundles on a background task.
 * createParserAsyncTask supplies a VastParserTask, whose readers walk VAST, Ad, InLine, Creatives
 * and Creative, then branch into Linear or CompanionAds. Each reader starts on its own element's
 * start tag, reads only the children it knows, skips every other child whole and returns on its
 * own end tag. The finished root bundle stays on the task, and getAdBundle hands it out once
 * isParsedDataAvailable() reports true. Every reader loop also stops early when isCancelled()
 * returns true.
 */
package com.brivalor.data.vast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.util.Assert;
import com.brivalor.util.MimeType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Get an instance of this class to parse a VAST XML file.
 */
public class VastParser extends XmlParser
{
    /**
     * Constructor
     */
    public VastParser( Context context )
    {
        super(context);
    }


    /**
     * Factory for the task that does the parsing; getAdBundle casts the stored task back to
     * VastParserTask, so the task built here and that cast must stay the same type.
     */
    @Override
    protected Parser.ParserTask createParserAsyncTask()
    {
        return new VastParserTask();
    }


    /**
     * @return The ad bundle or null when the data is not available.
     */
    public Bundle getAdBundle()
    {
        // mAdBundle is written by the worker in doInBackgroundXmlParse, so it is read only once
        // isParsedDataAvailable() reports true; before that, callers get null rather than a
        // half-built bundle.
        return isParsedDataAvailable() ? ((VastParserTask)mParserAsyncTask).mAdBundle : null;
    }



    ///////////////////////////////////////////////
    //      AsyncTask
    //

    private static class VastParserTask extends XmlParserTask
    {
        /**
         * Root result. Keys: Id, AdSystem, AdSystemVersion, Title and AdImpressionBundleArrayList
         * (bundles holding Id and TrackingUri), plus LinearAdBundle and
         * CompanionAdBundleArrayList, each tagged with SequenceId.
         */
        Bundle mAdBundle;


        @Override
        protected Result doInBackgroundXmlParse( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // doInBackground has already moved the parser onto the root start tag. SUCCESS is
            // returned even if cancellation cut the walk short, so the stored bundle may then be
            // partial.
            mAdBundle = readVast(xmlParser);
            return Result.SUCCESS;
        }


        ////////////////////////////////////
        //      <VAST>
        //
        private Bundle readVast( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            Bundle vastBundle = new Bundle();

            // require throws XmlPullParserException unless the root is a VAST start tag, and the
            // base task turns that into FAILED_PARSING_ERROR. The null namespace means any
            // namespace matches.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "VAST");
            // Every child handler below leaves the parser on that child's END_TAG, so next() steps
            // past it, and the first END_TAG met here is VAST's own. Text and whitespace events
            // between tags fall through the START_TAG check unhandled.
            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null && elementName.equals("Ad"))
                    {
                        // Every Ad writes into the same vastBundle, so with several Ad elements a
                        // later one overwrites the keys an earlier one set.
                        readAd(xmlParser, vastBundle);
                    }
                    else
                    {
                        // Skipping consumes the element's whole subtree, keeping the end-tag rule
                        // of this loop intact.
                        XmlParser.skip(xmlParser);
                    }
                }
            }

            return vastBundle;
        }


        ////////////////////////////////////
        //      <Ad>
        //
        private void readAd( XmlPullParser xmlParser, Bundle outAdBundle ) throws XmlPullParserException, IOException
        {
            // The id attribute is only available while the parser is still on the Ad start tag, so
            // it must be read before the loop advances; it may be null and is stored as such.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Ad");

            String id = xmlParser.getAttributeValue(null, "id");
            outAdBundle.putString("Id", id);

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    // Only InLine content is read, so an Ad with any other body, for example a
                    // Wrapper, yields just its Id.
                    if (elementName != null && elementName.equals("InLine"))
                    {
                        readInline(xmlParser, outAdBundle);
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }
        }

        private void readInline( XmlPullParser xmlParser, Bundle outAdBundle ) throws XmlPullParserException, IOException
        {
            // Children are flattened into the ad bundle itself rather than into a bundle of their
            // own.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "InLine");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("AdSystem"))
                        {
                            // Read the version attribute
                            String systemVersion = xmlParser.getAttributeValue(null, "version");
                            // Attributes can only be read on the start tag, so version is fetched
                            // before readText moves the parser; a missing version simply leaves
                            // the key out.
                            if (systemVersion != null)
                            {
                                outAdBundle.putString("AdSystemVersion", systemVersion);
                            }

                            // Read the text
                            String system = XmlParser.readText(xmlParser);
                            // readText returns the trimmed text, or an empty string for an empty
                            // element, and leaves the parser on AdSystem's end tag.
                            outAdBundle.putString("AdSystem", system);
                        }
                        else if (elementName.equals("AdTitle"))
                        {
                            String title = XmlParser.readText(xmlParser);
                            outAdBundle.putString("Title", title);

                        }
                        else if (elementName.equals("Impression"))
                        {
                            // Impressions accumulate: the first one creates the list and stores it
                            // under AdImpressionBundleArrayList, and later ones fetch that list
                            // back and append to it.
                            ArrayList<Bundle> impressionBundleList = outAdBundle.getParcelableArrayList("AdImpressionBundleArrayList");
                            if (impressionBundleList == null)
                            {
                                impressionBundleList = new ArrayList<>();
                                outAdBundle.putParcelableArrayList("AdImpressionBundleArrayList", impressionBundleList);
                            }

                            Bundle vastImpressionBundle = new Bundle();
                            impressionBundleList.add(vastImpressionBundle);

                            // Like the other attributes, id must be read before readUri advances
                            // past the start tag; it is optional.
                            String impressionId = xmlParser.getAttributeValue(null, "id");
                            if (impressionId != null)
                            {
                                vastImpressionBundle.putString("Id", impressionId);
                            }

                            // readUri parses the trimmed element text.
                            Uri uri = XmlParser.readUri(xmlParser);
                            vastImpressionBundle.putParcelable("TrackingUri", uri);
                        }
                        else if (elementName.equals("Creatives"))
                        {
                            readCreatives(xmlParser, outAdBundle);
                        }
                        else
                        {
                            skip(xmlParser);
                        }
                    }
                    else
                    {
                        skip(xmlParser);
                    }
                }
            }
        }


        /////////////////////////////////////////
        //      <Creatives>
        //
        private void readCreatives( XmlPullParser xmlParser, Bundle outAdBundle ) throws XmlPullParserException, IOException
        {
            // A Creatives element may hold several Creative children; each is passed the same ad
            // bundle.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Creatives");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null && elementName.equals("Creative"))
                    {
                        // A later Creative's CompanionAds or Linear replaces what an earlier one
                        // stored, because readCreative puts under fixed keys.
                        readCreative(xmlParser, outAdBundle);
                    }
                    else
                    {
                        skip(xmlParser);
                    }
                }
            }
        }


        /////////////////////////////////////////
        //      <Creative>
        //
        private void readCreative( XmlPullParser xmlParser, Bundle outAdBundle ) throws XmlPullParserException, IOException
        {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Creative");

            // sequence is required: a missing or non-numeric value makes parseInt throw
            // NumberFormatException. Nothing here catches it, so the whole parse ends as
            // FAILED_PARSING_ERROR.
            int sequenceId = Integer.parseInt(xmlParser.getAttributeValue(null, "sequence"));

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("CompanionAds"))
                        {
                            ArrayList<Bundle> companionAdBundleList = readCompanionAds(xmlParser);
                            // putParcelableArrayList replaces any companion list stored earlier;
                            // the SequenceId stamping below changes the bundles inside that same
                            // list.
                            outAdBundle.putParcelableArrayList("CompanionAdBundleArrayList", companionAdBundleList);

                            for (Bundle bundle : companionAdBundleList)
                            {
                                // Every companion gets the creative's sequence, so consumers can
                                // pair companions with the linear ad of the same Creative.
                                bundle.putInt("SequenceId", sequenceId);
                            }
                        }
                        else if (elementName.equals("Linear"))
                        {

                            // readLinearAd returns a fresh bundle, stamped with the sequence
                            // before it is stored under LinearAdBundle.
                            Bundle linearAdBundle = readLinearAd(xmlParser);
                            linearAdBundle.putInt("SequenceId", sequenceId);

                            outAdBundle.putParcelable("LinearAdBundle", linearAdBundle);
                        }
                        else
                        {
                            skip(xmlParser);
                        }
                    }
                    else
                    {
                        skip(xmlParser);
                    }
                }
            }
        }


        ///////////////////////////////////////////
        //      <Linear>
        //
        private Bundle readLinearAd( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // Builds a new bundle with Duration in seconds, MediaBundleArrayList and the video
            // click URIs; any of these is absent if its element is absent.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Linear");

            Bundle linearAdBundle = new Bundle();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("Duration"))
                        {
                            String durationStr = XmlParser.readText(xmlParser);

                            // Expected format: HH:MM:SS
                            if (durationStr.length() >= 8 && durationStr.charAt(2) == ':' && durationStr.charAt(5) == ':')
                            {
                                try
                                {
                                    int h = Integer.parseInt(durationStr.substring(0, 2));
                                    int m = Integer.parseInt(durationStr.substring(3, 5));
                                    int s = Integer.parseInt(durationStr.substring(6, 8));
                                    // Seconds in total, for example "01:02:03" gives 1*3600 + 2*60
                                    // + 3 = 3723.
                                    int duration = h * 3600 + m * 60 + s;

                                    linearAdBundle.putInt("Duration", duration);
                                }
                                catch (NumberFormatException e)
                                {
                                    // Caught here, so a non-numeric duration only drops the
                                    // Duration key instead of failing the whole parse.
                                    Log.w(TAG, "Exception when parsing element" + elementName + " e:" + e);
                                }
                            }
                        }
                        else if (elementName.equals("MediaFiles"))
                        {
                            ArrayList<Bundle> mediaBundleList = readMediaFiles(xmlParser);
                            // The list holds one bundle per MediaFile, in document order.
                            linearAdBundle.putParcelableArrayList("MediaBundleArrayList", mediaBundleList);
                        }
                        else if (elementName.equals("VideoClicks"))
                        {
                            // Writes straight into linearAdBundle rather than returning its own
                            // bundle.
                            readVideoClicks(xmlParser, linearAdBundle);
                        }
                        else
                        {
                            XmlParser.skip(xmlParser);
                        }
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }

            return linearAdBundle;
        }

        //   <VideoClicks>: reads the ClickThrough and ClickTracking URIs
        //
        private void readVideoClicks( XmlPullParser xmlParser, Bundle outLinearAdBundle ) throws XmlPullParserException, IOException
        {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "VideoClicks");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("ClickThrough"))
                        {
                            Uri uri = XmlParser.readUri(xmlParser);
                            // A single value: if ClickThrough repeats, the last one wins.
                            outLinearAdBundle.putParcelable("VideoClickThroughUri", uri);
                        }
                        else if (elementName.equals("ClickTracking"))
                        {
                            Uri uri = XmlParser.readUri(xmlParser);
                            // Also a single value, so with several ClickTracking elements only the
                            // last URI is kept.
                            outLinearAdBundle.putParcelable("VideoClickTrackingUri", uri);
                        }
                        else
                        {
                            XmlParser.skip(xmlParser);
                        }
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }
        }

        private ArrayList<Bundle> readMediaFiles( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // Returns an empty list when MediaFiles has no MediaFile children.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "MediaFiles");

            ArrayList<Bundle> mediaBundleList = new ArrayList<>();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("MediaFile"))
                        {
                            Bundle mediaBundle = new Bundle();
                            // The bundle is added to the list before its fields are filled.
                            mediaBundleList.add(mediaBundle);

                            // width and height are required; a missing or non-numeric value throws
                            // NumberFormatException, which fails the whole parse.
                            int width = Integer.parseInt(xmlParser.getAttributeValue(null, "width"));
                            int height = Integer.parseInt(xmlParser.getAttributeValue(null, "height"));
                            mediaBundle.putInt("Width", width);
                            mediaBundle.putInt("Height", height);

                            String mimeTypeStr = xmlParser.getAttributeValue(null, "type");
                            // type is optional; without it the MimeType key is not stored at all.
                            if (mimeTypeStr != null)
                            {
                                MimeType mimeType = null;
                                if (mimeTypeStr.equals("audio/aac"))
                                {
                                    mimeType = MimeType.AUDIO_AAC;
                                }
                                else if (mimeTypeStr.equals("audio/mpeg"))
                                {
                                    mimeType = MimeType.AUDIO_MPEG;
                                }
                                else if (mimeTypeStr.equals("video/mp4"))
                                {
                                    mimeType = MimeType.VIDEO_MP4;
                                }
                                else if (mimeTypeStr.equals("video/x-flv"))
                                {
                                    mimeType = MimeType.VIDEO_FLV;
                                }
                                // Only the four listed types map to a MimeType; any other leaves
                                // mimeType null, which goes to Assert.assertNotNull before being
                                // stored.
                                Assert.assertNotNull(TAG, mimeType);
                                mediaBundle.putSerializable("MimeType", mimeType);
                            }

                            // Read last because it moves the parser off the start tag, after which
                            // the attributes above could not be read.
                            Uri uri = XmlParser.readUri(xmlParser);
                            mediaBundle.putParcelable("MediaUri", uri);
                        }
                        else
                        {
                            skip(xmlParser);
                        }
                    }
                    else
                    {
                        skip(xmlParser);
                    }
                }
            }

            return mediaBundleList;
        }


        ///////////////////////////////////////
        //      <CompanionAds> (VAST)
        //      CompanionAds / Companion / (IFrameResource, StaticResource, HTMLResource, CompanionClickThrough, TrackingEvents / Tracking)
        //
        private ArrayList<Bundle> readCompanionAds( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // Returns one bundle per Companion child, in order; the caller adds SequenceId to
            // each.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "CompanionAds");

            ArrayList<Bundle> companionAdBundleList = new ArrayList<>();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null && elementName.equals("Companion"))
                    {
                        // <Companion>
                        Bundle companionAdBundle = readCompanion(xmlParser);
                        companionAdBundleList.add(companionAdBundle);
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }

            return companionAdBundleList;
        }


        ////////////////////////////////////////
        //      <Companion> (VAST)
        //      Companion / (IFrameResource, StaticResource, HTMLResource, CompanionClickThrough, TrackingEvents / Tracking)
        //
        private Bundle readCompanion( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // Builds one bundle. Keys: DensityWidth, DensityHeight, CompanionAdType, Uri or
            // HtmlStr, MimeType, AltText, TrackingUriArrayList and ClickThroughUri.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Companion");

            Bundle companionAdBundle = new Bundle();

            // Both attributes are required; parseInt of a missing or non-numeric value throws
            // NumberFormatException and fails the whole parse.
            int width = Integer.parseInt(xmlParser.getAttributeValue(null, "width"));
            int height = Integer.parseInt(xmlParser.getAttributeValue(null, "height"));
            companionAdBundle.putInt("DensityWidth", width);
            companionAdBundle.putInt("DensityHeight", height);

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();
                    if (elementName != null)
                    {
                        if (elementName.equals("IFrameResource"))
                        {
                            Uri uri = XmlParser.readUri(xmlParser);

                            // Substitute the parameter fmt=iframe by fmt=htmlpage
                            if (uri != null)
                            {
                                // String.replace rewrites every occurrence, for example
                                // "...?fmt=iframe&sz=1" becomes "...?fmt=htmlpage&sz=1"; URIs
                                // without that text are unchanged.
                                uri = Uri.parse(uri.toString().replace("fmt=iframe", "fmt=htmlpage"));
                            }

                            // When a Companion holds several resource elements, each one
                            // overwrites CompanionAdType and the content keys, so the last
                            // resource decides the type.
                            companionAdBundle.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.IFRAME);
                            companionAdBundle.putParcelable("Uri", uri);
                        }
                        else if (elementName.equals("HTMLResource"))
                        {
                            // The HTML content is kept as a trimmed string under HtmlStr, not as a
                            // Uri.
                            companionAdBundle.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.HTML_RESOURCE);

                            String htmlResource = XmlParser.readText(xmlParser);
                            companionAdBundle.putString("HtmlStr", htmlResource);
                        }
                        else if (elementName.equals("StaticResource"))
                        {
                            companionAdBundle.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.STATIC_RESOURCE);

                            // Read the MIME Type
                            String mimeTypeStr = xmlParser.getAttributeValue(null, "creativeType");
                            // creativeType must be read before readUri moves past the start tag;
                            // without it the MimeType key is omitted.
                            if (mimeTypeStr != null)
                            {
                                MimeType mimeType = null;
                                if (mimeTypeStr.equals("image/jpeg"))
                                    mimeType = MimeType.IMAGE_JPEG;
                                else if (mimeTypeStr.equals("image/png"))
                                    mimeType = MimeType.IMAGE_PNG;
                                else if (mimeTypeStr.equals("image/gif"))
                                    mimeType = MimeType.IMAGE_GIF;
                                // Types other than jpeg, png and gif leave mimeType null when it
                                // reaches Assert.assertNotNull.
                                Assert.assertNotNull(TAG, mimeType);

                                companionAdBundle.putSerializable("MimeType", mimeType);
                            }

                            // Read the Uri
                            Uri uri = XmlParser.readUri(xmlParser);
                            companionAdBundle.putParcelable("Uri", uri);
                        }
                        else if (elementName.equals("AltText"))
                        {
                            String altText = XmlParser.readText(xmlParser);
                            companionAdBundle.putString("AltText", altText);
                        }
                        else if (elementName.equals("TrackingEvents"))
                        {
                            // Each TrackingEvents element replaces the list stored by an earlier
                            // one.
                            ArrayList<Uri> trackingUris = readTrackingEvents(xmlParser);
                            companionAdBundle.putParcelableArrayList("TrackingUriArrayList", trackingUris);
                        }
                        else if (elementName.equals("CompanionClickThrough"))
                        {
                            Uri uri = XmlParser.readUri(xmlParser);
                            companionAdBundle.putParcelable("ClickThroughUri", uri);
                        }
                        else
                        {
                            XmlParser.skip(xmlParser);
                        }
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }

            return companionAdBundle;
        }

        private ArrayList<Uri> readTrackingEvents( XmlPullParser xmlParser ) throws XmlPullParserException, IOException
        {
            // The Tracking event attribute is never read, so the list mixes the URIs of all
            // events, in document order.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "TrackingEvents");

            ArrayList<Uri> uriArrayList = new ArrayList<>();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled())
            {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG)
                {
                    String elementName = xmlParser.getName();

                    if (elementName != null && elementName.equals("Tracking"))
                    {
                        Uri uri = XmlParser.readUri(xmlParser);
                        // readUri leaves the parser on the Tracking end tag, as the loop's end-tag
                        // rule needs.
                        uriArrayList.add(uri);
                    }
                    else
                    {
                        XmlParser.skip(xmlParser);
                    }
                }
            }

            return uriArrayList;
        }
    }

}
