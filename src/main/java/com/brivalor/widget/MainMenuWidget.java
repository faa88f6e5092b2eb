/*
 * Shows the host activity's widget list in a single-choice ListView and switches the active widget
 * when a row is tapped. onCreateView finds the list, empty and loading views. onActivityCreated
 * registers for widget-change events, fills the list through update() and then calls
 * setLoading(false) to reveal either the list or the empty view. Station and widget changes both
 * funnel into update(), which rebuilds the adapter only for a new list object and always re-checks
 * the active row. onDestroyView unregisters and forgets the list so a recreated view gets a fresh
 * adapter.
 */
package com.brivalor.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class MainMenuWidget
        extends Widget
        implements AdapterView.OnItemClickListener, MainActivity.OnWidgetChangedListener {

    /**
     * Whether tapping a row hides this fragment. Both onInflate and onCreate default it to true,
     * but a fragment created without arguments and not declared in a layout keeps the Java default
     * of false.
     */
    protected boolean       mHideOnItemClick;
    /**
     * List last handed to the adapter, compared by reference in update() so the adapter is rebuilt
     * only when the activity returns a different list object; reset to null when the view is
     * destroyed.
     */
    private ArrayList<Bundle> mWidgetBundleList;

    protected ListView mListView;
    protected View mEmptyView;
    protected View mLoadingView;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // Runs only when arguments exist; otherwise the value set in onInflate, if any, stays.
            mHideOnItemClick = getArguments().getBoolean("HideOnItemSelected", true);
        }
    }


    @Override public void
    onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.MainMenuWidget);
        // It defaults to hiding on click.
        mHideOnItemClick = typedArray.getBoolean(R.styleable.MainMenuWidget_hideOnItemSelected, true);
        // A TypedArray must be recycled once read.
        typedArray.recycle();
    }


    @Override public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The inflated layout must contain all three ids below; a missing list id makes the
        // setChoiceMode call throw a NullPointerException.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mEmptyView = view.findViewById(R.id.widgetLib_commonList_textView_noItem);
        mLoadingView  = view.findViewById(R.id.widgetLib_commonList_progressBar_loading);
        mListView = (ListView)view.findViewById(R.id.widgetLib_commonList_listView);
        // Single choice lets updateCheckedItem mark exactly one row, the active widget.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setItemsCanFocus(false);
        mListView.setOnItemClickListener(this);

        return view;
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // update() needs mListView from onCreateView; setLoading(false) must follow it because it
        // picks the list or the empty view from the adapter's item count.
        getMainActivity().addOnWidgetChangedListener(this);
        update();
        setLoading(false);
    }


    @Override public void onDestroyView() {
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            mainActivity.removeOnWidgetChangedListener(this);
        }

        if(mListView != null) {
            // Detach the listener and adapter so the destroyed list no longer refers back to this
            // fragment or the widget list. Forgetting the list lets update() give a new view its
            // adapter.
            mListView.setOnItemClickListener(null);
            mListView.setAdapter(null);
            mListView = null;
            mWidgetBundleList = null;
        }

        super.onDestroyView();
    }


    @Override public void
    onStationChanged(MainActivity mainActivity, Bundle stationBundle) {
        // The base class refreshes the station views first, then the list and checked row are
        // refreshed.
        super.onStationChanged(mainActivity, stationBundle);
        update();
    }


    @Override public void
    onWidgetChanged(MainActivity mainActivity, Bundle widgetBundle) {
        update();
    }


    @Override public void
    onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = getMainActivity();

        if(mainActivity != null && !mainActivity.isFinishing()) {
            // The row position is used directly as the activity's widget index, which holds
            // because the adapter is built from that same list.
            mainActivity.setActiveWidgetFromIdx(position);

            if (mHideOnItemClick) {
                // A failed hide, for example a commit after the activity saved its state, is
                // passed to Assert.fail rather than propagated.
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.hide(this);
                    ft.commit();
                } catch (Exception e) {
                        Assert.fail(e);
                }
            }
        }
    }








    public int getDefaultLabelResId() {
        return R.string.widgetLib_mainMenu_label;
    }


    protected int getWidgetListItemLayout() {
        return android.R.layout.simple_list_item_single_choice;
    }



    /**
     * Uses mListView without a null check, so it is only valid while the view exists.
     */
    private void updateCheckedItem() {
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            mListView.setItemChecked(mainActivity.getActiveWidgetIdx(), true);
        }
    }


    /**
     * Example: on the first call mWidgetBundleList is null and the activity returns a list, so an
     * adapter is built; a later call returning the same object skips straight to
     * updateCheckedItem. If the activity returns null, null equals null and no adapter is set.
     */
    protected void update() {
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            ArrayList<Bundle> widgetBundleList = mainActivity.getWidgetBundleList();
            if (mWidgetBundleList != widgetBundleList){
                mWidgetBundleList = widgetBundleList;
                WidgetAdapter widgetListAdapter = new WidgetAdapter(mainActivity, getWidgetListItemLayout(), mWidgetBundleList);
                mListView.setAdapter(widgetListAdapter);
            }
            updateCheckedItem();
        }
    }


    /**
     * Hides all three views, then shows exactly one: the loading view when loading, else the empty
     * view when there is no adapter or it has zero items, else the list.
     */
    protected void setLoading(boolean loading) {
        mEmptyView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        if(loading) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        else {
            if(mListView.getAdapter() == null || mListView.getAdapter().getCount() == 0)
                mEmptyView.setVisibility(View.VISIBLE);
            else
                mListView.setVisibility(View.VISIBLE);
        }

    }




    /**
     * Returns null when no fragment has this id.
     */
    public static MainMenuWidget getMainMenuWidget(FragmentManager fm) {
        return (MainMenuWidget)fm.findFragmentById(R.id.widgetLib_mainMenu_fragment);
    }


    /**
     * Hides a visible menu and shows a hidden one; a fragment that is neither, such as one not
     * added, is left unchanged.
     */
    public void toggleMainMenuVisibility(FragmentActivity activity) {
        try {
            if (isVisible()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(this);
                ft.commit();
            } else if (isHidden()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.show(this);
                ft.commit();
            }
        } catch (Exception e) {
            Assert.fail(e);
        }
    }

}
