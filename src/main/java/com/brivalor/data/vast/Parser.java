package com.brivalor.data.vast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.R;

import java.io.File;

/**
 * @hide
 */
@SuppressWarnings({"UnusedDeclaration"})
public abstract class Parser {
    // Each result carries the string resource id of its user-facing message.
    public enum Result {
        SUCCESS(R.string.utilLib_success),
        CANCELLED(R.string.utilLib_cancelled),
        FAILED_APPCONFIG_VERSION_TOO_OLD(R.string.dataLib_error_appconfigTooOld),
        FAILED_INVALID_URI(R.string.utilLib_error_invalidUri),
        FAILED_NETWORK_ERROR(R.string.utilLib_error_network),
        FAILED_PARSING_ERROR(R.string.utilLib_error_syntaxError),
        FAILED_UNKNOWN_ERROR(R.string.utilLib_error_unknown),
        FAILED_URI_NOT_FOUND(R.string.utilLib_error_uriNotFound);

        private final int mStringResId;

        Result(int stringResId) {
            mStringResId = stringResId;
        }
    }

    public interface ParserListener {
        void onParseCancelled(Parser source);

        void onParseFailed(Parser source, Result result);

        void onParseSuccess(Parser source);
    }

    // Uses the runtime subclass name, so log lines identify the concrete parser.
    public final String TAG = getClass().getSimpleName();

    protected ParserTask mParserAsyncTask;
    protected Context mContext;
    protected String mStrToParse;
    protected Uri mUriToParse;
    private ParserListener mParserListener;
    private BroadcastReceiver mDownloadBroadcastReceiver;
    private Result mResult;

    // The download service reports every download to its listeners. The URI check ignores the ones
    // for other resources. The listener removes itself after the first matching event, so each
    // parseAsync reacts to one download outcome.
    private DownloadService.IListener mDownloadListener = new DownloadService.IListener() {
        @Override
        public void onFileReady(Uri uri, DownloadItem downloadItem, FileReadyDetails details) {
            if (NetUtil.equals(uri, getUri())) {
                // The cache file is ready, begin the parsing
                unregisterDownloadBroadcastReceiver();
                final File CACHE_FILE = downloadItem.getCacheFile();

                // The old task keeps its back-reference to this parser, so its onCancelled still
                // reports CANCELLED here.
                if (mParserAsyncTask != null) {
                    mParserAsyncTask.cancel(true);
                }

                Log.i(TAG, "File downloaded. Start parsing: " + uri);
                mParserAsyncTask = createParserAsyncTask();
                // Without this back-reference, the task's result would never reach
                // onParseFinished.
                mParserAsyncTask.mParser = Parser.this;
                mParserAsyncTask.execute(CACHE_FILE);

                DownloadServiceHelper.removeListener(mDownloadListener);
            }
        }

        @Override
        public void onFileUnavailable(Uri uri, FileUnavailableDetails details) {
            if (NetUtil.equals(uri, getUri())) {
                // The download failed, forward the error.
                Log.i(TAG, "File downloaded failed. Ignored parsing: " + uri);
                // Download failure details without a specific mapping become FAILED_UNKNOWN_ERROR.
                Result parseResult = DownloadErrorToParserResult(details);
                onParseFinished(parseResult);

                DownloadServiceHelper.removeListener(mDownloadListener);
            }
        }
    };


    public Parser(Context context) {
        mContext = context;
    }


    // Cancels before detaching the task, so the pending onCancelled finds mParser null and no
    // callback reaches the cleared listener. After this call, getContext returns null.
    public void release() {
        cancel();

        if (mDownloadBroadcastReceiver != null) {
            unregisterDownloadBroadcastReceiver();
            mDownloadBroadcastReceiver = null;
        }

        if (mParserAsyncTask != null) {
            mParserAsyncTask.mParser = null;
            mParserAsyncTask = null;
        }

        mContext = null;
        mParserListener = null;
    }


