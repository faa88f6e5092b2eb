/*
 * Base for records holding a fixed number of int and string fields addressed by index keys.
 * Subclasses fix the array sizes through the abstract count methods. The constructor allocates
 * both arrays and resets every slot to the INVALID sentinels, and setters check keys against those
 * counts.
 */
package com.td.prisa.data;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

/**
 * Generic class to store integer and string fields.
 */
public abstract class Data {

    protected static final String TAG = Data.class.getSimpleName();
    /**
     * Null marks an unset string; -111111 marks an unset int or a failed parse.
     */
    public static final String INVALID_STR = null;
    public static final int INVALID_INT = -111111;

    private int[] mIntFields;
    private String[] mStringFields;


    /**
     * Counts are read through overridable methods before the subclass constructor runs, so
     * overrides must return constants and not depend on subclass fields; a count of 0 leaves its
     * array null.
     */
    public Data() {
        if (getIntFieldCount() > 0)
            mIntFields = new int[getIntFieldCount()];
        if (getStringFieldCount() > 0)
            mStringFields = new String[getStringFieldCount()];
        clear();
    }


    /**
     * Reset all the field as "empty".
     */
    public void clear() {
        for (int i = 0; i < getIntFieldCount(); i++)
            mIntFields[i] = INVALID_INT;
        for (int i = 0; i < getStringFieldCount(); i++)
            mStringFields[i] = INVALID_STR;
    }


    public int getInt(int key) {
        // Key must be within 0 to count-1, checked with Assert.
        Assert.assertTrue(key >= 0 && key < getIntFieldCount());
        return mIntFields[key];
    }


    /**
     * Get the value of a field.
     */
    public String getString(int key) {
        return mStringFields[key];
    }


    public void setInt(int key, String value) {
        // Falls back to the sentinel on any parse failure, e.g. "42" gives 42, while "4.2", "" or
        // null give INVALID_INT.
        int intValue = INVALID_INT;
        try {
            intValue = Integer.parseInt(value);   
        }
        catch (Exception e) {
            // NOP
        }
        setInt(key, intValue);
    }


    public void setInt(int key, int value) {
        Assert.assertTrue(key >= 0 && key < getIntFieldCount());
        mIntFields[key] = value;
    }


    /**
     * Set the value of a field.
     */
    public void setString(int key, String value) {
        Assert.assertTrue(key >= 0 && key < getStringFieldCount());
        mStringFields[key] = value;
    }


    /**
     * Writes each field under the shared TAG, prefixed by the subclass tag, e.g. a cleared Channel
     * logs Channel: Integer_0 Value="-111111".
     */
    public void logAllFields() {
        final String LOG_TAG = getLogTag();

        Log.d(TAG, "-----------------------------------");
        for (int i = 0; i < getIntFieldCount(); i++) {
            Log.d(TAG, LOG_TAG + ": Integer_" + i + " Value=\"" + getInt(i) + "\"");
        }
        for (int i = 0; i < getStringFieldCount(); i++) {
            Log.d(TAG, LOG_TAG + ": String_" + i + " Value=\"" + getString(i) + "\"");
        }
    }


    protected abstract int getIntFieldCount();

    protected abstract String getLogTag();

    protected abstract int getStringFieldCount();
}
