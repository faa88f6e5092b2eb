/*
 * Data record with one integer field and five string fields, logged under the tag
 * "PodcastCategory".
 */
package com.td.prisa.data;

/**
 * Podcast category data.
 */
public class PodcastCategory extends Data {

    @Override
    protected int getIntFieldCount() {
        return 1;
    }

    @Override
    protected int getStringFieldCount() {
        return 5;
    }

    @Override
    protected String getLogTag() {
        return "PodcastCategory";
    }
}