    // Leaves the field set. Only release clears it.
    private void unregisterDownloadBroadcastReceiver() {
        if (mDownloadBroadcastReceiver != null) {
            // Ensure to clear the pending broadcast
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadBroadcastReceiver);
        }
    }


    /**
     * Return the Uri used to download and parse the data.
     *
     * @return URI from where the data is downloaded before being parsed.
     */
    public Uri getUri() {
        return mUriToParse;
    }


    /**
     * Set the Uri used to download and parse the data. Setting it discards the string to parse.
     *
     * @param uri Uri of the resource to download and parse.
     */
    public void setUri(Uri uri) {
        // If the fetched URL changed, the Uri is set.
        if (!NetUtil.equals(mUriToParse, uri)) {
            // The URI and the string are alternative sources: setting one clears the other.
            // Setting an unchanged value leaves the other source as it is.
            mStrToParse = null;
            mUriToParse = uri;
        }
    }


    /**
     * Return the string that will be parsed.
     *
     * @return String to parse.
     */
    public String getStringToParse() {
        return mStrToParse;
    }


    /**
     * Set the XML data string to parse. In order to have an effect, the data string must be different than
     * the current one. If a the URI was set, it will be discarded in order to use the provided xml source.
     *
     * @param strToParse XML data string to parse. If set to null, the URI is needed.
     */
    public void setStringToParse(String strToParse) {
        // If the string changed, it replaces the Uri.
        if (!StringUtil.equals(mStrToParse, strToParse)) {
            mUriToParse = null;
            mStrToParse = strToParse;
        }
    }


    /**
     * @return Returns the context given to this parser.
     * @hide
     */
    public Context getContext() {
        return mContext;
    }


    private static Result DownloadErrorToParserResult(DownloadService.IListener.FileUnavailableDetails details) {
        // Translate the download result to a parsing result
        Result parseResult;

        switch (details) {
            case INVALID_URI:
                parseResult = Result.FAILED_INVALID_URI;
                break;

            case NETWORK_UNREACHABLE:
                parseResult = Result.FAILED_NETWORK_ERROR;
                break;

            case URI_NOT_FOUND:
                parseResult = Result.FAILED_URI_NOT_FOUND;
                break;

            default:
                parseResult = Result.FAILED_UNKNOWN_ERROR;
                break;
        }

        return parseResult;
    }


    /**
     * Parse the XML data.
     */
    public void parseAsync() {
        // mResult is cleared so that isParsedDataAvailable is false until a new result arrives. A
        // string source takes priority over a URI.
        cancel();
        mResult = null;

        // If the string to parse is available, use it
        String strToParse = getStringToParse();

        if (strToParse != null) {
            // Force the cancellation of the last parsing of data
            if (mParserAsyncTask != null) {
                mParserAsyncTask.cancel(true);
            }

            // Execute the AsyncTask
            Log.i(TAG, "PStart parsing string.");
            mParserAsyncTask = createParserAsyncTask();
            mParserAsyncTask.mParser = Parser.this;
            mParserAsyncTask.execute(strToParse);
        }
        // Otherwise, if an Uri is available, use it
        else {
            Uri uri = getUri();
            if (uri == null) {
                // With neither source set, the failure is reported synchronously through the
                // listener.
                onParseFinished(Result.FAILED_INVALID_URI);
            } else {
                // Registered before the request, so a result delivered right away still reaches
                // this parser.
                DownloadServiceHelper.addListener(mDownloadListener);
                DownloadServiceHelper.get(getUri(), DownloadService.DownloadFlag.NEVER_REDOWNLOAD, DownloadService.CacheType.ASSETS);
            }
        }
    }


    /**
     * Cancel the parsing.
     */
    public void cancel() {
        // AsyncTask.cancel leads to onCancelled, which reports CANCELLED through onParseFinished.
        unregisterDownloadBroadcastReceiver();
        DownloadServiceHelper.removeListener(mDownloadListener);
        if (mParserAsyncTask != null) {
            mParserAsyncTask.cancel(true);
        }
    }


    /**
     * Create a parsing ASyncTask.
     *
     * @return ASyncTask
     */
    protected abstract ParserTask createParserAsyncTask();


    public void setParserListener(ParserListener listener) {
        mParserListener = listener;
    }


    /**
     * Called when the parsing is finished.
     *
     * @param result Success state.
     */
    protected void onParseFinished(Result result) {
        // The result is recorded even when no listener is set. Every result other than SUCCESS and
        // CANCELLED goes to onParseFailed.
        Log.i(TAG, "onParseFinished: " + result);

        mResult = result;

        if (mParserListener != null) {
            switch (mResult) {
                case SUCCESS:
                    mParserListener.onParseSuccess(Parser.this);
                    break;

                case CANCELLED:
                    mParserListener.onParseCancelled(Parser.this);
                    break;

                default:
                    mParserListener.onParseFailed(Parser.this, result);
                    break;
            }
        }
    }


    /**
     * Tells if the parsed data is available.
     *
     * @return True if the parsed data is available, otherwise False.
     */
    protected boolean isParsedDataAvailable() {
        // Needs both a task and a SUCCESS result. A failure in the download path alone never makes
        // this true.
        return (mParserAsyncTask != null && mResult == Result.SUCCESS);
    }


    /**
     * ASyncTask used to parse the XML data.
     */
    protected abstract static class ParserTask extends AsyncTask<Object, Void, Result> {
        protected Parser mParser;
        protected String TAG = getClass().getSimpleName();

        @Override
        protected void onCancelled() {
            // mParser is cleared after reporting, so each task reports at most once. It is already
            // null when the parser was released.
            if (mParser != null) {
                mParser.onParseFinished(Result.CANCELLED);
            }
            mParser = null;
        }

        @Override
        protected void onPostExecute(Result parseResult) {
            if (mParser != null) {
                mParser.onParseFinished(parseResult);
            }
            mParser = null;
        }
    }
}
