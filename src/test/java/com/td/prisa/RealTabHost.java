package com.td.prisa;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost and TabSpec shadows keep the tabs to itself and leaves the TabWidget
 * empty, where Android adds each tab's indicator to it. These shadows, named in
 * robolectric.properties, let the framework's TabHost run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab specs too run as the framework's. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
