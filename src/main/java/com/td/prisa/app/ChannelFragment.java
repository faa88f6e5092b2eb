/*
 * Lists the media items of one channel, where each row either shares the item or launches it in an
 * external app. The host calls setChannel after onCreateView, which shows the loading view and
 * starts a background task. That task parses the channel's XML into media bundles and tags each
 * with a MIME type from the "ChannelType" argument, and ListAdapter shows them on the UI thread. A
 * row's left panel opens the share dialog; its right panel launches the media and sends an event
 * through the host activity's handler. onDestroy cancels the task and releases the channel,
 * adapter and views.
 */
package com.td.prisa.app;

import android.app.Activity;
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
import com.td.prisa.data.Channel;
import com.td.prisa.share.ShareDialog;
import com.td.prisa.xml.ChannelParser;
import com.brivalor.util.Assert;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.MimeType;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that displays the media items (videos or audios) of a Channel.
 */
public class ChannelFragment extends Fragment
{   
    /**
     * Argument "ChannelType": "audios" selects the audio MIME type and any other value the video
     * type, and the value also picks the event source class name in sendOmnitureEvent.
     */
    private String mChannelType;
    /**
     * Title passed to the share dialog with every shared item.
     */
    private String mShareTitle;
    /**
     * Running parse task, kept so onDestroy can cancel it.
     */
    private AsyncXmlParser mAsyncXmlParser;
    /**
     * Set by setChannel; index 3 supplies the XML URL and index 2 the channel title sent with
     * events.
     */
    private Channel mChannel;
    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;
    /**
     * Created in onActivityCreated, or by the share click listener when it is still null.
     */
    private ShareDialog mShareDialog;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both arguments are required, and the asserts below catch a fragment created without
        // them.
        mChannelType = getArguments().getString("ChannelType");
        mShareTitle = getArguments().getString("ShareTitle");
        
        Assert.assertNotNull(mChannelType);
        Assert.assertNotNull(mShareTitle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Create the controller for the ListView
        View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);
        mListView = (ListView) mainView.findViewById(R.id.listview1);
        View emptyListView = mainView.findViewById(R.id.empty_list_view);
        View loadingListView = mainView.findViewById(R.id.loading);
        // The controller switches between the list, the empty view and the loading view.
        mLoadingListViewController = new LoadingListViewController(mListView, emptyListView, loadingListView);
        
