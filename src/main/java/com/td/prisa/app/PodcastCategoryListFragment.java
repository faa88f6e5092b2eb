/*
 * Downloads and parses the podcast category XML named by the "Url" argument in a background
 * AsyncTask, then shows the categories in a ListView. When the "Program ID filter" argument is
 * set, only categories with that program ID are kept. An item click listener can be set before or
 * after the view exists; it is stored and applied to the list once the list is available. A
 * LoadingListViewController manages the loading, empty and list views, and the task turns loading
 * off when it finishes. onDestroy cancels the task and empties the adapter.
 */
package com.td.prisa.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.R;
import com.td.prisa.data.PodcastCategory;
import com.td.prisa.xml.PodcastCategoriesParser;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

/**
 * List of podcast categories loaded from an XML feed.
 */
public class PodcastCategoryListFragment extends Fragment {
    private AsyncXmlParser mAsyncXmlParser;
    private AdapterView.OnItemClickListener mClickListener;
    private ListView mListView;
    /**
     * -1 means no filter is applied.
     */
    private int mValidProgramFilterId;
    private String mXmlUrl;
    private LoadingListViewController mLoadingListViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required. "Url" must be present, and the filter key is optional.
        mValidProgramFilterId = getArguments().getInt("Program ID filter", -1);
        mXmlUrl = getArguments().getString("Url");
        Assert.assertNotNull(mXmlUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Get the main view
        View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);
        mListView = (ListView) mainView.findViewById(R.id.listview1);

        // Applies a listener that was set before the view existed.
        if (mClickListener != null) {
            mListView.setOnItemClickListener(mClickListener);
        }

        View emptyListView = mainView.findViewById(R.id.empty_list_view);
        View loadingListView = mainView.findViewById(R.id.loading);
        // Loading is switched off from onPostExecute.
        mLoadingListViewController = new LoadingListViewController(mListView, emptyListView, loadingListView);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Download the resources
        mAsyncXmlParser = new AsyncXmlParser();
        // Relies on mXmlUrl read in onCreate.
        mAsyncXmlParser.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Per AsyncTask, a cancelled task does not reach onPostExecute.
        if (mAsyncXmlParser != null)
            mAsyncXmlParser.cancel(true);

        if (mListView != null) {
            mListView.setOnItemClickListener(null);
            ListAdapter listAdapter = (ListAdapter) mListView.getAdapter();
            if (listAdapter != null)
                listAdapter.clear();

            mListView.setAdapter(null);
            mListView = null;
        }

