/*
 * Shows, in a row's label views, the title of the widget that a row's bundle describes. The
 * constructor registers an updater for each label view present in the row layout. Each updater
 * rebuilds the widget from the bundle it is given and writes that widget's title.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivalor.widget.MainActivity;
import com.brivalor.widget.R;
import com.brivalor.widget.Widget;

import java.util.HashMap;

public class WidgetViewHolder extends ViewHolder {

    public WidgetViewHolder(View rootView, HashMap<String, Bitmap> resizedImagesCache) {
        super(rootView, resizedImagesCache);

        // Both ids are tried, so either the library's title view or a stock text1 layout works; a
        // layout with both gets two updaters.
        final TextView titleView = (TextView) rootView.findViewById(R.id.widgetLib_widgetBundle_textView_title);
        addWidgetLabelUpdater(titleView);

        final TextView text1View = (TextView) rootView.findViewById(android.R.id.text1);
        addWidgetLabelUpdater(text1View);
    }


    private void addWidgetLabelUpdater(TextView widgetLabelView) {
        // A layout without this view gives null, and no updater is added for it.
        if (widgetLabelView != null) {
            final WidgetLabelUpdater textViewUpdater = new WidgetLabelUpdater(widgetLabelView);
            mViewUpdaterList.add(textViewUpdater);
        }
    }


    private static class WidgetLabelUpdater extends ViewHolder.ViewUpdater<TextView> {

        WidgetLabelUpdater(TextView view) {
            super(view);
        }

        @Override
        public void update(Bundle bundle) {
            if (mView != null) {
                final Context context = mView.getContext();
                final Widget widgetFragment = MainActivity.createWidgetFragment(context, bundle);

                // A bundle that yields no widget leaves label null, so setText clears any title
                // left from an earlier bundle.
                String label = null;
                if (widgetFragment != null)
                    label = widgetFragment.getTitle(context);
                mView.setText(label);
            }
        }
    }

}
