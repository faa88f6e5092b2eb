/*
 * Binds media bundle fields to the views of a media layout. The image view takes a default
 * resource id and an image Uri with no tint key, so its tint stays transparent. Six text views
 * take localized strings under the keys given, and views missing from the layout are skipped.
 */
package com.brivalor.widget.view;

import android.graphics.Bitmap;
import android.view.View;

import com.brivalor.widget.R;

import java.util.HashMap;

public class MediaViewHolder extends ViewHolder {

    public MediaViewHolder(View rootView, HashMap<String, Bitmap> resizedImagesCache) {
        super(rootView, resizedImagesCache);

        addDownloadableImageViewUpdater(R.id.widgetLib_mediaBundle_downloadableImageView_image, "DefaultImageResId", "ImageUri", null);
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_album, "Album");
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_artist, "Artist");
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_biography, "Biography");
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_description, "Description");
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_descriptionLong, "DesciptionLong");
        addTextViewUpdater(R.id.widgetLib_mediaBundle_textView_title, "Title");
    }
}