        return mainView;
    }
    
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Create the share dialog
        MainActivity mainActivity = (MainActivity) getActivity();
        // When the activity is missing, the dialog stays null and the share click listener builds
        // it on first use.
        if (mainActivity == null)
        {
        	Assert.fail("Null activity in ChannelFragment.onActivityCreated");
        }
        else
        {
            mShareDialog = new ShareDialog(mainActivity, ShareBundleUtil.createShareBundle(mainActivity));   
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Cancelling here keeps onPostExecute from running against views that are being torn down.
        if (mAsyncXmlParser != null)
        {
            mAsyncXmlParser.cancel(true);
            mAsyncXmlParser = null;
        }
        
        if (mChannel != null)
        {
            mChannel.clear();
            mChannel = null;
        }
        
        if (mListView != null)
        {
            mListView.setOnItemClickListener(null);
            // ArrayAdapter wraps the bundle list it was given, so clear empties that same list
            // before the adapter is detached.
            ListAdapter adapter = (ListAdapter)mListView.getAdapter();
            if(adapter != null){
            	adapter.clear();
            }
            mListView.setAdapter(null);
            mListView = null;
        }

        mShareDialog = null;
        mLoadingListViewController = null;
    }



    /**
     * Set the channel used to populate the list.
     * @param channel Source data.
     */
    public void setChannel(Channel channel)
    {
        // Requires onCreateView to have run, since the loading controller is created there; the
        // loading view stays up until onPostExecute turns it off.
        mLoadingListViewController.setLoading(true);
    	mChannel = channel;
    	 
        // Download and parse the channel's XML file in a background thread
        String xmlUrl = channel.getString(3);
        mAsyncXmlParser = new AsyncXmlParser();
        // Each call creates and starts a new task.
        mAsyncXmlParser.execute(xmlUrl);
    }


    /**
     * Extracts the media items asynchronously.
     */
    private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Bundle>>
    {   
        /**
         * Runs off the UI thread; parsing finishes before the cancellation check, so a cancel
         * during the download only discards the result.
         */
        @Override
        protected ArrayList<Bundle> doInBackground(String... url)
        {            
            // Get the list of media's bundle from the XML document
            ChannelParser xmlParser = new ChannelParser();
            xmlParser.setUrl(url[0]);
            xmlParser.parse();
            ArrayList<Bundle> mediaBundleList;
            
            // Get out if the task has been cancelled
            if (isCancelled())
            {
                // Null marks a cancelled run, and no bundles are tagged.
                mediaBundleList = null;
            }            
            // Populate the list
            else
            {
                mediaBundleList = xmlParser.getMediaBundleList();
                
            	// Video is the default; only "audios" switches to audio, so "videos" and
            	// "videoclips" both get the video type.
            	String mimeType = MimeType.VIDEO.toString();
                if(mChannelType != null){
	            	if(mChannelType.equals("audios")){
	            		mimeType = MimeType.AUDIO.toString();
	            	} else {
	            		mimeType = MimeType.VIDEO.toString();
	            	}
                }
                
            	// Every bundle gets the same "MIME" value, which PrisaUtil.launchMedia and the
            	// adapter's default image choice read later.
            	for(Bundle bundle : mediaBundleList){
            		bundle.putString("MIME", mimeType);
            	}
            }

            return mediaBundleList;
        }


        @Override
        protected void onPostExecute(ArrayList<Bundle> bundleList)
        {
            // The fragment may have lost its activity or list view while parsing, so both are
            // checked before the adapter is built.
            Activity activity = getActivity();

            // Fill the list view
            if ((bundleList != null) && (mListView != null) && (activity != null))
            {
            	ListAdapter listAdapter = new ListAdapter(activity, R.layout.prisaapp_common_list_item, bundleList);
                // Lets the focusable left and right panels in each row take focus.
                mListView.setItemsCanFocus(true);
                mListView.setAdapter(listAdapter);
            }
            
            // Hide the loading icon       
            if (mLoadingListViewController != null)
            {
            	// Runs whether or not an adapter was set.
            	mLoadingListViewController.setLoading(false);
            }
        }
    }


    /**
     * Adapter used to populate the ListView.
     */
    private class ListAdapter extends ArrayAdapter<Bundle>
    {
        /**
         * State sets applied to the row background: focused when either panel holds focus, empty
         * otherwise.
         */
        private final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
        private final int[] STATE_EMPTY = new int[] { android.R.attr.state_empty };
    	private final int LIST_ITEM_LAYOUT;
    	private final LayoutInflater LAYOUT_INFLATER;
        /**
         * Resized bitmaps shared by every row's image view in this adapter.
         */
        private final HashMap<String, Bitmap> mResizedImagesCache = new HashMap<String, Bitmap>();
        /**
         * Same list that was passed to the superclass, so the clear in onDestroy empties it too.
         */
        private ArrayList<Bundle> mBundleList;
        /**
         * Default images, picked per row by the bundle's "MIME" value.
         */
        private final Drawable mImageAudio;
        private final Drawable mImageVideo;


        public ListAdapter(Context context, int listItemLayout, ArrayList<Bundle> bundleList)
        {
        	super(context, listItemLayout, bundleList);
        	LAYOUT_INFLATER = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	LIST_ITEM_LAYOUT = listItemLayout;
        	mBundleList = bundleList;
        	
			// Load the default images
        	mImageAudio = getResources().getDrawable(R.drawable.channelaudio_default);
            mImageVideo = getResources().getDrawable(R.drawable.channelvideo_default);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View listItemView;
            // Recycled rows are reused, so every value and listener below is set again on each
            // call and a reused row never keeps another item's data.
            if (convertView == null)
            {
                listItemView = LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null);
            }
            else
            {
                listItemView = convertView;
            }

            // Get the bundle for the current item
            Bundle mediaBundle = mBundleList.get(position);
            // Rows are cast to ViewGroup so the two panels can be found and given focus before the
            // row itself through FOCUS_AFTER_DESCENDANTS.
            ViewGroup listItemGroup = (ViewGroup)listItemView;

            // Reference layout
            final View leftRelativeLayout = listItemGroup.findViewById(R.id.relativeLayout_left);
            final View rightRelativeLayout = listItemGroup.findViewById(R.id.relativeLayout_right);

            // focus change event (share Podcast or launch Media)
            listItemGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            // View whose background reflects the focus state
            final View rowView = listItemView;                           
            
	         // focus change for the left and right panels
	         View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener(){
	
	             @Override
	             public void onFocusChange(View v, boolean hasFocus)
	             {
	                 // Both panels share this listener, so it checks both panels rather than v;
	                 // moving focus from left to right leaves the row focused.
	                 int[] bkgState = STATE_EMPTY;
	                 
	                 if (leftRelativeLayout.hasFocus() || rightRelativeLayout.hasFocus())
	                 {
	                     bkgState = STATE_FOCUSED;
	                 }
	                   
	                 rowView.getBackground().setState(bkgState);
	                 
	             }};
              
            // Load the common list items
            // ------------------------------------------------
	             
	            // Default image
	            DownloadableImageView imageView = (DownloadableImageView)leftRelativeLayout.findViewById(R.id.imageView_default);
	            imageView.setResizedImagesCache(mResizedImagesCache);  
	            // The bundle carries the remote image as a Uri under "ImageUri".
	            imageView.setRemoteImageUri((Uri)mediaBundle.getParcelable("ImageUri"));
	            if(mediaBundle.getString("MIME") == MimeType.AUDIO.toString()){
	                imageView.setDefaultImageDrawable(mImageAudio);
	            } else{
	                imageView.setDefaultImageDrawable(mImageVideo);
	            }
	            
	            // show share icon
	            leftRelativeLayout.findViewById(R.id.imageButton_share).setVisibility(View.VISIBLE);
	
	            // left content
	            leftRelativeLayout.setTag(mediaBundle);
	            // The tag set just above is how the share listener finds this row's bundle.
	            leftRelativeLayout.setClickable(true);
	            leftRelativeLayout.setFocusable(true);
	            
	            // Share Click
	            leftRelativeLayout.setOnClickListener(mShareClickListener);

	            // focus for left panel
	            leftRelativeLayout.setOnFocusChangeListener(focusChangeListener);

	            // right content
	            rightRelativeLayout.setTag(mediaBundle);
	            // Tagged with the same bundle, which the launch listener reads.
	            rightRelativeLayout.setClickable(true);
	            rightRelativeLayout.setFocusable(true);
	            
	            // Launch Media Click
	            rightRelativeLayout.setOnClickListener(mLaunchMediaClickListener);
	            
	            // focus for right panel
	            rightRelativeLayout.setOnFocusChangeListener(focusChangeListener);
	            
	            // top item text
	            TextView topTextView = (TextView)rightRelativeLayout.findViewById(R.id.textView_top);
	            // "Title" and "Artist" are keys of the parsed media bundle.
	            topTextView.setText(mediaBundle.getString("Title"));
	            
	            // bottom item text
	            TextView bottomTextView = (TextView)rightRelativeLayout.findViewById(R.id.textView_bottom);
	            bottomTextView.setText(mediaBundle.getString("Artist"));
	            
	    		return listItemView;
        }
        
        
        /**
         * Click on the left part to share the item.
         */
        private View.OnClickListener mShareClickListener = new View.OnClickListener()
        {
        	
            @Override
            public void onClick(View view)
            {
                // Create the share dialog if it doesn't exist yet
                if (mShareDialog == null){
                    // Builds the dialog on first use when onActivityCreated did not.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mShareDialog = new ShareDialog(mainActivity, ShareBundleUtil.createShareBundle(mainActivity));
                }
                
                if (mShareDialog != null)
                {
                    // The bundle attached to the left panel in getView.
                    Bundle songBundle = (Bundle)view.getTag();
                    
                    mShareDialog.sharePodcast(songBundle, mShareTitle);
                }
            }
        };

        
        /**
         * Click on the right part to launch the media.
         */
        private final View.OnClickListener mLaunchMediaClickListener = new View.OnClickListener()
        {
        	
            @Override
            public void onClick(View view)
            {
                MainActivity mainActivity = (MainActivity) getActivity();
                Bundle mediaBundle = (Bundle)view.getTag();
                // On success the station player is stopped asynchronously; when the launch fails a
                // short toast is shown instead.
                boolean success = PrisaUtil.launchMedia(mainActivity, mediaBundle);
                if (success){
                    mainActivity.getStationPlayer().stopAsync();
                }else {
                    IntentUtil.launchShortToast(mainActivity, getResources().getString(R.string.liveevents_no_app));
                }
                // The event is sent whether or not the launch succeeded.
                sendOmnitureEvent(mediaBundle.getString("Title"));
                
            }
        };
    }
    
    /**
     * Sends an event through the handler of the hosting PrisaActivity, giving the widget class
     * name for the channel type, the channel title (index 2) and the media title. It returns after
     * Assert.fail when the activity or the handler is missing.
     */
    private void sendOmnitureEvent(String mediaTitle){
    	
    	PrisaActivity mainActivity = (PrisaActivity) getActivity();
    	
        if(mainActivity == null){
        	Assert.fail();
            return;
        }
        
        OmnitureHandler handler = mainActivity.getOmnitureHandler();
        
        if(handler == null){
        	Assert.fail();
            return;
        }
        
        String channelTitle = mChannel.getString(2);
        
        Assert.assertNotNull(mediaTitle);
        Assert.assertNotNull(channelTitle);
    	
        // Stays null for a channel type other than the three listed and is passed on as null.
        String widgetSrcClassname = null;
        
        if(mChannelType.equals("audios")){
        	widgetSrcClassname = "com.td.prisa.app.WidgetChannelAudios";
        	
        } else if(mChannelType.equals("videoclips")){
        	widgetSrcClassname = "com.td.prisa.app.WidgetChannelVideoClips";
        	
        } else if(mChannelType.equals("videos")){
        	widgetSrcClassname = "com.td.prisa.app.WidgetChannelVideos";
        }

        handler.sendEvent(widgetSrcClassname, channelTitle, mediaTitle);
    }



    
    
}
