/*
 * Holds only the enum of companion advertisement resource kinds.
 */
package com.brivalor.data.vast;

/**
 * Type of companion advertisement.
 */
public abstract class CompanionAdBundle {
    public enum CompanionAdType {
        HTML_RESOURCE,
        IFRAME,
        STATIC_RESOURCE
    }
}
