/*
 * A program entry adds start and end timestamps to the fields that Data holds, tells Data it has
 * two int and five string fields, and resets the timestamps whenever Data's fields are cleared.
 */
package com.td.prisa.data;

/**
 * Program guide entry: Data fields plus the start and end timestamps in milliseconds.
 */
public class Program extends Data {

    private long mStartTimestamp;
    private long mEndTimestamp;

    @Override
    public void clear() {
        // super.clear resets the inherited fields first; afterwards a cleared entry reads 0 for
        // both timestamps.
        super.clear();
        mStartTimestamp = 0;
        mEndTimestamp = 0;
    }

    public long getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        mStartTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return mEndTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        mEndTimestamp = endTimestamp;
    }

    @Override
    protected int getIntFieldCount() {
        // Two int fields (keys 0 and 1) and five string fields (keys 0 to 4).
        return 2;
    }

    @Override
    protected int getStringFieldCount() {
        return 5;
    }

    @Override
    protected String getLogTag() {
        return "Program";
    }
}
