package com.brivalor.util;

import android.net.Uri;

/**
 * Class for networking-related utilities
 */
public abstract class NetUtil
{
    /**
     * Tests Uris for equality
     */
    public static boolean equals(final Uri pUri1, final Uri pUri2)
    {
        // The same reference, including both null, is equal. Exactly one null is unequal.
        if (pUri1 == pUri2)
            return true;

        if (pUri1 == null || pUri2 == null)
            return false;

        return pUri1.equals(pUri2);
    }
}
