/*
 * Enumerates two cue point encodings that callers choose between.
 */
package com.brivalor.util;

public enum CuePointEncoding
{
    ANDOXML, STWCUE
}
