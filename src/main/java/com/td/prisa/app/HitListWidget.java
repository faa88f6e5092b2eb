/*
 * Shows the songs of a hit list loaded from the XML URL in the "Url" argument. onViewCreated binds
 * the list and its loading controller. onActivityCreated loads the placeholder cover, builds a
 * share dialog, starts an AsyncTask that parses the XML off the main thread, and sends an
 * analytics event. When parsing ends, the result becomes the list adapter if the view and activity
 * still exist, and loading is switched off. Each row shows cover, title, artist and position,
 * highlights first place, and opens the share dialog for its song.
 */
package com.td.prisa.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.R;
import com.td.prisa.share.ShareDialog;
import com.td.prisa.xml.HitListParser;
import com.brivalor.util.Assert;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.Widget;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * HitList widget displaying the songs of a hit list.
 */
public class HitListWidget extends Widget {
    private static final int LIST_ITEM_LAYOUT = R.layout.prisaapp_hitlist_list_item;
    private static final int DEFAULT_IMAGE_RES_ID = R.drawable.common_cover_art_small;

    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;
    private String mXmlUrl;
    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private AsyncXmlParser mAsyncXmlParser;
    /**
     * Every row uses this one drawable as its placeholder cover.
     */
    private Drawable mDefaultImage;
    private ShareDialog mShareDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the XML URL
        mXmlUrl = getArguments().getString("Url");
        Assert.assertNotNull(mXmlUrl);
    }


    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(R.id.listview1);

        View emptyView = view.findViewById(R.id.empty_list_view);
        View loadingView = view.findViewById(R.id.loading);
        mLoadingListViewController = new LoadingListViewController(mListView, emptyView, loadingView);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDefaultImage = getResources().getDrawable(DEFAULT_IMAGE_RES_ID);

        // The share bundle is built from the host activity, which must be a MainActivity or this
        // cast throws.
        mShareDialog = new ShareDialog(getActivity(), ShareBundleUtil.createShareBundle((MainActivity) getActivity()));

        mAsyncXmlParser = new AsyncXmlParser();
        // The task starts only after onViewCreated has set the list and controller, which
        // onPostExecute uses.
        mAsyncXmlParser.execute(mXmlUrl);

        sendOmnitureEvent();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mAsyncXmlParser != null) {
            // cancel(true) interrupts a running parse, and a cancelled AsyncTask does not call
            // onPostExecute, so the list is not touched after destruction.
            mAsyncXmlParser.cancel(true);
        }

        if (mListView != null) {
            // This is the inner ListAdapter class, not the Android interface. ArrayAdapter backs
            // it with the parser's list, so clear() empties that list itself.
            ListAdapter adapter = (ListAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.clear();
            }

            mListView.setAdapter(null);
        }

        mDefaultImage = null;
        mListView = null;
        mShareDialog = null;
        mAsyncXmlParser = null;
        mLoadingListViewController = null;
        mXmlUrl = null;
    }
    
    
    private void sendOmnitureEvent() {
        PrisaActivity prisaActivity = (PrisaActivity) getActivity();
        if (prisaActivity == null) {
            Assert.fail();
            return;
        }

        OmnitureHandler omnitureHandler = prisaActivity.getOmnitureHandler();
        if (omnitureHandler == null) {
            Assert.fail();
            return;
        }

        // The event name is the runtime class name, so a subclass reports its own name.
        omnitureHandler.sendEvent(getClass().getName());
    }


    @Override
    public int getDefaultLabelResId() {
        return 0;
    }


    @Override
    protected int getMainLayoutResId() {
        return R.layout.prisaapp_common_list;
    }


    /**
     * Thread that loads the XML file.
     */
    private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Bundle>> {

        @Override
        protected ArrayList<Bundle> doInBackground(String... url) {
            final HitListParser xmlParser = new HitListParser();
            // Only the first URL argument is used.
            xmlParser.setUrl(url[0]);
            xmlParser.parse();
            return xmlParser.getMediaBundleList();
        }


        @Override
        protected void onPostExecute(ArrayList<Bundle> bundleList) {
            final Activity owner = getActivity();

            // Each check covers a case where the fragment lost its result, view or activity during
            // parsing; if any check fails, the list is left unchanged.
            if (bundleList != null && mListView != null && owner != null) {
                // Set the list
                ListAdapter listAdapter = new ListAdapter(owner, LIST_ITEM_LAYOUT, bundleList);
                mListView.setAdapter(listAdapter);
                // Lets the share button inside a row take focus.
                mListView.setItemsCanFocus(true);
            }

            // This runs even when no adapter was set, so a null parse result still ends the
            // loading state.
            if (mLoadingListViewController != null) {
                mLoadingListViewController.setLoading(false);
            }
        }

    }


    private class ListAdapter extends ArrayAdapter<Bundle> {
        private final LayoutInflater LAYOUT_INFLATER;
        private final int LIST_ITEM_LAYOUT;
        private ArrayList<Bundle> mBundleList;
        /**
         * Shared by the image views of all rows for as long as this adapter lives, so resized
         * covers survive row recycling.
         */
        private final HashMap<String, Bitmap> mResizedImagesCache = new HashMap<String, Bitmap>();


        public ListAdapter(final Context context, final int listItemLayout, final ArrayList<Bundle> bundleList) {
            super(context, listItemLayout, bundleList);
            LAYOUT_INFLATER = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LIST_ITEM_LAYOUT = listItemLayout;
            mBundleList = bundleList;
        }


        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and every field and style below is set again on each call.
            final ViewGroup listItemView = convertView == null ? (ViewGroup) LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null) : (ViewGroup) convertView;
            final Bundle bundle = mBundleList.get(position);

            // Load the image
            final DownloadableImageView imageView = (DownloadableImageView) listItemView.findViewById(R.id.imageView_default);
            imageView.setResizedImagesCache(mResizedImagesCache);
            imageView.setDefaultImageDrawable(mDefaultImage);
            imageView.setRemoteImageUri((Uri) bundle.getParcelable("ImageUri"));

            // Title
            final TextView topTextView = (TextView) listItemView.findViewById(R.id.textView_top);
            topTextView.setText(bundle.getString("Title"));

            // Artist name
            final TextView bottomTextView = (TextView) listItemView.findViewById(R.id.textView_bottom);
            bottomTextView.setText(bundle.getString("Artist"));

            // Position in the hit list
            final TextView positionTextView = (TextView) listItemView.findViewById(R.id.textView_position);
            // getInt yields 0 when "HitListCurrentPosition" is missing.
            positionTextView.setText(String.valueOf(bundle.getInt("HitListCurrentPosition")));

            // Share
            final ImageButton shareButton = (ImageButton) listItemView.findViewById(R.id.imageButton_share);
            // The button's tag carries the song Bundle, which the shared click listener reads
            // back.
            shareButton.setTag(bundle);
            shareButton.setOnClickListener(mShareClickListener);

            // Style
            final ImageView bgImageView = (ImageView) listItemView.findViewById(R.id.imageView_bg);
            int bgImageVisibility = View.INVISIBLE;
            int textColor = getResources().getColor(R.color.common_text_light);
            int shareBtnBkgResId = R.drawable.prisaapp_common_light_share_btn_bkg;

            // Only position 1 gets the background image, dark text and dark share button. Every
            // other row keeps the light defaults set above, which also clears the highlight from a
            // recycled first-place row.
            if (bundle.getInt("HitListCurrentPosition") == 1) {
                bgImageVisibility = View.VISIBLE;
                textColor = getResources().getColor(R.color.common_text_dark);
                shareBtnBkgResId = R.drawable.prisaapp_common_dark_share_btn_bkg;
            }

            bgImageView.setVisibility(bgImageVisibility);
            shareButton.setBackgroundResource(shareBtnBkgResId);
            topTextView.setTextColor(textColor);
            bottomTextView.setTextColor(textColor);

            return listItemView;
        }


        /**
         * One listener serves all rows, and it finds the song through the clicked button's tag.
         */
        private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle songBundle = (Bundle) view.getTag();
                // When "ForcedTitle" is absent the share dialog gets a null title.
                String widgetTitle = getArguments().getString("ForcedTitle");
                mShareDialog.shareHitListSong(songBundle, widgetTitle);
            }
        };
    }
}
