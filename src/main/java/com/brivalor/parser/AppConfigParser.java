/*
 * Turns a downloaded XML config into Android Bundles for the application, the empty station and
 * each station. parseAsync clears earlier results, registers a one-shot download listener and
 * requests the URI. On success the listener starts a ParserTask on the cache file; on failure it
 * reports a mapped error at once. The task fills a private Result on a worker thread, and
 * onPostExecute copies it into the parser's fields only on SUCCESS, then notifies. cancel()
 * detaches both the listener and any running task, so a stale download or parse never reports into
 * a newer request.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;

import com.brivalor.data.ApplicationBundle;
import com.brivalor.data.StationBundle;
import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.util.Log;
import com.brivalor.util.NetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the application config: the application settings, the stations and their widgets.
 * <p>
 * The file is downloaded through the download service (config cache), parsed off the main thread,
 * and the end is reported to the listeners on the main thread. Format:
 * <pre>
 * &lt;AppConfig&gt;
 *   &lt;Application&gt; entries &lt;/Application&gt;
 *   &lt;EmptyStation&gt; entries, Widget... &lt;/EmptyStation&gt;
 *   &lt;Station&gt; entries, Widget... &lt;/Station&gt;   (one or more)
 * &lt;/AppConfig&gt;
 * </pre>
 * A Widget holds entries only (its "Class" string names the widget fragment); the Widget elements
 * of a station, in order, form its "WidgetList". An entry is a typed, named value:
 * {@code <string name="k">text</string>}, {@code <int>}, {@code <long>}, {@code <bool>}
 * (true/false), {@code <double>}, {@code <uri>}, {@code <doubles>} (numbers separated by commas
 * or spaces, stored as double[]) and {@code <bundle name="k">entries</bundle>}. Unknown elements
 * are skipped.
 */
public class AppConfigParser extends Parser {

    private Context mContext;
    private ParserTask mParserTask;
    private boolean mDownloadListenerAdded;

    private ArrayList<Bundle> mStationBundleList;
    private Bundle mApplicationBundle;
    private Bundle mEmptyStationBundle;

    /**
     * The listener may hear about other downloads too, so each callback acts only when the URI
     * matches getUri(). It unregisters first, which makes it fire once per parseAsync.
     */
    private final DownloadService.IListener mDownloadListener = new DownloadService.IListener() {
        @Override
        public void onFileReady(Uri uri, DownloadItem downloadItem, FileReadyDetails details) {
            if (NetUtil.equals(uri, getUri())) {
                removeDownloadListener();
                Log.i(TAG, "Config downloaded (" + details + "), parsing: " + uri);
                // The task gets only the application context, so its later normalize calls still
                // have a context after release() clears mContext.
                mParserTask = new ParserTask(AppConfigParser.this, mContext.getApplicationContext());
                // THREAD_POOL_EXECUTOR lets the parse run beside other AsyncTasks instead of
                // queueing behind them on the serial default executor.
                mParserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadItem.getCacheFile());
            }
        }

