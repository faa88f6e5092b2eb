/*
 * Turns a list of widget bundles into rows, each bound through a WidgetViewHolder. All holders
 * from one adapter share a single bitmap cache. Main and drop-down rows use the same layout until
 * setDropDownViewResource changes the drop-down one. New rows store their holder in the view tag
 * so recycled rows are rebound without another lookup.
 */
package com.brivalor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.widget.view.WidgetViewHolder;

import java.util.HashMap;
import java.util.List;

/**
 * Custom ArrayAdapter used to show the Widget list
 * You can override getView to create a custom row
 */
public class WidgetAdapter extends ArrayAdapter<Bundle> {

    /**
     * Shared by every holder of this adapter and discarded with it, so a new adapter starts with
     * an empty cache.
     */
    private HashMap<String, Bitmap>	mResizedImagesCache;
    private LayoutInflater		mInflater;
    private int mDropDownItemLayout;
    private int mItemLayout;

    public WidgetAdapter(Context context, int itemLayoutId, List<Bundle> widgetList){
        super(context, itemLayoutId, widgetList);
        init(context, itemLayoutId);
    }


    private void init(Context context, int itemLayoutId){
        mResizedImagesCache = new HashMap<String, Bitmap>();
        mInflater =	(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDropDownItemLayout = itemLayoutId;
        mItemLayout = itemLayoutId;
    }



    @Override public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Kept here because rows are inflated from these fields, not from the base class's copy.
        mDropDownItemLayout = resource;
    }


    @Override public View getView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent, mItemLayout);
    }


    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent, mDropDownItemLayout);
    }

    private View
    createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        WidgetViewHolder viewHolder;

        if (convertView == null) {
            // Adapter create view
            convertView = mInflater.inflate(resource, parent, false);
            viewHolder = new WidgetViewHolder(convertView, mResizedImagesCache);

            convertView.setTag(viewHolder);
        } else {
            // Reuse/Overwrite the view passed assuming that the design matches
            viewHolder = (WidgetViewHolder) convertView.getTag();
        }

        // Show the widget info
        Bundle widgetBundle = getItem(position);
        // Rebinding happens for both new and recycled rows, so a reused row never shows stale
        // data.
        viewHolder.update(widgetBundle);


        return convertView;
    }

}
