/*
 * Shows the podcasts of one category as a list whose rows can be shared or played. The owner calls
 * setCategory, which cancels any running AsyncXmlParser and starts a new one on the category's XML
 * URL. The task parses and filters the media bundles off the main thread, then onPostExecute
 * installs a ListAdapter and ends the loading state. Each row carries its media Bundle as the tag
 * of its two halves, so the left half opens the share dialog and the right half launches the
 * media, which also sends an analytics event. onDestroy cancels the task and drops the views,
 * adapter and strings.
 */
package com.td.prisa.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.PrisaUtil;
import com.td.prisa.R;
import com.td.prisa.data.PodcastCategory;
import com.td.prisa.share.ShareDialog;
import com.td.prisa.xml.PodcastParser;
import com.brivalor.util.Assert;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.MimeType;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PodcastListFragment extends Fragment {
    /**
     * Task of the latest URL change in setCategory; it is replaced on each new URL and cancelled
     * in onDestroy.
     */
    private AsyncXmlParser mAsyncXmlParser;
    /**
     * Category title read at index 3 in setCategory and sent with each analytics event; it keeps
     * its previous value when setCategory gets null.
     */
    private String mCategoryTitle;
    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;
    /**
     * URL currently loaded, compared in setCategory so that choosing the same category again does
     * not restart the download.
     */
    private String mPodcastXmlUrl;
    private ShareDialog mShareDialog;
    private String mShareTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting widget fills ShareTitle from its own ForcedTitle argument; the value is
        // later passed to every podcast share.
        mShareTitle = getArguments().getString("ShareTitle");
        Assert.assertNotNull(mShareTitle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);

        // View initialization
        mListView = (ListView) mainView.findViewById(R.id.listview1);

        final View emptyView = mainView.findViewById(R.id.empty_list_view);
        final View loadingView = mainView.findViewById(R.id.loading);
        // Created here because its views only exist once the layout is inflated; setCategory and
        // onPostExecute check it for null, so a category set before the view exists does not
        // crash.
        mLoadingListViewController = new LoadingListViewController(mListView,
                emptyView,
                loadingView);

        return mainView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreate because it needs the host activity, cast to
        // MainActivity for the share bundle.
        mShareDialog = new ShareDialog(getActivity(), ShareBundleUtil.createShareBundle((MainActivity)getActivity()));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAsyncXmlParser != null) {
            // Passing true interrupts the background thread; a cancelled AsyncTask does not run
            // onPostExecute, so a late result cannot reach the released list.
            mAsyncXmlParser.cancel(true);
            mAsyncXmlParser = null;
        }

        if (mListView != null) {
            // Clean the list view
            mListView.setOnItemClickListener(null);
            // Clearing the ArrayAdapter also empties its backing list, which is the ArrayList
            // returned by the task.
            final ListAdapter listAdapter = (ListAdapter)mListView.getAdapter();
            if (listAdapter != null) {
                listAdapter.clear();
            }
            mListView.setAdapter(null);
            mListView = null;
        }

        mLoadingListViewController = null;

        // Release the share dialog
        mShareDialog = null;

        // Release the strings
        mCategoryTitle = null;
        mShareTitle = null;
    }


    public void setCategory(PodcastCategory podcastCategory) {
        // Category data: index 4 is the podcast XML url
        final String url;
        if (podcastCategory == null) {
            url = null;
        }
        else {
            url = podcastCategory.getString(4);
        }

        // Already setup?
        if ((mPodcastXmlUrl == null) || (!mPodcastXmlUrl.equals(url))) {
            mPodcastXmlUrl = url;

            // Cancel any download in progress
            if (mAsyncXmlParser != null) {
                // Without this, the old task's result could overwrite the list of the newly chosen
                // category.
                mAsyncXmlParser.cancel(true);
            }

            // Make the content hidden until the download completes
            if (mLoadingListViewController != null) {
                mLoadingListViewController.setLoading(true);
            }

            // Index 3 is the category title
            if (podcastCategory != null) {
                mCategoryTitle = podcastCategory.getString(3);
            }

            // Start an async task to download the xml
            mAsyncXmlParser = new AsyncXmlParser();
            // The url arrives in doInBackground as urls[0].
            mAsyncXmlParser.execute(url);
        }
    }


    /**
     * Sends the analytics event for a launched podcast, tagged with this fragment's category title
     * and the media title.
     */
    private void sendOmnitureEvent(String mediaTitle) {
        Assert.assertNotNull(mediaTitle);

        // Retrieve the activity
        final PrisaActivity activity = (PrisaActivity) getActivity();
        if (activity == null) {
            Assert.fail();
            return;
        }

        final OmnitureHandler omnitureHandler = activity.getOmnitureHandler();
        if (omnitureHandler == null) {
            Assert.fail();
            return;
        }

        // The event source is the PodcastsWidget class name, the same source the widget uses for
        // its own event with empty titles.
        omnitureHandler.sendEvent(PodcastsWidget.class.getName(), mCategoryTitle, mediaTitle);
    }


    /**
     * Task used to download the XML file in background.
     */
    private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Bundle>> {
        /**
         * Download the XML file in background.
         */
        @Override
        protected ArrayList<Bundle> doInBackground(String... urls) {
            // Stays null when no URL was given, which onPostExecute treats as nothing to show.
            ArrayList<Bundle> bundleList = null;

            if (urls[0] != null) {
                final PodcastParser dataParser = new PodcastParser();
                dataParser.setUrl(urls[0]);
                dataParser.parse();
                bundleList = dataParser.getMediaBundleList();
                // Filters in place, so the returned list holds only entries with a media URI and
                // some text.
                filterValidPodcast(bundleList);
            }

            return bundleList;
        }


        /**
         * Make sure the podcasts have a title or description and a uri.
         */
        private void filterValidPodcast(ArrayList<Bundle> mediaBundleList) {
            // Removal goes through the iterator so the list can shrink while it is walked.
            Iterator<Bundle> it = mediaBundleList.iterator();

            while (it.hasNext()) {
                final Bundle mediaBundle = it.next();

                // Needs a mediaUri
                if (mediaBundle.getParcelable("MediaUri") == null) {
                    it.remove();
                    continue;
                }

                // Needs a title or description
                final String title = mediaBundle.getString("Title");
                final String description = mediaBundle.getString("Description");
                // Keeps an entry when either text is non-empty: with MediaUri set, title "" and
                // description "Interview" it stays; with both empty or missing it is dropped, and
                // an entry without MediaUri was already dropped whatever its text.
                if (((title == null) || StringUtil.isEmpty(title)) &&
                        ((description == null) || StringUtil.isEmpty(description))) {
                    it.remove();
                }
            }
        }


        /**
         * Initializes the list and display it.
         */
        @Override
        protected void onPostExecute(ArrayList<Bundle> bundleList) {
            // The fragment may be detached or destroyed by the time the task ends; onDestroy sets
            // mListView to null, so the adapter is only installed while the view still exists.
            if ((bundleList != null) && (getActivity() != null) && (mListView != null)) {
                final ListAdapter listAdapter = new ListAdapter(getActivity(), R.layout.prisaapp_common_list_item, bundleList);
                mListView.setAdapter(listAdapter);
                // Lets the focusable left and right halves of each row take focus instead of the
                // row itself.
                mListView.setItemsCanFocus(true);
            }

            // Update the visibility of the list and progress bar
            if (mLoadingListViewController != null) {
                // Runs even for a null result, so the loading state ends after every completed
                // task.
                mLoadingListViewController.setLoading(false);
            }
        }
    }


    /**
     * Podcast list view adapter.
     */
    private class ListAdapter extends ArrayAdapter<Bundle> {
        /**
         * Drawable states applied to the row background: focused while either half has focus,
         * empty otherwise.
         */
        private final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};
        private final int[] STATE_EMPTY = new int[]{android.R.attr.state_empty};

        private final LayoutInflater LAYOUT_INFLATER;
        private final int LIST_ITEM_LAYOUT;
        /**
         * The task's list; getView reads rows from it by position.
         */
        private ArrayList<Bundle> mBundleList;
        /**
         * The same map is handed to every row's DownloadableImageView.
         */
        private final HashMap<String, Bitmap> mResizedImagesCache;

        /**
         * Fallback drawables, chosen per row by MIME type.
         */
        private final Drawable mImageAudio;
        private final Drawable mImageVideo;


        public ListAdapter(final Context context, final int resource, final ArrayList<Bundle> bundleList) {
            super(context, resource, bundleList);

            this.mResizedImagesCache = new HashMap<String, Bitmap>();

            //Get the layout service
            LAYOUT_INFLATER = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LIST_ITEM_LAYOUT = resource;
            mBundleList = bundleList;

            mImageAudio = getResources().getDrawable(R.drawable.channelaudio_default);
            mImageVideo = getResources().getDrawable(R.drawable.channelvideo_default);
        }


        /**
         * Get a View that displays the data at the specified position in the data set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every tag, listener and text below is set again on each call,
            // not only when a row is inflated.
            View view = convertView;

            if (view == null) {
                view = LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null);
            }

            // Get the associated data
            final Bundle mediaBundle = mBundleList.get(position);

            // Get the relative layouts
            final ViewGroup listItemView = (ViewGroup) view;
            final View leftRelativeLayout = listItemView.findViewById(R.id.relativeLayout_left);
            final View rightRelativeLayout = listItemView.findViewById(R.id.relativeLayout_right);

            // Let the two internal layouts take the focus before the list item itself.
            listItemView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            // Change the item background drawable state to STATE_FOCUSED or STATE_EMPTY
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Checks both halves rather than v alone, so moving focus from one half to the
                    // other keeps the row background in the focused state.
                    final int[] bkgState = leftRelativeLayout.hasFocus() || rightRelativeLayout.hasFocus() ? STATE_FOCUSED : STATE_EMPTY;
                    listItemView.getBackground().setState(bkgState);
                }
            };


            // Initialize the default image view
            final DownloadableImageView imageView = (DownloadableImageView) leftRelativeLayout.findViewById(R.id.imageView_default);
            imageView.setResizedImagesCache(mResizedImagesCache);
            // Only an exact match with MimeType.AUDIO picks the audio image; any other or missing
            // MIME gets the video image.
            imageView.setDefaultImageDrawable(MimeType.AUDIO.toString().equals(mediaBundle.getString("MIME")) ?
                    mImageAudio :
                    mImageVideo);
            imageView.setRemoteImageUri((Uri) mediaBundle.getParcelable("ImageUri"));

            // Initialize the share feature
            leftRelativeLayout.findViewById(R.id.imageButton_share).setVisibility(View.VISIBLE);
            // The click listeners read the media Bundle back from this tag, since the same
            // listener objects serve every row.
            leftRelativeLayout.setTag(mediaBundle);
            leftRelativeLayout.setFocusable(true);
            leftRelativeLayout.setClickable(true);
            leftRelativeLayout.setOnClickListener(mShareClickListener);
            leftRelativeLayout.setOnFocusChangeListener(focusChangeListener);

            // Launch the media when clicking here
            rightRelativeLayout.setTag(mediaBundle);
            rightRelativeLayout.setClickable(true);
            rightRelativeLayout.setFocusable(true);
            rightRelativeLayout.setOnFocusChangeListener(focusChangeListener);
            rightRelativeLayout.setOnClickListener(mLaunchMediaClickListener);

            // Update the static text fields
            TextView textView = (TextView) rightRelativeLayout.findViewById(R.id.textView_top);
            textView.setText(mediaBundle.getString("Title"));

            textView = (TextView) rightRelativeLayout.findViewById(R.id.textView_bottom);
            textView.setText(mediaBundle.getString("Description"));

            return view;
        }


        private View.OnClickListener mShareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle songBundle = (Bundle) v.getTag();
                // mShareTitle comes from the fragment arguments, and mShareDialog is set in
                // onActivityCreated.
                mShareDialog.sharePodcast(songBundle, mShareTitle);
            }
        };


        private final View.OnClickListener mLaunchMediaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cast to MainActivity so PrisaUtil.launchMedia and the station player can be
                // reached.
                final MainActivity mainActivity = (MainActivity) getActivity();
                final Bundle mediaBundle = (Bundle) v.getTag();

                // A true result is followed by stopping the station stream; false shows a short
                // toast with the no-app message instead.
                if (PrisaUtil.launchMedia(mainActivity, mediaBundle)) {
                    // The media is launched. Stop the streaming.
                    mainActivity.getStationPlayer().stopAsync();
                }
                else {
                    IntentUtil.launchShortToast(mainActivity, getResources().getString(R.string.liveevents_no_app));
                }

                // Send omniture event
                sendOmnitureEvent(mediaBundle.getString("Title", ""));
            }
        };
    }

}
