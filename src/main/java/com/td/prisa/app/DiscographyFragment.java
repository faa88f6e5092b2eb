/*
 * Shows a list of albums, each given as a Bundle with "ImageUri", "Title" and "Year" keys. The
 * view inflates a common list layout and wraps the list in a LoadingListViewController. setAlbums,
 * called from outside once the data is ready, installs an adapter and switches loading off. Calls
 * made while no view exists are dropped. onDestroyView clears the adapter and the remembered list,
 * so the next view starts empty.
 */
package com.td.prisa.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;

/**
 * Displays a discography.
 */
public class DiscographyFragment extends Fragment {
    private ArrayList<Bundle> mAlbumBundleList;
    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);

        mListView = (ListView) mainView.findViewById(R.id.listview1);

        View emptyView = mainView.findViewById(R.id.empty_list_view);
        View loadingView = mainView.findViewById(R.id.loading);
        mLoadingListViewController = new LoadingListViewController(mListView, emptyView, loadingView);

        return mainView;
    }


    @Override
    public void onDestroyView() {
        // Listener and adapter are detached so the list no longer refers to them after its view is
        // gone.
        if (mListView != null) {
            mListView.setOnItemClickListener(null);
            mListView.setAdapter(null);
            mListView = null;
        }

        mLoadingListViewController = null;
        // A new view has no adapter, so the next call sets one even for the same list.
        mAlbumBundleList = null;

        super.onDestroyView();
    }


    /**
     * Installs albumBundleList as the list's content: passing the same instance again keeps the
     * current adapter, and null clears it. In every case with a live view, loading is switched
     * off.
     */
    public void setAlbums(ArrayList<Bundle> albumBundleList) {
        // With no view there is no list to fill, so the call is ignored and the list is not
        // remembered; it must be set again after the view exists.
        if(getView() != null) {
            // This compares references, so a different list with equal contents still gets a new
            // adapter, while the same list changed in place does not.
            if (mAlbumBundleList != albumBundleList) {
                mAlbumBundleList = albumBundleList;

                if (albumBundleList == null) {
                    mListView.setAdapter(null);
                } else {
                    DiscographyListAdapter adapter = new DiscographyListAdapter(mListView.getContext(), R.layout.prisaapp_common_list_item, albumBundleList);
                    mListView.setAdapter(adapter);
                }
            }

            mLoadingListViewController.setLoading(false);
        }
    }


    /**
     * Fills each row from the album Bundle at its position, keeping its own reference to the same
     * list it hands to ArrayAdapter.
     */
    private static class DiscographyListAdapter extends ArrayAdapter<Bundle> {
        private final int mLayoutId;
        private final ArrayList<Bundle> mAlbumBundleList;
        private final LayoutInflater mLayoutInflater;


        public DiscographyListAdapter(Context context, int layoutId, ArrayList<Bundle> albumBundleList) {
            super(context, layoutId, albumBundleList);
            mLayoutId = layoutId;
            mAlbumBundleList = albumBundleList;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are, and all of their content below is
                // rewritten on each call.
                convertView = mLayoutInflater.inflate(mLayoutId, null);
            }

            // Get the row content
            Bundle albumBundle = mAlbumBundleList.get(position);
            // The row's tag carries its album Bundle, so code handling the row can read the album
            // back from the view.
            convertView.setTag(albumBundle);

            // Cover art image
            DownloadableImageView imageView = (DownloadableImageView) convertView.findViewById(R.id.imageView_default);
            // A missing "ImageUri" key passes null here.
            imageView.setRemoteImageUri((Uri) albumBundle.getParcelable("ImageUri"));
            imageView.setDefaultImageResource(R.drawable.common_cover_art_small);

            // Arrow
            ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.imageView_arrow);
            // Album rows always hide the arrow.
            arrowImageView.setVisibility(View.GONE);

            // Album name
            TextView topTextView = (TextView) convertView.findViewById(R.id.textView_top);
            topTextView.setText(albumBundle.getString("Title"));

            // Album year
            TextView bottomTextView = (TextView) convertView.findViewById(R.id.textView_bottom);
            // Bundle.getInt returns 0 for a missing "Year", so such an album shows "0".
            bottomTextView.setText(String.valueOf(albumBundle.getInt("Year")));

            return convertView;
        }
    }
}
