/*
 * Ties a toggle button to the shown or hidden state of a fragment in the hosting activity, found
 * by the id from the fragmentId XML attribute or setFragmentId. Checking the button shows the
 * fragment and unchecking hides it. While attached to a window, the button also listens for
 * visibility broadcasts that carry a matching id and applies them through the same setChecked
 * path. Every fragment lookup enables the button only if the fragment exists, so the button stays
 * disabled while the id matches nothing.
 */
package com.brivalor.widget.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivalor.util.Assert;
import com.brivalor.util.ContextUtil;
import com.brivalor.widget.R;

public class WidgetVisibilityToggleButton extends ToggleButton {
    private int mFragmentId;
    private FragmentManager mFragmentManager;


    public WidgetVisibilityToggleButton(Context context) {
        super(context);
        constructorCommon(context, null);
    }

    public WidgetVisibilityToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorCommon(context, attrs);
    }

    public WidgetVisibilityToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructorCommon(context, attrs);
    }


    /**
     * All three constructors run this after the superclass constructor. The button starts
     * disabled, and only findFragment enables it.
     */
    private void constructorCommon(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WidgetVisibilityToggleButton);
            mFragmentId = typedArray.getResourceId(R.styleable.WidgetVisibilityToggleButton_fragmentId, 0);
            typedArray.recycle();
        }

        // Edit mode is the layout preview, where fragment lookup and syncing are skipped.
        if (!isInEditMode()) {
            setEnabled(false);
            FragmentActivity activity = ContextUtil.getActivity(context);
            mFragmentManager = activity.getSupportFragmentManager();
            Assert.assertNotNull(mFragmentManager);

            // An id of 0 means none was given, so there is nothing to sync yet; onAttachedToWindow
            // syncs again later.
            if (mFragmentId != 0)
                update();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregistration in onDetachedFromWindow, so broadcasts
        // are handled only while attached. Calling update then re-reads the fragment state, which
        // may have changed while the button was detached.
        registerReceivers();
        update();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceivers();
    }


    private void registerReceivers() {
        final Context context = getContext();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("widget.intent.action.VISIBILITY");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(mBroadcastReceiver, intentFilter);
    }


    private void unregisterReceivers() {
        final Context context = getContext();
        context.unregisterReceiver(mBroadcastReceiver);
    }


    public int getFragmentId() {
        return mFragmentId;
    }


    public void setFragmentId(int fragmentId) {
        // This does not re-read the fragment. The new id takes effect on the next update,
        // broadcast or setChecked.
        mFragmentId = fragmentId;
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (!isInEditMode()) {
            FragmentTransaction ft;
            final Fragment fragment = findFragment();
            // Each branch commits only when the fragment's state differs from checked, so calling
            // setChecked with the current state commits nothing.
            if (fragment != null) {
                if (checked) {
                    if (fragment.isHidden()) {
                        // Allowed after the activity has saved its state, so the fragment keeps
                        // matching the button.
                        try {
                            ft = mFragmentManager.beginTransaction();
                            ft.show(fragment);
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                        }
                    }
                } else {
                    if (!fragment.isHidden()) {
                        try {
                            ft = mFragmentManager.beginTransaction();
                            ft.hide(fragment);
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra reads as 0, which matches only a button with no id set. A missing
            // visible extra reads as false and hides the fragment.
            int fragmentId = intent.getIntExtra("widget.intent.extra.int.id", 0);
            if (getFragmentId() == fragmentId) {
                boolean visible = intent.getBooleanExtra("widget.intent.extra.bool.visible", false);
                setChecked(visible);
            }
        }
    };


    /**
     * A hidden fragment makes the button unchecked. setChecked then finds the fragment already
     * hidden and commits nothing.
     */
    private void update() {
        final Fragment fragment = findFragment();
        if (fragment != null)
            setChecked(!fragment.isHidden());
    }


    /**
     * The enabled state is refreshed on every call, so each setChecked or update enables or
     * disables the button as the fragment appears or disappears.
     */
    private Fragment findFragment() {
        Fragment fragment;
        if (mFragmentManager == null) {
            setEnabled(false);
            fragment = null;
        } else {
            fragment = mFragmentManager.findFragmentById(getFragmentId());
            setEnabled(fragment != null);
        }

        return fragment;
    }
}
