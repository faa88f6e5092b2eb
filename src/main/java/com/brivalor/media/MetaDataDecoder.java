/*
 * Turns a player's cue point metadata map into Bundles and hands them to a single
 * MetaDataDecoderListener. decode picks the encoding from the parameter keys, maps the cue point
 * name to ad, media or unknown, and builds a Bundle with the matching decoder. Ad cue points are
 * reported at once. When one carries a VAST URI or inline VAST text, a shared VastParser is
 * started, and its result comes back through onParseSuccess as an ad update. release drops the
 * context, the listener and the parser.
 */
package com.brivalor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.vast.Parser;
import com.brivalor.data.vast.VastParser;
import com.brivalor.util.Assert;
import com.brivalor.util.CuePointEncoding;
import com.brivalor.util.StringUtil;

import java.util.Map;

/**
 * Decodes cue point meta data.
 */
public class MetaDataDecoder implements Parser.ParserListener {
    private Context mContext;
    private MetaDataDecoderListener mListener;
    /**
     * Created on the first ad cue point that needs VAST parsing and reused after that; null again
     * after release.
     */
    private VastParser mVastParser;

    /**
     * Package-private. Both arguments are asserted non-null because decode and resetVastParser use
     * them without further checks.
     */
    MetaDataDecoder(Context context, MetaDataDecoderListener listener) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(listener);

