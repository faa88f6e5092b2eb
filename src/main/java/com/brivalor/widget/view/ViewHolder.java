/*
 * Base class for binding a Bundle to the views of one layout. Subclasses register updaters in
 * their constructors, each tied to one view found under the root. update then runs the updaters in
 * registration order with the same bundle. Image updaters share one resized-image map, which the
 * holder creates lazily if none was passed in. release drops the updaters and the map.
 */
package com.brivalor.widget.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivalor.data.StationBundle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ViewHolder {

    /**
     * Insertion order is the order in which views are updated.
     */
    protected ArrayList<ViewUpdater<?>> mViewUpdaterList;
    protected HashMap<String, Bitmap> mResizedImagesCache;
    protected View mRootView;

    // INNER
    // ==============================================================================
    protected abstract static class ViewUpdater<V extends View> {
        protected V mView;

        ViewUpdater(V view) {
            mView = view;
        }


        public abstract void update(Bundle bundle);
    }


    protected static class TextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;


        TextViewUpdater(TextView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
        }


        @Override
        public void update(Bundle bundle) {
            // A null bundle shows no text. ViewHolder.update never passes null, because it
            // substitutes an empty Bundle.
            String localizedText = (bundle == null) ? null : StationBundle.getLocalizedString(bundle, mBundleKey);
            mView.setText(localizedText);
        }
    }


    protected static class DownloadableImageViewUpdater extends ViewUpdater<DownloadableImageView> {
        private String mBundleKeyDefaultResId;
        private String mBundleKeyTintColor;
        private String mBundleKeyUri;
        private HashMap<String, Bitmap> mResizedImagesCache;


        DownloadableImageViewUpdater(DownloadableImageView view) {
            super(view);
        }


        @Override
        public void update(Bundle bundle) {
            // Clear
            mView.clearDefaultImageResource();
            mView.clearDownloadedImage();
            mView.setResizedImagesCache(mResizedImagesCache);

            // Set the image's content
            int packagedImageResId = bundle.getInt(mBundleKeyDefaultResId);
            mView.setDefaultImageResource(packagedImageResId);
            // A missing key yields null, which clears the download and leaves only the default
            // image.
            Uri remoteImageUri = bundle.getParcelable(mBundleKeyUri);
            mView.setRemoteImageUri(remoteImageUri);

            // Background color
            int tintColor = bundle.getInt(mBundleKeyTintColor, Color.TRANSPARENT);
            mView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }


        public void setBundleKeyDefaultResId(String bundleKey) {
            mBundleKeyDefaultResId = bundleKey;
        }


        public void setBundleKeyTintColor(String bundleKey) {
            mBundleKeyTintColor = bundleKey;
        }


        public void setBundleKeyUri(String bundleKey) {
            mBundleKeyUri = bundleKey;
        }


        public void setResizedImagesCache(HashMap<String, Bitmap> cacheMap) {
            mResizedImagesCache = cacheMap;
        }
    }


    // PUBLIC
    // ==============================================================================
    public ViewHolder(View rootView, HashMap<String, Bitmap> resizedImagesCache) {
        mRootView = rootView;
        mResizedImagesCache = resizedImagesCache;
        mViewUpdaterList = new ArrayList<>();
    }


    public void release() {
        // Call this last, because update and the add methods use the list that is dropped here.
        if (mViewUpdaterList != null) {
            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }
        if (mResizedImagesCache != null) {
            mResizedImagesCache = null;
        }
    }


    public void update(Bundle bundle) {
        if (bundle == null) {
            // An empty bundle lets each updater read default values instead of handling null.
            bundle = new Bundle();
        }

        for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
            viewUpdater.update(bundle);
        }
    }


    protected HashMap<String, Bitmap> getResizedImagesCache() {
        // Created on first need, so every image updater of this holder shares one map.
        if (mResizedImagesCache == null) {
            mResizedImagesCache = new HashMap<String, Bitmap>();
        }
        return mResizedImagesCache;
    }


    public void addTextViewUpdater(View rootView, int viewId, String bundleStringKey) {
        TextView view = (TextView) rootView.findViewById(viewId);
        // Views absent from the layout get no updater, which lets one holder class serve layouts
        // that omit some fields.
        if (view != null) {
            TextViewUpdater textViewUpdater = new TextViewUpdater(view, bundleStringKey);
            mViewUpdaterList.add(textViewUpdater);
        }
    }


    public void addTextViewUpdater(int viewId, String bundleStringKey) {
        addTextViewUpdater(mRootView, viewId, bundleStringKey);
    }


    public void addDownloadableImageViewUpdater(View rootView, int viewId, String defaultImageResIdBundleKey, String bundleKeyUri, String bundleKeyBackgroundTint) {
        // The id must resolve to a DownloadableImageView because of the cast. If the lookup
        // returns null, nothing is added.
        DownloadableImageView view = (DownloadableImageView) rootView.findViewById(viewId);
        if (view != null) {
            DownloadableImageViewUpdater imageViewUpdater = new DownloadableImageViewUpdater(view);
            imageViewUpdater.setBundleKeyDefaultResId(defaultImageResIdBundleKey);
            imageViewUpdater.setBundleKeyTintColor(bundleKeyBackgroundTint);
            imageViewUpdater.setBundleKeyUri(bundleKeyUri);
            imageViewUpdater.setResizedImagesCache(getResizedImagesCache());
            mViewUpdaterList.add(imageViewUpdater);
        }
    }


    public void addDownloadableImageViewUpdater(int viewId, String defaultImageResIdBundleKey, String bundleKeyUri, String bundleKeyBackgroundTint) {
        addDownloadableImageViewUpdater(mRootView, viewId, defaultImageResIdBundleKey, bundleKeyUri, bundleKeyBackgroundTint);
    }
}
