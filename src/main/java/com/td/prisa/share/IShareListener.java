package com.td.prisa.share;

/**
 * Listener interface for the share events.
 */
interface IShareListener {

    /**
     * Called when an activity is touched.
     *
     * @param shareTargetID The ID of the activity target.
     */
    void onShareActivityTouched(int shareTargetID);
}
