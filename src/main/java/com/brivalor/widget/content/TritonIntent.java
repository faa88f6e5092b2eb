package com.brivalor.widget.content;

import android.content.Intent;

/**
 * Intent subclass that adds no members, so it behaves exactly like Intent. Its constants name the
 * widget visibility broadcast that Widget and WidgetVisibilityToggleButton send.
 */
public class TritonIntent extends Intent {
    public static final String ACTION_WIDGET_VISIBILITY = "widget.intent.action.VISIBILITY";
    public static final String EXTRA_INT_ID = "widget.intent.extra.int.id";
}
