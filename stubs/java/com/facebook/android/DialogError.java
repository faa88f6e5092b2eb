/*
 * Stand-in for the Facebook Android SDK's dialog error (see Facebook.java).
 */
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * Error code and URL survive only inside the message text.
     */
    public DialogError(String message, int errorCode, String failingUrl) {
        super(message + " (" + errorCode + ", " + failingUrl + ")");
    }
}
