/*
 * Data record with one integer field and four string fields, logged under the tag "Channel".
 */
package com.td.prisa.data;

/**
 * Channel data.
 */
public class Channel extends Data {

    @Override
    protected int getIntFieldCount() {
        return 1;
    }

    @Override
    protected int getStringFieldCount() {
        return 4;
    }

    @Override
    protected String getLogTag() {
        return "Channel";
    }
}
