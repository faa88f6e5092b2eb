/*
 * Binds a station bundle to a station layout. Six text views show localized fields, and an
 * optional favorite button both reflects and edits the bundle's Favorite flag. The button's
 * updater stores the bundle as the button's tag. The change listener reads that tag and passes it
 * to StationBundle.setFavoriteEnabled, so the listener always acts on the station bound most
 * recently.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.brivalor.data.StationBundle;
import com.brivalor.widget.R;

import java.util.HashMap;

public class StationViewHolder extends ViewHolder {
    // PRIVATE
    // ==============================================================================
    private static class FavoriteButtonUpdater extends ViewUpdater<CompoundButton> {
        FavoriteButtonUpdater(CompoundButton compoundButton) {
            super(compoundButton);
        }


        @Override
        public void update(Bundle bundle) {
            // The tag is set before setChecked because setChecked can fire the change listener,
            // which reads the tag. In the reverse order, the listener would receive the previous
            // station's bundle. A missing Favorite key reads as false.
            mView.setTag(bundle);
            mView.setChecked(bundle.getBoolean("Favorite"));
        }
    }


    // PUBLIC
    // ==============================================================================
    public StationViewHolder(View rootView, HashMap<String, Bitmap> resizedImagesCache) {
        super(rootView, resizedImagesCache);

        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_city, "City");
        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_country, "Country_ISO3166-2");
        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_description, "Description");
        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_genre, "Genre");
        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_language, "Language_ISO639-1");
        addTextViewUpdater(R.id.widgetLib_stationBundle_textView_name, "Name");

        CompoundButton favoriteButton = (CompoundButton) rootView.findViewById(R.id.widgetLib_stationBundle_compoundButton_favorites);
        if (favoriteButton != null) {
            // Handle user interaction
            favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Get the Bundle
                    Context context = buttonView.getContext();
                    // This is the bundle stored by FavoriteButtonUpdater on the latest update.
                    Bundle stationBundle = (Bundle) buttonView.getTag();
                    StationBundle.setFavoriteEnabled(context, stationBundle, isChecked);
                }
            });

            // Add view updater callback
            FavoriteButtonUpdater compoundButtonUpdater = new FavoriteButtonUpdater(favoriteButton);
            // Added after the text updaters, so it runs last in ViewHolder.update.
            mViewUpdaterList.add(compoundButtonUpdater);
        }
    }
}
