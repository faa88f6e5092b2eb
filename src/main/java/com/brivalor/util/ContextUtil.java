/*
 * Walks from a context down through the base contexts of ContextWrappers until it reaches one that
 * is a FragmentActivity.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;

public final class ContextUtil {

    private ContextUtil() {
    }

    /** The FragmentActivity behind a possibly wrapped context, or null when there is none. */
    public static FragmentActivity getActivity(Context context) {
        while (context != null) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            // A context that is not a wrapper ends the walk, so the loop stops and null is
            // returned.
            context = (context instanceof ContextWrapper) ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
