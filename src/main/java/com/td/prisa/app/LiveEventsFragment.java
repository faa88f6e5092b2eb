/*
 * Shows a list of live events loaded from an XML feed, reloading the feed every hour and dropping
 * events as they end. onActivityCreated runs the parser runnable, which starts a background
 * AsyncXmlParser and reposts itself hourly. onPostExecute stores the parsed list, runs the update
 * runnable and binds the list to a LiveEventListAdapter. The update runnable removes past events
 * from that shared list, notifies the adapter, reschedules itself just after the nearest start or
 * end time, and reports total and live counts to the listener. onDestroyView cancels the task and
 * both runnables, and onDestroy nulls the fields that onPostExecute checks.
 */
package com.td.prisa.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.PrisaUtil;
import com.td.prisa.R;
import com.td.prisa.xml.LiveEventsParser;
import com.brivalor.data.MediaBundle;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.MimeType;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LiveEventsFragment extends Fragment
{
	/**
	 * Receives the counts each time the update runnable rescans the list; activeEventCount counts
	 * only events in the LIVE state.
	 */
	public interface OnLiveEventsChangedListener
	{
		void onLiveEventsChanged(LiveEventsFragment source, int totalEventCount, int activeEventCount);
	}

	/**
	 * The running background parse, kept so onDestroyView can cancel it.
	 */
	private AsyncXmlParser mAsyncXmlParser;
	/**
	 * Upper bound on events passed to the parser, from the "LiveEventsCount" argument, or 4 when
	 * that argument is absent.
	 */
	private int mEventMaxCount;
	/**
	 * Created in onCreate and used on the main thread to schedule both runnables; removing
	 * callbacks from it is how pending refreshes are stopped.
	 */
	private Handler mHandler;
	private ListView mListView;
	private LoadingListViewController mLoadingListViewController;
	private OnLiveEventsChangedListener mOnLiveEventsChangedListener;
	/**
	 * Parsed events, shared by reference with the list adapter, so removals in the update runnable
	 * change what the list shows.
	 */
	private ArrayList<Bundle> mMediaBundleList;
	private String mXmlUrl;

	/**
	 * Short date and time formats in the default locale, used by getTimeStr; mDateBuffer is reused
	 * for every formatting call instead of allocating a Date per row.
	 */
	private final DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private Date mDateBuffer = new Date();


	// ***************************************** Callbacks *****************************************

	private Runnable mXmlParserRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// A new task is needed on each run, since an AsyncTask instance can be executed only
			// once.
			mAsyncXmlParser = new AsyncXmlParser();
			mAsyncXmlParser.execute(mXmlUrl);

			// Update the status every hour
			mHandler.postDelayed(this, DateUtils.HOUR_IN_MILLIS);
		}
	};


	private Runnable mUpdateEventsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			int activeEventCount = 0;
			// Drops any pending run, so only the one repost made at the end of this pass stays
			// scheduled.
			mHandler.removeCallbacks(this);

			// Stays Long.MAX_VALUE when no event is live or upcoming, and then no refresh is
			// scheduled.
			long nextRefreshTimestamp = Long.MAX_VALUE;
			// An explicit Iterator is used because PAST events are removed during the loop;
			// removing through the list itself would throw ConcurrentModificationException.
			Iterator<Bundle> it = mMediaBundleList.iterator();

			while (it.hasNext())
			{
				Bundle mediaBundle = it.next();

				switch (MediaBundle.getLiveMediaState(mediaBundle))
				{
					// A live event needs a refresh when it ends.
					case LIVE:
						activeEventCount++;
						long endTimestamp = mediaBundle.getLong("EndTimestamp");
						nextRefreshTimestamp = Math.min(nextRefreshTimestamp, endTimestamp);
						break;

					// An upcoming event needs a refresh when it starts, so it becomes live.
					case FUTURE:
						long startTimestamp = mediaBundle.getLong("StartTimestamp");
						nextRefreshTimestamp = Math.min(nextRefreshTimestamp, startTimestamp);
						break;

					case PAST:
						// Remove from the list
						it.remove();
						break;

					default:
						break;
				}
			}

			// The shown adapter holds this same list, so it is told of the removals.
			if (mListView.getAdapter() != null)
				((LiveEventListAdapter) mListView.getAdapter()).notifyDataSetChanged();

			if (nextRefreshTimestamp != Long.MAX_VALUE)
			{
				// Runs 5 seconds past the nearest boundary so the event's state has changed by
				// then; an event ending at now + 60000 ms gives 65000 ms. A boundary already
				// passed gives a negative delay, which Handler treats as zero.
				long delayMillis = (5 * DateUtils.SECOND_IN_MILLIS) + nextRefreshTimestamp - System.currentTimeMillis();
				mHandler.postDelayed(this, delayMillis);
			}

			// The total counts every event left after pruning, live or upcoming, plus any state
			// the switch leaves in place.
			if (mOnLiveEventsChangedListener != null)
				mOnLiveEventsChangedListener.onLiveEventsChanged(LiveEventsFragment.this, getTotalEventCount(), activeEventCount);
		}
	};


	// ************************************** Public methods ***************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get arguments
		Bundle args = getArguments();
		// Arguments are read without a null check, so the fragment must be created with an
		// arguments Bundle.
		mEventMaxCount = args.getInt("LiveEventsCount", 4);
		// The feed URL is later handed to the parser as its URI format.
		mXmlUrl = args.getString("LiveEventsUrl");

		// Objects
		mHandler = new Handler();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);

		// Get components
		mListView = (ListView) mainView.findViewById(R.id.listview1);

		View emptyView = mainView.findViewById(R.id.empty_list_view);
		View loadingView = mainView.findViewById(R.id.loading);

		// The controller starts in the loading state, hiding the list until onPostExecute calls
		// setLoading(false).
		mLoadingListViewController = new LoadingListViewController(mListView, emptyView, loadingView);

		return mainView;
	}


	/**
	 * Each new view starts its own load here; onDestroyView stops it again.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Launch the XML parser
		mXmlParserRunnable.run();
	}


	@Override
	public void onDestroyView()
	{
		// Cancelling with interruption lets a running parse stop, and a cancelled task does not
		// reach onPostExecute.
		if (mAsyncXmlParser != null)
		{
			mAsyncXmlParser.cancel(true);
			mAsyncXmlParser = null;
		}

		if (mHandler != null)
		{
			// Both runnables are removed, else the hourly reload or the next event refresh would
			// run against a view that is gone.
			mHandler.removeCallbacks(mUpdateEventsRunnable);
			mHandler.removeCallbacks(mXmlParserRunnable);
		}

		if (mListView != null)
		{
			// Empty the adapter
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			mListView = null;
		}

		// Empty the fields
		if (mMediaBundleList != null)
		{
			mMediaBundleList.clear();
			mMediaBundleList = null;
		}

		mLoadingListViewController = null;

		super.onDestroyView();
	}


	@Override
	public void onDestroy()
	{
		// Kept until here, not dropped with the view: a new view loads the feed again with them.
		mHandler = null;
		// onPostExecute checks these fields for null to see that the fragment is gone.
		mUpdateEventsRunnable = null;
		mXmlParserRunnable = null;
		mXmlUrl = null;
		mOnLiveEventsChangedListener = null;

		super.onDestroy();
	}


	public void setOnLiveEventsChangedListener(OnLiveEventsChangedListener listener)
	{
		mOnLiveEventsChangedListener = listener;
	}


	/**
	 * Returns the amount of Live Events.
	 */
	public int getTotalEventCount()
	{
		return (mMediaBundleList == null) ? 0 : mMediaBundleList.size();
	}


	// ************************************** Inner classes ****************************************

	private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Bundle>>
	{
		/**
		 * Runs on a worker thread and reads mEventMaxCount, which is set once in onCreate.
		 */
		@Override
		protected ArrayList<Bundle> doInBackground(String... url)
		{
			LiveEventsParser xmlParser = new LiveEventsParser();
			xmlParser.setUriFormat(url[0]);
			xmlParser.setLiveEventCount(mEventMaxCount);
			xmlParser.parse();

			return xmlParser.getMediaBundleList();
		}


		@Override
		protected void onPostExecute(ArrayList<Bundle> mediaBundleList)
		{
			// Either field being null means onDestroyView or onDestroy has already run, so a late
			// result is dropped.
			if (mUpdateEventsRunnable == null || mListView == null)
				return;

			// The update runs before the adapter is built, so past events are already gone from
			// the list the adapter receives.
			mMediaBundleList = mediaBundleList;
			mUpdateEventsRunnable.run();

			Activity activity = getActivity();

			// A null result or a missing activity leaves the list without a new adapter, but the
			// loading view is still hidden below.
			if (mediaBundleList != null
			 && mListView != null
			 && activity != null)
			{
				// Setup the list
				LiveEventListAdapter listAdapter = new LiveEventListAdapter(activity, R.layout.prisaapp_liveevents_list_item, mediaBundleList);
				mListView.setAdapter(listAdapter);
				mListView.setOnItemClickListener(listAdapter);
			}

			// Runs after setAdapter so the controller sees the new item count when it chooses
			// between the list and the empty view.
			if (mLoadingListViewController != null)
				mLoadingListViewController.setLoading(false);
		}
	}


	/**
	 * Turns the fragment's shared event list into rows and launches an event when its row is
	 * clicked.
	 */
	private class LiveEventListAdapter extends ArrayAdapter<Bundle> implements AdapterView.OnItemClickListener
	{
		private final int mLayoutId;
		private final ArrayList<Bundle> mMediaBundleList;
		private final LayoutInflater mLayoutInflater;
		/**
		 * Placeholder images chosen per row by MIME type, loaded once here rather than in every
		 * getView call.
		 */
		private final Drawable mImageAudio;
		private final Drawable mImageVideo;

		public LiveEventListAdapter(Context context, int layoutId, ArrayList<Bundle> mediaBundleList)
		{
			super(context, layoutId, mediaBundleList);

			mLayoutId = layoutId;
			mMediaBundleList = mediaBundleList;
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageAudio = context.getResources().getDrawable(R.drawable.channelaudio_default_rectangle);
			mImageVideo = context.getResources().getDrawable(R.drawable.channelvideo_default_rectangle);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses recycled rows; inflating with no parent means the root's layout parameters
			// from the XML are not applied.
			if (convertView == null)
				convertView = mLayoutInflater.inflate(mLayoutId, null);

			Bundle mediaBundle = mMediaBundleList.get(position);
			// The row keeps its Bundle so onItemClick reads the event from the clicked view, not
			// from a position.
			convertView.setTag(mediaBundle);

			DownloadableImageView imageView = (DownloadableImageView) convertView.findViewById(R.id.imageView_default);

			// Any MIME type other than audio, including none, gets the video placeholder.
			if (MimeType.AUDIO.toString().equals(mediaBundle.getString("MIME")))
				imageView.setDefaultImageDrawable(mImageAudio);
			else
				imageView.setDefaultImageDrawable(mImageVideo);

			// Url
			Uri imageUri = mediaBundle.getParcelable("ImageUri");

			imageView.setRemoteImageUri(imageUri);

			TextView topTextView = (TextView) convertView.findViewById(R.id.textView_top);
			topTextView.setVisibility(View.VISIBLE);
			topTextView.setText(mediaBundle.getString("Title"));

			TextView middleTextView = (TextView) convertView.findViewById(R.id.textView_middle);
			middleTextView.setVisibility(View.VISIBLE);
			middleTextView.setText(mediaBundle.getString("Description"));

			TextView bottomTextView = (TextView) convertView.findViewById(R.id.textView_bottom);

			// Missing timestamps default to -1, which getTimeStr treats as absent.
			long startTimestamp = mediaBundle.getLong("StartTimestamp", -1);
			long endTimestamp = mediaBundle.getLong("EndTimestamp", -1);
			String formattedTimeStr = getTimeStr(startTimestamp, endTimestamp);

			bottomTextView.setVisibility(View.VISIBLE);
			bottomTextView.setText(formattedTimeStr);

			return convertView;
		}


		// Launches the clicked media and stops the station player if it could be launched.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The host activity must be a MainActivity.
			MainActivity mainActivity = (MainActivity) getActivity();

			if (PrisaUtil.launchMedia(mainActivity, (Bundle) view.getTag()))
				mainActivity.getStationPlayer().stopAsync();
			else
				IntentUtil.launchShortToast(mainActivity, getResources().getString(R.string.liveevents_no_app));
		}
	}


	/**
	 * Builds a row's time text from the start date and time and, when present, the end time; a
	 * start of zero or less yields null, so the row shows no text. It shares mDateBuffer and the
	 * formatters, so it relies on being called from the UI thread, as getView is.
	 */
	private String getTimeStr(long startTimestamp, long endTimestamp)
	{
		String timeStr;

		if (startTimestamp <= 0)
			timeStr = null;
		else
		{
			mDateBuffer.setTime(startTimestamp);
			String dateStr = mDateFormat.format(mDateBuffer);
			String startTimeStr = mTimeFormat.format(mDateBuffer);

			// Start and End timestamps
			if (endTimestamp > 0)
			{
				// Only the end's time of day is shown; the date printed is the start's.
				mDateBuffer.setTime(endTimestamp);
				String endTimeStr = mTimeFormat.format(mDateBuffer);

				timeStr = String.format(getResources().getString(R.string.liveevents_time_start_end), dateStr, startTimeStr, endTimeStr);
			}

			// Start timestamp only
			else
			{
				timeStr = String.format(getResources().getString(R.string.liveevents_time_start), dateStr, startTimeStr);
			}
		}

		return timeStr;
	}
}
