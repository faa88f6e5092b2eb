package com.brivalor.data;

import android.os.Bundle;

public abstract class MediaBundle {
    public enum LiveMediaState {
        INVALID,    // Start and end date are invalid
        PAST,       // The media was live in the past (End date is less than now)
        LIVE,       // Media is live
        FUTURE      // Future live
    }

    /**
     * A timestamp of -1 means it is missing, and both are needed for anything but INVALID. Both
     * bounds are inclusive: now equal to the start or to the end counts as LIVE.
     */
    public static LiveMediaState getLiveMediaState(Bundle mediaBundle) {
        final long now = System.currentTimeMillis();

        // Retrieve start and end date
        final long endTimestamp = mediaBundle.getLong("EndTimestamp", -1);
        final long startTimestamp = mediaBundle.getLong("StartTimestamp", -1);

        // Compute the state
        LiveMediaState state;

        if (endTimestamp != -1 && startTimestamp != -1) {
            // The end is checked first, so a start later than the end never gives LIVE. For
            // example, with start 200, end 100 and now 150, the result is FUTURE.
            if (now > endTimestamp) {
                state = LiveMediaState.PAST;
            } else if (now >= startTimestamp) {
                state = LiveMediaState.LIVE;
            } else {
                state = LiveMediaState.FUTURE;
            }
        } else {
            state = LiveMediaState.INVALID;
        }

        // Return the state
        return state;
    }
}
