/*
 * Shows what a talk station is airing now, along with news, podcast and live-event tabs. When the
 * activity is created, a background task parses the program guide and fills a shared list with
 * programs that have not yet ended, then starts the update timer. Each timer tick finds the
 * program whose time window contains the current time. It refreshes the now-playing text and cover
 * art only when that program changes, then launches a new podcast fetch that delivers the matching
 * category to the podcast tab's fragment. The share button shares the current program's title and
 * time, or the application when nothing matches. onDestroyView cancels both tasks, releases the
 * timer and drops the list.
 */
package com.td.prisa.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.td.prisa.R;
import com.td.prisa.data.PodcastCategory;
import com.td.prisa.data.Program;
import com.td.prisa.share.ShareDialog;
import com.td.prisa.xml.PodcastCategoriesParser;
import com.td.prisa.xml.ProgramGuideParser;
import com.brivalor.widget.MainActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class NowPlayingTalkWidget extends NowPlayingWidget {
	// Data update timer
    private static final int DATA_UPDATE_DELAY_MS = 60000;
    /**
     * Built in onActivityCreated around mDataUpdateRunnable and handed to the guide parser, which
     * starts it only after the program list has been filled, so ticks never scan an unfilled list.
     */
    private Timer mProgramGuideTimer;
    private Runnable mDataUpdateRunnable = new Runnable() {
        @Override
		public void run() {
            // Update program guide
            Program currentProgram = findCurrentProgram();
            // Reference comparison works because ticks return the same Program objects held in
            // mProgramList. It also means two consecutive null results do not reset the display
            // again.
            if (mProgramGuideCurrentProgram != currentProgram) {
                setCurrentProgram(currentProgram);
            }

            // Update podcast
            PodcastListFragment podcastListFragment = (PodcastListFragment) getFragmentByTitle(mPodcastTitle);
            // A new task is built on every tick because an AsyncTask instance can only be executed
            // once. A fetch still running from the previous tick is cancelled.
            if (mPodcastParser != null)
                mPodcastParser.cancel(true);
            // The program id filter picks which podcast category reaches the fragment. The
            // fragment is looked up by the same title the podcast tab was added with.
            mPodcastParser = new PodcastAsyncParser(podcastListFragment, mPodcastProgramIdFilter);
            mPodcastParser.execute(new String[] { mPodcastUrl });
        }
    };

    // Widget settings
    private int mPodcastProgramIdFilter;
    private String mPodcastTitle;
    private String mPodcastUrl;
    private String mProgramGuideUrlPrefix;
    private String mProgramGuideXmlStyle;

    private String mFormattedTimeStr;
    private Program mProgramGuideCurrentProgram;
    private PodcastAsyncParser mPodcastParser;
    private ProgramGuideAsyncParser mProgramGuideParser;
    private ArrayList<Program> mProgramList;
    private ShareDialog mShareDialog;
    /**
     * Uses the default locale's SHORT time style and formats both the start and the end time in
     * getTimeStr.
     */
    private final DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read widget settings from the arguments bundle
        Bundle args = getArguments();
        // Defaults to 0 when absent. It is compared against each category's int field 0 in
        // PodcastAsyncParser.
        mPodcastProgramIdFilter = args.getInt("PodcastProgramIdFilter", 0);
        // May be null here; addPodcastTab then fills it from resources so the timer's fragment
        // lookup uses the same title as the tab.
        mPodcastTitle = args.getString("PodcastTitle");
        mPodcastUrl = args.getString("PodcastUrl");
        mProgramGuideUrlPrefix = args.getString("ProgramGuideUrlPrefix");
        mProgramGuideXmlStyle = args.getString("ProgramGuideXmlStyle");

        mTabHostAlwaysVisible = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgramGuideTimer = new Timer(DATA_UPDATE_DELAY_MS, mDataUpdateRunnable);
        mProgramList = new ArrayList<Program>();
        mShareDialog = new ShareDialog(getActivity(), ShareBundleUtil.createShareBundle(getMainActivity()));

        // The parser receives the same list and timer objects this fragment holds. It appends to
        // the list in onPostExecute and starts the timer afterwards.
        mProgramGuideParser = new ProgramGuideAsyncParser(mProgramList, mProgramGuideTimer);
        mProgramGuideParser.setUrlPrefix(mProgramGuideUrlPrefix);
        mProgramGuideParser.setXmlStyle(mProgramGuideXmlStyle);
        mProgramGuideParser.execute();
    }

    @Override
    public void onDestroyView() {
        if (mProgramGuideTimer != null) {
            mProgramGuideTimer.release();
            mProgramGuideTimer = null;
        }

        // Once this is null, findCurrentProgram returns null instead of scanning.
        if (mProgramList != null) {
            mProgramList.clear();
            mProgramList = null;
        }

        // Cancelled before the view goes away so a pending result is not handed to a fragment of
        // the destroyed view.
        if (mPodcastParser != null) {
            mPodcastParser.cancel(true);
            mPodcastParser = null;
        }

        if (mProgramGuideParser != null) {
            mProgramGuideParser.cancel(true);
            mProgramGuideParser = null;
        }

        if (mProgramGuideCurrentProgram != null) {
            mProgramGuideCurrentProgram.clear();
            mProgramGuideCurrentProgram = null;
        }

        mFormattedTimeStr = null;
        mShareDialog = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Kept until here, not dropped with the view: the next view's timer runs it.
        mDataUpdateRunnable = null;

        super.onDestroy();
    }

    @Override
    protected void createTabs() {
        // Tabs are added in this order. The news tab's fragment is then notified as the initially
        // selected one.
        addNewsTab();
        addPodcastTab();
        addLiveEventsTab();

        // Notify current fragment
        onTabChanged(mNewsTitle);
    }

    private void addPodcastTab() {
        // The resolved title is stored back into the field because it is both the tab title and
        // the key used by getFragmentByTitle on each tick.
        if (mPodcastTitle == null) {
            mPodcastTitle = getActivity().getResources().getString(R.string.nowplaying_tab_podcasts);
        }

        Bundle args = new Bundle();
        args.putString("ShareTitle", mPodcastTitle);
        addTab(mPodcastTitle, PodcastListFragment.class, args);
    }

    @Override
    protected void onMainShareButtonClick(View view) {
    	// Null before the first tick finds a match, or whenever no program in the list covers the
    	// current time.
    	if(mProgramGuideCurrentProgram == null) {
    		mShareDialog.shareApplication();
    	} else {
	        // Create program bundle
	        Bundle programBundle = new Bundle();
	        // Field 4 is the same value setCurrentProgram shows in mNowPlayingTextView1.
	        String programTitle = mProgramGuideCurrentProgram.getString(4);
	        programBundle.putString("Title", programTitle);
	        programBundle.putString("Time", mFormattedTimeStr);
    	
    		mShareDialog.shareNowPlayingProgram(programBundle);
    	}
    		
    }
    
    /**
     * Generates a string containing the time of the current program. If no time is set, returns
     * null.
     */
    private String getTimeStr(long startTimestamp, long endTimestamp) {
    	String timeStr;
    	
    	// Example: start 0 gives null; start set and end 0 gives the start-only resource string;
    	// both set gives the start-end string with both times formatted.
    	if (startTimestamp <= 0) {
    		timeStr = null;
    	}else {
	    	// Format the program time
	        Date date = new Date(startTimestamp);
	        String startTimeStr = mTimeFormat.format(date);
	    	
	        if(endTimestamp > 0) {
		        // Reuses the same Date instance to format the end time.
		        date.setTime(endTimestamp);
		        String endTimeStr = mTimeFormat.format(date);
		
		        timeStr = String.format(getResources().getString(R.string.nowplaying_time_start_end), startTimeStr, endTimeStr);
	        }else {
	        	timeStr = String.format(getResources().getString(R.string.nowplaying_time_start), startTimeStr);
	        }
    	}
    	
    	return timeStr;
    }
    
    /**
     * Updates the now playing infos with the specified current program.
     */
    private void setCurrentProgram(Program program) {
        mProgramGuideCurrentProgram = program;

        if (program == null) {
            resetNowPlayingInfo();
        }
        else {
        	// Cached here so the share button can send the same time text that is displayed.
        	mFormattedTimeStr = getTimeStr(program.getStartTimestamp(), program.getEndTimestamp());
        	
            MainActivity mainActivity = (MainActivity) getActivity();

            // Update now playing textviews
            setNowPlayingInfo(mNowPlayingTextView0, mFormattedTimeStr);
            setNowPlayingInfo(mNowPlayingTextView1, program.getString(4));
            setNowPlayingInfo(mNowPlayingTextView2, program.getString(2));
            setNowPlayingInfo(mNowPlayingTextView3, mainActivity.getActiveStationBundle().getString("Name")); // Station name

            // Set default cover art image
            mNowPlayingImageView.setDefaultImageDrawable(mNowPlayingDefaultCoverArtDrawable);

            // Update cover art image
            mNowPlayingImageView.setRemoteImageUri(program.getString(1));
        }
    }

    private Program findCurrentProgram() {
        Program program;

        if (mProgramList != null) {
        	final long NOW_TIMESTAMP = System.currentTimeMillis();
            final int LAST_IDX = mProgramList.size() - 1;

            // Scans from the end, so if windows overlap, the program latest in list order wins.
            // Windows are half-open: with one program ending at 10:00 and the next starting at
            // 10:00, a check at exactly 10:00 matches only the second.
            for (int i = LAST_IDX; i >= 0; --i) {
                program = mProgramList.get(i);

                if (NOW_TIMESTAMP >= program.getStartTimestamp() && NOW_TIMESTAMP < program.getEndTimestamp()) {
                    return program;
                }
            }
        }

        return null;
    }

    /**
     * A static nested class, so it holds only the fragment and program id passed in, not the
     * enclosing widget.
     */
    private static class PodcastAsyncParser extends AsyncTask<String, Void, PodcastCategory> {
        private final PodcastListFragment mPodcastListFragment;
        private final int mProgramId;

        public PodcastAsyncParser(PodcastListFragment podcastListFragment, int programId) {
            mPodcastListFragment = podcastListFragment;
            mProgramId = programId;
        }

        @Override
        protected PodcastCategory doInBackground(String... url) {
            PodcastCategoriesParser xmlParser = new PodcastCategoriesParser();
            xmlParser.setUrl(url[0]);
            xmlParser.parse();
            ArrayList<PodcastCategory> podcastCategories = xmlParser.getPodcastCategories();


            for (PodcastCategory category : podcastCategories) {
                // Returns the first category whose int field 0 equals the filter. If none matches,
                // null is returned and passed on to setCategory.
                if (category.getInt(0) == mProgramId) {
                    return category;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(PodcastCategory podcastCategory) {
            mPodcastListFragment.setCategory(podcastCategory);
        }
    }

    private static class ProgramGuideAsyncParser extends AsyncTask<Void, Void, Vector<Program>[]> {
        private final Timer mProgramGuideTimer;

        private final ArrayList<Program> mProgramList;
        private String mProgramGuideUrlPrefix;
        private String mProgramGuideXmlStyle;

        ProgramGuideAsyncParser(ArrayList<Program> programList, Timer programGuideTimer) {
            mProgramList = programList;
            mProgramGuideTimer = programGuideTimer;
        }

        void setUrlPrefix(String programGuideUrlPrefix) {
            mProgramGuideUrlPrefix = programGuideUrlPrefix;
        }

        void setXmlStyle(String programGuideXmlStyle) {
            mProgramGuideXmlStyle = programGuideXmlStyle;
        }

        @Override
        protected Vector<Program>[] doInBackground(Void... unused) {
            ProgramGuideParser xmlParser = new ProgramGuideParser();
            xmlParser.setDaysCount(0, 2);
            xmlParser.setUrlPrefix(mProgramGuideUrlPrefix);
            xmlParser.setXmlStyle(mProgramGuideXmlStyle);
            xmlParser.parse();

            return xmlParser.getPrograms();
        }

        /**
         * Keeps the parsed programs that have not ended yet and starts the data update timer.
         */
        @Override
        protected void onPostExecute(Vector<Program>[] allParsedPrograms) {
        	final long NOW_TIMESTAMP = System.currentTimeMillis();
            for(Vector<Program> dayParsedPrograms : allParsedPrograms) {
                for(Program program : dayParsedPrograms) {
                    // Drops null entries and programs already over at parse time. A program that
                    // ended at 10:00 is skipped when results arrive at 10:30, and one with an end
                    // of 0 is always skipped.
                    if (program != null && NOW_TIMESTAMP < program.getEndTimestamp()) {
                        mProgramList.add(program);
                    }
                }
            }

            // Null-checked because the list and timer are passed in at construction. The timer is
            // started only after every kept program has been added.
            if(mProgramGuideTimer != null) {
            	mProgramGuideTimer.startNow();
            }
        }
    }
}