        mContext = context;
        mListener = listener;
    }

    /**
     * Once mVastParser is null, onParseSuccess's identity check rejects every parser callback, and
     * mListener is no longer available for decode to report to.
     */
    public void release() {
        mContext = null;
        mListener = null;

        if (mVastParser != null) {
            mVastParser.release();
            mVastParser = null;
        }
    }

    public void decode(Map<String, Object> metaData) {
        // Only the onCuePoint entry is considered; maps without it produce no callback. The casts
        // assume the nested values are a Map of String to Object and a String name.
        Map<String, Object> cuePoint = (Map<String, Object>) metaData.get("onCuePoint");

        if (cuePoint != null) {
            String cuePointName = (String) cuePoint.get("name");
            Map<String, Object> cuePointParams = (Map<String, Object>) cuePoint.get("parameters");
            // The encoding has to be known before the type, because the two encodings use
            // different cue point names.
            CuePointEncoding encoding = getCuePointEncoding(cuePointParams);
            CuePointType type = getCuePointType(encoding, cuePointName, cuePointParams);

            switch (type) {
                case AD: {
                    Bundle adBundle = decodeAdCuePoint(encoding, cuePointParams);
                    // The listener gets the cue point data first. Any VAST result arrives later,
                    // through onMetaDataDecoderAdUpdated, carrying the parser's own bundle.
                    mListener.onMetaDataDecoderAdReceived(this, adBundle);

                    Uri vastUri = adBundle.getParcelable("VastUri");
                    // A VAST URI wins over inline XML. Only STWCUE ad bundles can hold either key,
                    // so ANDOXML ads never start a parse.
                    if (vastUri != null) {
                        parseVastAsync(vastUri);
                    } else {
                        String vastInStreamXml = adBundle.getString("VastInStreamXml");
                        if (vastInStreamXml != null)
                            parseVastAsync(vastInStreamXml);
                    }
                }
                break;

                case MEDIA: {
                    Bundle mediaBundle = decodeMediaCuePoint(encoding, cuePointParams);
                    mListener.onMetaDataDecoderMediaReceived(this, mediaBundle);
                }
                break;

                // UNKNWON cue points are dropped without any listener callback.
                case UNKNWON:
                    break;

                default:
                    Assert.fail("CuePointDecoder", "Unknown enum value: " + type);
            }
        }
    }

    private static CuePointEncoding getCuePointEncoding(Map<String, Object> cuePointParams) {
        // A parameter map with a cue_title key counts as STWCUE and any other as ANDOXML. Example:
        // params containing cue_title with name "track" decode as STWCUE MEDIA.
        return cuePointParams.containsKey("cue_title") ? CuePointEncoding.STWCUE : CuePointEncoding.ANDOXML;
    }

    private static CuePointType getCuePointType(CuePointEncoding encoding, String cuePointName,
            Map<String, Object> cuePointParams) {
        // Names are compared case-sensitively and differ per encoding: "Ads" and "ad" both mean AD
        // only in their own encoding. Any unmatched name falls through to Assert.fail and returns
        // UNKNWON, which decode then ignores.
        switch (encoding) {
            case ANDOXML:
                if (cuePointName.equals("Ads"))
                    return CuePointType.AD;
                else if (cuePointName.equals("NowPlaying"))
                    return CuePointType.MEDIA;
                else if (cuePointName.equals("unknown"))
                    return CuePointType.UNKNWON; 
                break;

            case STWCUE:
                if (cuePointName.equals("ad"))
                    return CuePointType.AD;
                else if (cuePointName.equals("track"))
                    return CuePointType.MEDIA;
                break;

            default:
                break;
        }

        Assert.fail();
        return CuePointType.UNKNWON; // Invalid cuepoint received.
    }

    private static Bundle decodeAdCuePoint(CuePointEncoding encoding, Map<String, Object> cuePointParams) {
        Bundle adBundle;

        switch (encoding) {
            case ANDOXML:
                adBundle = new Bundle();

                String adDurationStr = (String) cuePointParams.get("Time");
                if (!StringUtil.isNullOrEmpty(adDurationStr))
                    adBundle.putInt("Duration", (int) (Double.valueOf(adDurationStr) * 1000));
                break;

            case STWCUE:
                adBundle = new Bundle();

                adDurationStr = (String) cuePointParams.get("cue_time_duration");
                if (!StringUtil.isNullOrEmpty(adDurationStr)) {
                    try {
                        // The STWCUE duration is stored as given, without scaling. Text like
                        // "12.5" makes parseInt throw; that is reported through Assert.fail and
                        // the bundle gets no Duration.
                        adBundle.putInt("Duration", Integer.parseInt(adDurationStr));
                    } catch (NumberFormatException e) {
                        Assert.fail(e);
                    }
                }

                // Id, VastUri and VastInStreamXml are each added only when present, so readers of
                // the bundle must treat every key as optional.
                String adId = (String) cuePointParams.get("ad_id");
                if (adId != null)
                    adBundle.putString("Id", adId);

                String vastUriStr = (String) cuePointParams.get("ad_vast_url");
                if (vastUriStr != null) {
                    Uri vastUri = Uri.parse(vastUriStr);
                    adBundle.putParcelable("VastUri", vastUri);
                }

                String vastInStreamXml = (String) cuePointParams.get("ad_vast");
                if (vastInStreamXml != null)
                    adBundle.putString("VastInStreamXml", vastInStreamXml);
                break;

            default:
                adBundle = null;
                Assert.fail();
        }

        return adBundle;
    }

    /** The track's parameters, under the names the feed parsers read, as MediaViewHolder's keys. */
    private static Bundle decodeMediaCuePoint(CuePointEncoding encoding, Map<String, Object> cuePointParams) {
        // The same keys are read whatever the encoding. A missing parameter is stored as a null
        // value under its key, except ImageUri, which is left out when the cover URL is null or
        // empty.
        Bundle mediaBundle = new Bundle();
        mediaBundle.putString("Title", (String) cuePointParams.get("cue_title"));
        mediaBundle.putString("Artist", (String) cuePointParams.get("track_artist_name"));
        mediaBundle.putString("Album", (String) cuePointParams.get("track_album_name"));
        mediaBundle.putString("Id", (String) cuePointParams.get("track_id"));

        String imageUriStr = (String) cuePointParams.get("track_cover_url");
        if (!StringUtil.isNullOrEmpty(imageUriStr))
            mediaBundle.putParcelable("ImageUri", Uri.parse(imageUriStr));
        return mediaBundle;
    }

    private void resetVastParser() {
        // One parser per decoder. The first call creates it and registers this decoder as its
        // listener; later calls cancel its current parse so the new cue point's input replaces it.
        if (mVastParser == null) {
            mVastParser = new VastParser(mContext);
            mVastParser.setParserListener(this);
        } else {
            mVastParser.cancel();
        }
    }

    private void parseVastAsync(Uri vastUri) {
        // The reset has to come before setUri, so the parser exists and any earlier parse is
        // cancelled before its input changes.
        resetVastParser();
        mVastParser.setUri(vastUri);
        mVastParser.parseAsync();
    }

    private void parseVastAsync(String vastInStreamXml) {
        // Same order as the URI variant, with the inline VAST text as input.
        resetVastParser();
        mVastParser.setStringToParse(vastInStreamXml);
        mVastParser.parseAsync();
    }

    /*********************************** VastParser callbacks ***********************************/

    @Override
    public void onParseSuccess(Parser parser) {
        // The identity check drops callbacks from any parser other than the current one, including
        // those arriving after release. A null ad bundle produces no update.
        if (mVastParser == parser) {
            Bundle adBundle = mVastParser.getAdBundle();
            if (adBundle != null)
                mListener.onMetaDataDecoderAdUpdated(this, adBundle);
        }
    }

    @Override
    public void onParseCancelled(Parser parser) {
        // Cancellation and failure are only logged; the listener keeps the ad bundle from decode
        // and gets no update.
        Log.w("CuePointDecoder", "onParseCancelled()");
    }

    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {
        Log.w("CuePointDecoder", "onParseFailed(): " + result);
    }

    /******************************** MetaDataDecoderListener ********************************/

    public interface MetaDataDecoderListener {
        /**
         * cuePointer is always the decoder instance itself.
         */
        void onMetaDataDecoderAdReceived(MetaDataDecoder cuePointer, Bundle adBundle);

        void onMetaDataDecoderAdUpdated(MetaDataDecoder cuePointer, Bundle adBundle);

        void onMetaDataDecoderMediaReceived(MetaDataDecoder cuePointer, Bundle mediaBundle);
    }

    private enum CuePointType {
        AD, MEDIA, UNKNWON
    }


}
