/*
 * Base fragment for widgets: it inflates the subclass layout, fills the station views from the
 * activity's active station and keeps them current through station-change events, and broadcasts
 * an intent whenever it is shown or hidden. Registration happens in onActivityCreated and is
 * undone in onDestroyView. getTitle uses the subclass's label unless a "ForcedTitle" argument
 * overrides it.
 */
package com.brivalor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.Assert;
import com.brivalor.widget.view.StationViewHolder;

public abstract class Widget
        extends Fragment
        implements MainActivity.OnStationChangedListener {

    /**
     * Runtime simple name, so logs name the concrete subclass.
     */
    protected final String TAG = getClass().getSimpleName();
    protected StationViewHolder mStationViewsUpdater;


    @Override public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(getMainLayoutResId(), container, false);
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because the activity's station data is needed as
        // well.
        mStationViewsUpdater = new StationViewHolder(getView(), null);
        mStationViewsUpdater.update(getMainActivity().getActiveStationBundle());
        getMainActivity().addOnStationChangedListener(this);
    }


    @Override public void onDestroyView() {
        // Unregistering first stops station events from reaching the holder after it is released.
        getMainActivity().removeOnStationChangedListener(this);
        if(mStationViewsUpdater != null){
            mStationViewsUpdater.release();
            mStationViewsUpdater = null;
        }

        super.onDestroyView();
    }


    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Activity activity = getActivity();
        if(activity != null) {
            // The broadcast carries the visibility, the inverse of hidden, and this fragment's id.
            Intent intent = new Intent();
            intent.setAction("widget.intent.action.VISIBILITY");
            intent.putExtra("widget.intent.extra.bool.visible", !hidden);
            intent.putExtra("widget.intent.extra.int.id", getId());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.sendBroadcast(intent);
        }
    }


    @Override public void onStationChanged(MainActivity mainActivity, Bundle stationBundle) {
        // Null after onDestroyView, so late events are ignored.
        if(mStationViewsUpdater != null){
            mStationViewsUpdater.update(stationBundle);
        }
    }








    protected abstract int getMainLayoutResId();
    public abstract int getDefaultLabelResId();


    protected final MainActivity getMainActivity(){
        // The cast throws ClassCastException when the host is not a MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        Assert.assertNotNull(mainActivity);
        return mainActivity;
    }

    /**
     * Example: with no arguments the result is null even if the label exists; with arguments but a
     * missing label resource, the result is null unless "ForcedTitle" is set, which always wins.
     */
    public String getTitle(Context context) {
        Bundle widgetBundle = getArguments();
        if(widgetBundle == null)
            return null;
        else {
            String title = null;
            try {
                title = context.getResources().getString(getDefaultLabelResId());
            } catch (Resources.NotFoundException e) {
                // Ignore
            }

            String forcedTitle = widgetBundle.getString("ForcedTitle");
            if (forcedTitle != null)
                title = forcedTitle;

            return title;
        }
    }

}
