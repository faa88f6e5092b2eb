/*
 * Stores stream media and container types in a Bundle as enum constant names and converts them
 * back to enums.
 */
package com.brivalor.data;

import android.os.Bundle;

/**
 * @hide
 */
public abstract class MediaStreamBundle {
    public enum ContainerType {
        NONE,
        FLV,
        SHOUTCAST
    }

    public enum MediaType {
        UNKNOWN,
        AAC,
        MP3
    }

    public static void setMediaType(Bundle bundle, MediaType type) {
        // A null type throws a NullPointerException.
        bundle.putString("MediaType", type.toString());
    }

    public static MediaType getMediaType(Bundle bundle) {
        final String STREAM_TYPE = bundle.getString("MediaType");
        // A missing key yields null rather than UNKNOWN, and a stored name matching no constant
        // makes valueOf throw IllegalArgumentException.
        return (STREAM_TYPE == null) ? null : MediaType.valueOf(STREAM_TYPE);
    }

    public static void setContainerType(Bundle bundle, ContainerType type) {
        bundle.putString("ContainerType", type.toString());
    }

    public static ContainerType getContainerType(Bundle bundle) {
        final String CONTAINER = bundle.getString("ContainerType");
        return (CONTAINER == null) ? null : ContainerType.valueOf(CONTAINER);
    }
}