        mAsyncXmlParser = null;
        mLoadingListViewController = null;
        mClickListener = null;
        mXmlUrl = null;
    }

    /**
     * Safe to call before onCreateView, because the listener is also stored and applied when the
     * view is created.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
        if (mListView != null)
            mListView.setOnItemClickListener(listener);
    }


    /**
     * Parse the XML data in a background thread.
     */
    private class AsyncXmlParser extends AsyncTask<Void, Void, ArrayList<PodcastCategory>> {
        /**
         * Parsing blocks this worker thread. The result is returned only if the task was not
         * cancelled; otherwise null is returned, and onPostExecute skips the adapter.
         */
        @Override
        protected ArrayList<PodcastCategory> doInBackground(Void... params) {
            ArrayList<PodcastCategory> dataList = null;
            PodcastCategoriesParser xmlParser = new PodcastCategoriesParser();

            xmlParser.setUrl(mXmlUrl);
            xmlParser.parse();

            if (!isCancelled()) {
                dataList = xmlParser.getPodcastCategories();
                filterProgramId(dataList);
            }

            return dataList;
        }

        /**
         * Removes any items whose program ID doesn't match the filter, if a filter is set.
         */
        private void filterProgramId(ArrayList<PodcastCategory> podcastCategories) {
            // For example, with filter 42, categories with program IDs 42, 7 and 42 leave two
            // entries. Removing through the iterator allows in-place deletion.
            if (mValidProgramFilterId != -1) {
                for (Iterator<PodcastCategory> it = podcastCategories.iterator(); it.hasNext();) {
                    PodcastCategory podcastCategory = it.next();

                    // Property index 0 is read as the program ID.
                    final int ProgramIdProp = 0;
                    int currentPodcastProgramId = podcastCategory.getInt(ProgramIdProp);
                    if (currentPodcastProgramId != mValidProgramFilterId) {
                        it.remove();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PodcastCategory> dataList) {
            // Check that the activity is still in front.
            Activity activity = getActivity();

            // The adapter is skipped when there is no result, the fragment is detached, or the
            // list view is gone.
            if (dataList != null && activity != null && mListView != null) {
                ListAdapter listAdapter = new ListAdapter(activity, R.layout.prisaapp_podcast_list_item, dataList);
                mListView.setAdapter(listAdapter);
            }

            // Loading ends whether or not data was shown.
            if (mLoadingListViewController != null) {
                mLoadingListViewController.setLoading(false);
            }
        }
    }


    /**
     * Adapter class.
     */
    private class ListAdapter extends ArrayAdapter<PodcastCategory> {
        // Widgets caching
        private final HashMap<String, Bitmap> mResizedImagesCache = new HashMap<String, Bitmap>();
        /**
         * The same inflater and row layout are used for every row.
         */
        private final LayoutInflater LAYOUT_INFLATER;
        private final int LIST_ITEM_LAYOUT;
        /**
         * The same list passed to super, read by position in getView.
         */
        private ArrayList<PodcastCategory> mPodcastCategoryList;

        private Drawable mDefaultImage;


        /**
         * The default image is loaded once and shared by all rows.
         */
        public ListAdapter(Context context, int layoutResId, ArrayList<PodcastCategory> podcastCategoryList) {
            super(context, layoutResId, podcastCategoryList);
            LAYOUT_INFLATER = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LIST_ITEM_LAYOUT = layoutResId;
            mPodcastCategoryList = podcastCategoryList;

            // Load the default image
            mDefaultImage = getResources().getDrawable(R.drawable.channelpodcast_rectangle_default);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;

            // A recycled row is reused. Otherwise the row is inflated with no parent.
            if (convertView == null) {
                itemView = LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null);
            }
            else {
                itemView = convertView;
            }

            // Get the current item
            PodcastCategory podcastCategory = mPodcastCategoryList.get(position);

            // Store the item in the view tag
            itemView.setTag(podcastCategory);

            // Download and show the image
            {
                // Property indices: 2 is the image URL, 3 the main text, 1 the description, and 0
                // the title.
                final int ImageUrlPropIndex = 2;

                DownloadableImageView imageView = (DownloadableImageView)itemView.findViewById(R.id.imageView_default);
                // One cache shared across rows lets resized bitmaps survive view recycling.
                imageView.setResizedImagesCache(mResizedImagesCache);
                imageView.setDefaultImageDrawable(mDefaultImage);
                imageView.setRemoteImageUri(podcastCategory.getString(ImageUrlPropIndex));
            }

            // Main text
            {
                final int MainTextPropIndex = 3;

                TextView topTextView = (TextView)itemView.findViewById(R.id.textView_top);
                topTextView.setText(podcastCategory.getString(MainTextPropIndex));
            }

            // Secondary text
            {
                final int DescriptionPropIndex = 1;
                final int TitlePropIndex = 0;

                TextView bottomTextView = (TextView)itemView.findViewById(R.id.textView_bottom);

                // Use the description property if available. If it's not available, use the title property.
                String description = podcastCategory.getString(DescriptionPropIndex);
                // A null or empty description falls back to the title.
                if (description == null || StringUtil.isEmpty(description))
                    description = podcastCategory.getString(TitlePropIndex);

                bottomTextView.setText(description);
            }

            // Make the arrow visible
            ImageView arrowImageView = (ImageView)itemView.findViewById(R.id.imageView_arrow);
            // The arrow is shown on every row, including recycled ones.
            arrowImageView.setVisibility(View.VISIBLE);


            return itemView;
        }
    }
}
