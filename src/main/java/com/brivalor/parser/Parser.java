/*
 * Parsers built on this base hold a Uri to read and a list of listeners. A subclass starts work in
 * parseAsync and, when the work ends, calls notifyParsePostExecute with a ParseResult, which every
 * registered listener receives along with the parser. Each ParseResult carries the string resource
 * id of its message. release cancels first and then empties the list, so no listener hears of that
 * parse or any later one until listeners are added again.
 */
package com.brivalor.parser;

import android.net.Uri;

import com.brivalor.widget.R;

import java.util.ArrayList;

/**
 * Base of the parsers that report to listeners once a parse ends.
 */
public abstract class Parser {

    /** How a parse ended; each result names the string resource of its user-facing message. */
    public enum ParseResult {
        SUCCESS(R.string.utilLib_success),
        CANCELLED(R.string.utilLib_cancelled),
        APPCONFIG_TOO_OLD(R.string.dataLib_error_appconfigTooOld),
        INVALID_URI(R.string.utilLib_error_invalidUri),
        NETWORK_ERROR(R.string.utilLib_error_network),
        SYNTAX_ERROR(R.string.utilLib_error_syntaxError),
        URI_NOT_FOUND(R.string.utilLib_error_uriNotFound),
        UNKNOWN_ERROR(R.string.utilLib_error_unknown);

        private final int mStringResId;

        ParseResult(int stringResId) {
            mStringResId = stringResId;
        }

        public int getStringResId() {
            return mStringResId;
        }
    }

    public interface ParserListener {
        void onParserPostExecute(Parser parser, ParseResult parseResult);
    }

    /**
     * Set per instance from the runtime class, so each subclass logs under its own simple name
     * rather than "Parser".
     */
    public final String TAG = getClass().getSimpleName();

    private final ArrayList<ParserListener> mParserListeners = new ArrayList<ParserListener>();
    private Uri mUri;

    public void addParserListener(ParserListener listener) {
        // A listener added twice keeps one entry and so is told once per parse; contains compares
        // with the listener's equals.
        if (!mParserListeners.contains(listener)) {
            mParserListeners.add(listener);
        }
    }

    public void removeParserListener(ParserListener listener) {
        // Removes the first equal entry; removing a listener that was never added changes nothing.
        mParserListeners.remove(listener);
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Starts parsing getUri(); the end is reported through notifyParsePostExecute. */
    public abstract void parseAsync();

    /** Stops a parse in progress; nothing is reported for it. */
    public abstract void cancel();

    /** Cancels and forgets the listeners. */
    public void release() {
        cancel();
        mParserListeners.clear();
    }

    protected void notifyParsePostExecute(ParseResult parseResult) {
        // A copy, so a listener may remove itself or release the parser while being told.
        for (ParserListener listener : new ArrayList<ParserListener>(mParserListeners)) {
            // Each listener gets the parser as the first argument, so one listener can tell
            // several parsers apart.
            listener.onParserPostExecute(this, parseResult);
        }
    }
}