        @Override
        public void onFileUnavailable(Uri uri, FileUnavailableDetails details) {
            if (NetUtil.equals(uri, getUri())) {
                removeDownloadListener();
                Log.w(TAG, "Config download failed (" + details + "): " + uri);
                // A failed download never starts a task; the failure detail is mapped to a
                // ParseResult and reported straight away on the callback's thread.
                notifyParsePostExecute(toParseResult(details));
            }
        }
    };


    public AppConfigParser(Context context) {
        mContext = context;
    }


    public ArrayList<Bundle> getStationBundleList() {
        return mStationBundleList;
    }


    public Bundle getApplicationBundle() {
        return mApplicationBundle;
    }


    public Bundle getEmptyStationBundle() {
        return mEmptyStationBundle;
    }


    /** Downloads getUri() (the download service must be bound) and parses it. */
    @Override
    public void parseAsync() {
        // Any earlier listener or task is detached first, and the results are reset, so the
        // getters return null until this request succeeds.
        cancel();
        mStationBundleList = null;
        mApplicationBundle = null;
        mEmptyStationBundle = null;

        // After release() mContext is null, so a released parser reports INVALID_URI without
        // touching the download service.
        if (getUri() == null || mContext == null) {
            notifyParsePostExecute(ParseResult.INVALID_URI);
        } else {
            // Registered before the request: a cached answer may be delivered within get().
            DownloadServiceHelper.addListener(mDownloadListener);
            // The flag makes removeDownloadListener idempotent: cancel(), both callbacks and a
            // repeated parseAsync can all call it safely.
            mDownloadListenerAdded = true;
            DownloadServiceHelper.get(getUri(), DownloadService.DownloadFlag.CHECK_FOR_UPDATE,
                    DownloadService.CacheType.CONFIGFILES);
        }
    }


    @Override
    public void cancel() {
        removeDownloadListener();
        if (mParserTask != null) {
            // The back-reference is cleared before cancelling, so a task that has already finished
            // still cannot hand its result to this parser. cancel(true) may interrupt the worker,
            // and readConfig also stops between top-level elements once isCancelled is set.
            mParserTask.mParser = null;
            mParserTask.cancel(true);
            mParserTask = null;
        }
    }


    @Override
    public void release() {
        // Once the context is gone, a later parseAsync ends at once with INVALID_URI.
        super.release();
        mContext = null;
    }


    private void removeDownloadListener() {
        if (mDownloadListenerAdded) {
            mDownloadListenerAdded = false;
            DownloadServiceHelper.removeListener(mDownloadListener);
        }
    }


    /**
     * NETWORK_UNREACHABLE and DOWNLOAD_ERROR both become NETWORK_ERROR; any detail not listed
     * falls back to UNKNOWN_ERROR.
     */
    private static ParseResult toParseResult(DownloadService.IListener.FileUnavailableDetails details) {
        switch (details) {
            case INVALID_URI:
                return ParseResult.INVALID_URI;
            case URI_NOT_FOUND:
                return ParseResult.URI_NOT_FOUND;
            case NETWORK_UNREACHABLE:
            case DOWNLOAD_ERROR:
                return ParseResult.NETWORK_ERROR;
            default:
                return ParseResult.UNKNOWN_ERROR;
        }
    }


    /** What a parse produces; built off the main thread and handed over in onPostExecute. */
    private static class Result {
        ParseResult mParseResult = ParseResult.UNKNOWN_ERROR;
        Bundle mApplication;
        Bundle mEmptyStation;
        /**
         * Stations are kept in document order, and the list is never null, so doInBackground can
         * test isEmpty() directly.
         */
        final ArrayList<Bundle> mStations = new ArrayList<Bundle>();
    }


    private static class ParserTask extends AsyncTask<File, Void, Result> {
        private static final String TAG = "AppConfigParser";
        AppConfigParser mParser;
        private final Context mAppContext;

        ParserTask(AppConfigParser parser, Context appContext) {
            mParser = parser;
            mAppContext = appContext;
        }

        /**
         * Runs on a worker thread and writes only to its own Result, never to parser fields. Every
         * outcome is recorded in mParseResult instead of being thrown.
         */
        @Override
        protected Result doInBackground(File... files) {
            Result result = new Result();
            InputStream in = null;
            try {
                in = new FileInputStream(files[0]);
                readConfig(in, result);
                // With no station at all, normalize is skipped and the whole parse fails.
                if (result.mStations.isEmpty()) {
                    Log.e(TAG, "No station in the config file.");
                    result.mParseResult = ParseResult.SYNTAX_ERROR;
                } else {
                    // The Id check runs only after normalize. The loop does not stop at the first
                    // bad station, so each one is logged and the result stays SYNTAX_ERROR.
                    normalize(result);
                    result.mParseResult = ParseResult.SUCCESS;
                    for (Bundle station : result.mStations) {
                        if (station.getString("Id") == null) {
                            // Stations are looked up by Id, which comes from Id or Callsign.
                            Log.e(TAG, "Station without Id or Callsign in the config file.");
                            result.mParseResult = ParseResult.SYNTAX_ERROR;
                        }
                    }
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                Log.e(TAG, "Config syntax error: " + e);
                result.mParseResult = ParseResult.SYNTAX_ERROR;
            } catch (IOException e) {
                Log.e(TAG, "Config read error: " + e);
                result.mParseResult = ParseResult.UNKNOWN_ERROR;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            // The back-reference is taken and cleared in one step, so the result is delivered at
            // most once. Clearing parser.mParserTask lets a later cancel() skip this finished
            // task.
            AppConfigParser parser = mParser;
            mParser = null;
            if (parser != null && !isCancelled()) {
                parser.mParserTask = null;
                // On any failure the fields keep the nulls set by parseAsync, so callers must
                // check the notified result before using the getters.
                if (result.mParseResult == ParseResult.SUCCESS) {
                    parser.mApplicationBundle = result.mApplication;
                    parser.mEmptyStationBundle = result.mEmptyStation;
                    parser.mStationBundleList = result.mStations;
                }
                parser.notifyParsePostExecute(result.mParseResult);
            }
        }

        /**
         * A missing Application becomes an empty bundle before ApplicationBundle.normalize runs. A
         * missing EmptyStation gets an empty WidgetList, so readers find that key just as they do
         * on parsed stations.
         */
        private void normalize(Result result) {
            if (result.mApplication == null) {
                result.mApplication = new Bundle();
            }
            ApplicationBundle.normalize(mAppContext, result.mApplication);
            for (Bundle station : result.mStations) {
                StationBundle.normalize(mAppContext, station);
            }
            if (result.mEmptyStation == null) {
                Log.w(TAG, "No EmptyStation in the config file.");
                result.mEmptyStation = new Bundle();
                result.mEmptyStation.putParcelableArrayList("WidgetList", new ArrayList<Bundle>());
            }
        }

        /**
         * Namespace processing is off and the encoding is null, so the parser detects the encoding
         * itself. nextTag skips the prolog, and require throws XmlPullParserException unless the
         * root element is AppConfig.
         */
        private void readConfig(InputStream in, Result result) throws XmlPullParserException, IOException {
            XmlPullParser xml = Xml.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xml.setInput(in, null);
            xml.nextTag();
            xml.require(XmlPullParser.START_TAG, null, "AppConfig");

            // Each child is consumed up to its own end tag by readEntries or skip, so the next
            // END_TAG seen here is </AppConfig>. A repeated Application or EmptyStation replaces
            // the earlier one, while every Station is appended.
            while (xml.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    // An early return may leave no stations, but onPostExecute drops the result of
                    // a cancelled task anyway.
                    return;
                }
                if (xml.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xml.getName();
                if ("Application".equals(name)) {
                    result.mApplication = readEntries(xml, new Bundle(), false);
                } else if ("EmptyStation".equals(name)) {
                    result.mEmptyStation = readEntries(xml, new Bundle(), true);
                } else if ("Station".equals(name)) {
                    result.mStations.add(readEntries(xml, new Bundle(), true));
                } else {
                    XmlUtil.skip(xml);
                }
            }
        }

        /**
         * Reads the entries of the current element into the bundle, up to its end tag. With
         * widgets, Widget children are gathered into the "WidgetList".
         */
        private static Bundle readEntries(XmlPullParser xml, Bundle bundle, boolean widgets)
                throws XmlPullParserException, IOException {
            // Application and nested bundles pass false, so only EmptyStation and Station bundles
            // get a WidgetList.
            ArrayList<Bundle> widgetList = widgets ? new ArrayList<Bundle>() : null;

            // Text and whitespace between elements are skipped. Nested elements are fully
            // consumed, so the loop ends at the current element's own end tag.
            while (xml.next() != XmlPullParser.END_TAG) {
                if (xml.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String element = xml.getName();
                // A Widget is read with widgets false, so a Widget nested inside it is not
                // collected into a list. Instead it falls through to the entry rules like any
                // other element.
                if (widgets && "Widget".equals(element)) {
                    Bundle widget = readEntries(xml, new Bundle(), false);
                    if (widget.getString("Class") == null) {
                        // The exception fails the whole config as a syntax error; a widget without
                        // Class is never dropped quietly.
                        throw new XmlPullParserException("Widget without Class", xml, null);
                    }
                    widgetList.add(widget);
                    continue;
                }

                // This check comes after the Widget branch, so only entries need a name attribute.
                // A repeated name overwrites the earlier value in the bundle.
                String key = xml.getAttributeValue(null, "name");
                if (key == null) {
                    Log.w(TAG, "Skipped <" + element + "> without name, line " + xml.getLineNumber());
                    XmlUtil.skip(xml);
                } else if ("bundle".equals(element)) {
                    bundle.putBundle(key, readEntries(xml, new Bundle(), false));
                } else if ("string".equals(element)) {
                    bundle.putString(key, XmlUtil.readText(xml));
                } else if ("int".equals(element)) {
                    bundle.putInt(key, Integer.parseInt(XmlUtil.readText(xml)));
                } else if ("long".equals(element)) {
                    bundle.putLong(key, Long.parseLong(XmlUtil.readText(xml)));
                } else if ("double".equals(element)) {
                    bundle.putDouble(key, Double.parseDouble(XmlUtil.readText(xml)));
                } else if ("bool".equals(element)) {
                    bundle.putBoolean(key, readBoolean(xml));
                } else if ("uri".equals(element)) {
                    bundle.putParcelable(key, Uri.parse(XmlUtil.readText(xml)));
                } else if ("doubles".equals(element)) {
                    bundle.putDoubleArray(key, readDoubles(xml));
                } else {
                    Log.w(TAG, "Skipped unknown entry type <" + element + ">, line " + xml.getLineNumber());
                    XmlUtil.skip(xml);
                }
            }

            // The list is put after all entries, so it replaces any entry named WidgetList, and it
            // is present even when empty.
            if (widgetList != null) {
                bundle.putParcelableArrayList("WidgetList", widgetList);
            }
            return bundle;
        }

        /**
         * The match ignores case, so TRUE and False are accepted; anything else, such as 1, throws
         * and fails the parse as a syntax error.
         */
        private static boolean readBoolean(XmlPullParser xml) throws XmlPullParserException, IOException {
            String text = XmlUtil.readText(xml);
            if ("true".equalsIgnoreCase(text)) {
                return true;
            } else if ("false".equalsIgnoreCase(text)) {
                return false;
            }
            throw new XmlPullParserException("Not a bool: " + text, xml, null);
        }

        /**
         * Example: "1.5, 2  3" splits into "1.5", "2" and "3", giving {1.5, 2.0, 3.0}; trailing
         * separators leave no empty parts.
         */
        private static double[] readDoubles(XmlPullParser xml) throws XmlPullParserException, IOException {
            String text = XmlUtil.readText(xml);
            // The empty case is handled up front because splitting "" gives one empty part, which
            // Double.parseDouble would reject.
            if (text.isEmpty()) {
                return new double[0];
            }
            String[] parts = text.split("[\\s,]+");
            double[] values = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Double.parseDouble(parts[i]);
            }
            return values;
        }
    }
}
