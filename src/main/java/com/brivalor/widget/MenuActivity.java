/*
 * Replaces the widget shown in the activity's container when a menu index is chosen.
 * setActiveWidgetFromIdx validates the index, records it, builds the fragment with
 * createWidgetFragment, empties the back stack, swaps the container's fragment tagged with its
 * title, and notifies widget-change listeners.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class MenuActivity extends MainActivity {


    @Override
    public void setActiveWidgetFromIdx(int widgetIdx) {

        // Only switch when the index is valid and differs from the active widget.

        ArrayList<Bundle> widgetBundleList = getWidgetBundleList();
        // Example with three widgets: indexes -1 and 3 are rejected, and re-selecting the already
        // active index does nothing.
        if(    widgetBundleList != null
            && widgetIdx >= 0
            && widgetIdx < widgetBundleList.size()
            && mActiveWidgetIdx != widgetIdx){
            // Recorded before the fragment is built, so a null fragment still changes the active
            // index but skips the swap and notification.
            mActiveWidgetIdx = widgetIdx;

            Bundle widgetBundle = widgetBundleList.get(widgetIdx);
            Widget fragmentWidget = createWidgetFragment(this, widgetBundle);
            if(fragmentWidget != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                // Pop the whole widget back stack, root entry included

                if(fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry rootStackEntry = fragmentManager.getBackStackEntryAt(0);
                    int rootStackEntryId = rootStackEntry.getId();
                    // Popping up to the first entry inclusively and immediately leaves the stack
                    // empty before the replace below.
                    fragmentManager.popBackStackImmediate(rootStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // Replace the current widget fragment
                try {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(getWidgetContainerId(), fragmentWidget, fragmentWidget.getTitle(this));
                    ft.commit();
                } catch (Exception e) {
                    Assert.fail(e);
                }

                // On Widget Changed event
                notifyWidgetChanged(widgetBundle);
            }
        }
    }




    /**
     * Id of the view that hosts the widget fragments.
     */
    protected abstract int getWidgetContainerId();
}
