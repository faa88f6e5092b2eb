/*
 * Downloads a channel list XML from the "Url" argument and keeps the channels of the type named by
 * "ChannelType". It drops those below a minimum version and shows the rest in a list. Parsing
 * starts in onActivityCreated on a background task, and onPostExecute installs ListAdapter. Each
 * row is tagged with its Channel, and a click listener given through setItemClickListener can be
 * set before or after the view exists. onDestroy cancels the task and clears the adapter, the
 * views and the stored arguments.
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
import com.td.prisa.data.Channel;
import com.td.prisa.xml.ChannelListParser;
import com.brivalor.util.Assert;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChannelListFragment extends Fragment
{
	/**
	 * Argument "MinVersion", or 0 when absent; -1 turns the filter off.
	 */
	private int mFilterMinVersion;
    private String mChannelType;
    private String mXmlUrl;
    /**
     * Stored so a listener set before onCreateView is applied once the list view is created.
     */
    private AdapterView.OnItemClickListener mClickListener;
    private AsyncXmlParser mAsyncXmlParser;
    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mFilterMinVersion = getArguments().getInt("MinVersion", 0);
        mChannelType = getArguments().getString("ChannelType");
        mXmlUrl = getArguments().getString("Url");
        
        Assert.assertNotNull(mChannelType);
        Assert.assertNotNull(mXmlUrl);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Create the controller for the ListView
        View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);
        mListView = (ListView) mainView.findViewById(R.id.listview1);
        
        // Applies a listener that was set earlier through setItemClickListener.
        if (mClickListener != null)
        {
            mListView.setOnItemClickListener(mClickListener);
        }
        
        View emptyListView = mainView.findViewById(R.id.empty_list_view);
        View loadingListView = mainView.findViewById(R.id.loading);
        mLoadingListViewController = new LoadingListViewController(mListView, emptyListView, loadingListView);
        
        return mainView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
               
        // Download and parse the XML file in a background thread
        mAsyncXmlParser = new AsyncXmlParser();
        // Started after onCreateView, so the list and loading controller already exist when
        // results arrive.
        mAsyncXmlParser.execute(mXmlUrl);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (mAsyncXmlParser != null)
        {
            // Cancelling keeps onPostExecute from touching the views after teardown.
            mAsyncXmlParser.cancel(true);
        }
        
        if (mListView != null)
        {
            mListView.setOnItemClickListener(null);
            // The adapter wraps the parsed channel list, so clear empties that same list.
            ListAdapter listAdapter = (ListAdapter) mListView.getAdapter();
            if (listAdapter != null)
                listAdapter.clear();
            mListView.setAdapter(null);
        }
        
        mAsyncXmlParser = null;
        mListView = null;
        mLoadingListViewController = null;
        mClickListener = null;
        mChannelType = null;
        mXmlUrl = null;
    }
    
    
    /**
     * Set the click listener that does something when an item of the list is
     * touched.
     * @param listener Listener.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener)
    {
        mClickListener = listener;
        
        // With no view yet, the listener is only stored and is applied in onCreateView.
        if (mListView != null)
        {
            mListView.setOnItemClickListener(mClickListener);
        }
    }


    /**
     * Extracts the Channels asynchronously.
     */
    private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Channel>>
    {   
        @Override
        protected ArrayList<Channel> doInBackground(String... url)
        {
            // Parse the XML Channel data
            ChannelListParser xmlParser = new ChannelListParser();
            xmlParser.setUrl(url[0]);
            xmlParser.parse();
            // Parsing has already finished at this point; cancellation only discards its result.
            ArrayList<Channel> dataList;
            
            // Get out if the task has been cancelled
            if (isCancelled())
            {
                dataList = null;
            }
            // Extract the array
            else
            {
                // "audios" and "videoclips" pick their own lists, and any other type, including
                // "videos", falls back to the video channels.
                if (mChannelType.equals("audios"))
                {
                    dataList = xmlParser.getAudioChannels();
                }
                else if (mChannelType.equals("videoclips"))
                {
                    dataList = xmlParser.getYoutubeChannels();
                }
                else
                {
                    dataList = xmlParser.getVideoChannels();
                }
                
            	// Filters in place before the list reaches the UI thread.
            	filterMinPlatform(dataList);
            }

            return dataList;
        }


        @Override
        protected void onPostExecute(ArrayList<Channel> dataList)
        {
            Activity activity = getActivity();

            // Fill the list view
            if ((dataList != null) && (mListView != null) && (activity != null))
            {
                ListAdapter listAdapter = new ListAdapter(activity, R.layout.prisaapp_common_list_item, dataList);
                mListView.setAdapter(listAdapter);
            }
            
            // Hide the loading icon
            if (mLoadingListViewController != null)
            {
            	mLoadingListViewController.setLoading(false);
            }
        }

        
        private void filterMinPlatform(ArrayList<Channel> channelList) 
        {
            // With MinVersion 3, a channel whose getInt(0) is 2 is removed and one with 3 is kept;
            // the default of 0 removes only negative values. Iterator.remove avoids a
            // ConcurrentModificationException during the loop.
            if (mFilterMinVersion != -1) {
            	for (Iterator<Channel> it = channelList.iterator(); it.hasNext();) {
                    Channel channel = it.next();
                    if (channel.getInt(0) < mFilterMinVersion) {
                        it.remove();
                    }
                }
            }
        }


    }


    /**
     * Adapter used to populate the ListView.
     */
    private class ListAdapter extends ArrayAdapter<Channel>
    {
        /**
         * Bitmap cache shared by every row's image view in this adapter.
         */
        private final HashMap<String, Bitmap> mResizedImagesCache = new HashMap<String, Bitmap>();
        private ArrayList<Channel> mChannelList;
        private final int LIST_ITEM_LAYOUT;
        private final LayoutInflater LAYOUT_INFLATER;
        private Drawable mDefaultImage;


        public ListAdapter(Context context, int listItemLayoutResId, ArrayList<Channel> channelList)
        {
            super(context, listItemLayoutResId, channelList);
            LAYOUT_INFLATER = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LIST_ITEM_LAYOUT = listItemLayoutResId;
            mChannelList = channelList;

            // Load the default image
            int defaultImageId = ChannelWidget.getDefaultImageResId(mChannelType);
            mDefaultImage = getResources().getDrawable(defaultImageId);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View listItemView;
            // Recycled rows are reused, and every value below is set again on each bind.
            if (convertView == null)
            {
                listItemView = LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null);
            }
            else
            {
                listItemView = convertView;
            }

            // Get the channel for the current item
            Channel channel = mChannelList.get(position);
            // The tag lets code holding the row view recover its Channel, and it is reset on every
            // bind so a recycled row points at the current item.
            listItemView.setTag(channel);
            
            // Default image
            DownloadableImageView imageView = (DownloadableImageView) listItemView.findViewById(R.id.imageView_default);
            imageView.setResizedImagesCache(mResizedImagesCache);
            imageView.setDefaultImageDrawable(mDefaultImage);
            // Index 1 is the remote image URI; index 2 is shown as the title and index 0 as the
            // bottom text.
            imageView.setRemoteImageUri(channel.getString(1));
            
            // Top text (Title)
            TextView topTextView = (TextView)listItemView.findViewById(R.id.textView_top);
            topTextView.setText(channel.getString(2));

            // Bottom text
            TextView bottomTextView = (TextView) listItemView.findViewById(R.id.textView_bottom);
            bottomTextView.setText( channel.getString(0) );            

            // Show arrow
            final ImageView arrowIcon = (ImageView) listItemView.findViewById(R.id.imageView_arrow);
            // Every row of this list shows the arrow.
            arrowIcon.setVisibility(View.VISIBLE);
            
            return listItemView;
        }


    }

}
