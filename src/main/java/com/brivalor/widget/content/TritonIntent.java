package com.brivalor.widget.content;

import android.content.Intent;

/**
 * Intent subclass that adds no members, so it behaves exactly like Intent.
 */
public class TritonIntent extends Intent {
}
