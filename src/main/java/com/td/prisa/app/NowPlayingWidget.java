/*
 * Provides the base for a now-playing screen. It shows station text, cover art and a tab area
 * whose tabs are defined by subclasses. onCreate reads options from the arguments bundle and
 * onCreateView binds the views. onActivityCreated then loads a default cover art, builds the tabs
 * through createTabs and addTab, clears the now-playing text and sends a tracking event. Each tab
 * has an empty placeholder view in the TabHost, while its real fragment is added hidden to
 * realtabcontent and shown or hidden by onTabChanged. mTabInfoMap, keyed by tab title, is shared
 * by addTab, onTabChanged, getFragmentByTitle and onDestroyView.
 */
package com.td.prisa.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.Widget;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class NowPlayingWidget extends Widget implements TabHost.OnTabChangeListener, LiveEventsFragment.OnLiveEventsChangedListener {

	/**
	 * Holds totalCount from the latest onLiveEventsChanged call and stays zero until the first
	 * report.
	 */
	protected int mLiveEventCount;
	/**
	 * White doubles as the "not set" value, because onCreateView applies this color only when it
	 * differs from white.
	 */
	protected int mBottomBackgroundColor = Color.WHITE;
	protected Uri mBottomImageUri;
	protected DownloadableImageView mBottomBigImageView;

	protected int mLiveEventsMaxCount;
	protected String mLiveEventsTitle;
	protected String mLiveEventsUrl;
	protected TextView mLiveEventsCountTextView;
	
	protected DownloadableImageView mNowPlayingImageView;
	protected TextView mNowPlayingTextView0;
	protected TextView mNowPlayingTextView1;
	protected TextView mNowPlayingTextView2;
	protected TextView mNowPlayingTextView3;
	protected Drawable mNowPlayingDefaultCoverArtDrawable;	
	
	/**
	 * Maps tab title to TabInfo. The title is also the TabHost tag and the fragment tag, so two
	 * tabs with the same title overwrite each other's entry.
	 */
	protected HashMap<String, TabInfo> mTabInfoMap;
	protected TabHost mTabHost;
	/**
	 * When true, setTabHostVisible always shows the tab host, whatever it is asked.
	 */
	protected boolean mTabHostAlwaysVisible;

	protected String mNewsTitle;	
	protected String mNewsUrl;
	
	private ImageButton mNowPlayingShareButton;

	/**
	 * Stays true until the first live-events report, so only that first report can switch the
	 * current tab.
	 */
	private boolean mFirstOnLiveEventsChanged = true;
	/**
	 * The tab whose fragment is shown now, which onTabChanged hides before showing the next one.
	 */
	private TabInfo mLastTab = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments bundle is dereferenced directly, so the widget must be created with one.
		Bundle args = getArguments();

		// OPTIONS
		mTabHostAlwaysVisible = args.getBoolean("TabHostAlwaysVisible");
		mBottomBackgroundColor = args.getInt("BottomBackgroundColor", Color.WHITE);
		
		String bottomImageStr = args.getString("BottomImageUri");
		// When the key is absent, mBottomImageUri stays null.
		if(bottomImageStr != null)
			mBottomImageUri = Uri.parse(bottomImageStr);
		
		// News
		mNewsTitle = args.getString("NewsTitle");
		mNewsUrl = args.getString("NewsUrl");

		// Live Event
		mLiveEventsMaxCount = args.getInt("LiveEventsCount", 4);
		mLiveEventsTitle = args.getString("LiveEventsTitle");
		mLiveEventsUrl = args.getString("LiveEventsUrl");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View mainView = super.onCreateView(inflater, root, savedInstanceState);

		mNowPlayingImageView = (DownloadableImageView) mainView.findViewById(R.id.imageView_now_playing);
		mNowPlayingTextView0 = (TextView) mainView.findViewById(R.id.textView_now_playing_0);
		mNowPlayingTextView1 = (TextView) mainView.findViewById(R.id.textView_now_playing_1);
		mNowPlayingTextView2 = (TextView) mainView.findViewById(R.id.textView_now_playing_2);
		mNowPlayingTextView3 = (TextView) mainView.findViewById(R.id.textView_now_playing_3);
		mNowPlayingShareButton = (ImageButton) mainView.findViewById(R.id.imageButton_share);

		// Bottom big image
		mBottomBigImageView = (DownloadableImageView) mainView.findViewById(R.id.imageView_tabHostReplacement);

		// Tabs
		mLiveEventsCountTextView = (TextView) mainView.findViewById(R.id.textView_liveEvents_count);
		mTabHost = (TabHost) mainView.findViewById(android.R.id.tabhost);

		mNowPlayingShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMainShareButtonClick(v);
			}
		});

		if(mBottomBigImageView != null) {
			mBottomBigImageView.setDefaultImageResource(R.drawable.nowplaying_default_image);
			mBottomBigImageView.setRemoteImageUri(mBottomImageUri);
			if(mBottomBackgroundColor != Color.WHITE)
				mBottomBigImageView.setBackgroundColor(mBottomBackgroundColor);
		}

		// The badge starts hidden and is shown only when a live-events report has active events.
		if(mLiveEventsCountTextView != null)
			mLiveEventsCountTextView.setVisibility(View.GONE);

		return mainView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ----- Initialize default drawables -----
		initNowPlayingDefaultDrawables();

		// ----- Tabhost -----
		initTabHost();

		if(mNowPlayingImageView != null)
			mNowPlayingImageView.setDefaultImageDrawable(mNowPlayingDefaultCoverArtDrawable);

		resetNowPlayingInfo();

		// OMNITURE
		PrisaActivity prisaActivity = (PrisaActivity) getActivity();
		if(prisaActivity != null){
			OmnitureHandler omnitureHandler = prisaActivity.getOmnitureHandler();
			if(omnitureHandler != null)
				omnitureHandler.sendEvent(getClass().getName());
		}
	}



	private void initTabHost() {
		// setup() is required before tabs are added to a TabHost found by id.
		mTabHost.setup();

		// The map is recreated with each view, so entries from an earlier view are not carried
		// over.
		mTabInfoMap = new HashMap<String, TabInfo>();

		// Create the tab of the current tab view.
		createTabs();

		// Registered after createTabs; from here on, each tab switch swaps fragment visibility in
		// onTabChanged.
		mTabHost.setOnTabChangedListener(this);
	}


	/**
	 * Work around to avoid problem with nested fragments in Tab.
	 */
	private FragmentManager getHackedChildFragmentManager() {
		// Every tab transaction goes through this method, so adding, showing, hiding and removing
		// all use the same manager: the outer manager for NowPlayingTalkWidget and the child
		// manager otherwise.
		return (this instanceof NowPlayingTalkWidget) ? getFragmentManager() : getChildFragmentManager();
	}


	/**
	 * Add a tab to the TabHost.
	 */
	protected Fragment addTab(String tag, Class<? extends Fragment> cls, Bundle args) {
		TabInfo tabInfo = new TabInfo(tag, cls, args);

		FragmentActivity activity = getActivity();

		// The indicator is a TextView showing the tag, so the tag is also the visible tab title.
		TextView tabView = (TextView) LayoutInflater.from(activity).inflate(R.layout.prisaapp_nowplaying_tab, null);
		tabView.setText(tag);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabView);
		mTabInfoMap.put(tag, tabInfo);
		// The TabHost content is only a placeholder view, since the real content is the fragment
		// placed in realtabcontent.
		tabSpec.setContent(new TabFactory(activity));

		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		FragmentManager fm = getHackedChildFragmentManager();
		try {

			// Very stupid fragment management to support nested fragments.
			tabInfo.mFragment = fm.findFragmentByTag(tag);
			// Detaching a found fragment keeps it from showing before its tab is selected.
			if(tabInfo.mFragment != null && !tabInfo.mFragment.isDetached()) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(tabInfo.mFragment);
				ft.commit();
			}

		} catch(Exception e) {
			// Sometimes, findFragmentByTag will trigger an exception.
			Assert.fail(e);
		}

		mTabHost.addTab(tabSpec);

		// This needs the fragment's view to exist, so it works only after onCreateView has
		// returned.
		if(getView() != null && getView().findViewById(R.id.realtabcontent) != null) {
			try {
				FragmentTransaction ft = fm.beginTransaction();
				// A fresh fragment is always instantiated here, replacing any one found above. It
				// is added hidden, so only onTabChanged makes it visible.
				tabInfo.mFragment = Fragment.instantiate(getActivity(), tabInfo.mClass.getName(), tabInfo.mArgs);
				ft.add(R.id.realtabcontent, tabInfo.mFragment, tabInfo.mTag);
				ft.hide(tabInfo.mFragment);
				ft.commit();
			} catch(Exception e) {
				Assert.fail(e);
			}

		} else {
			// If the container is missing, no new fragment is made, and the return value is
			// whatever findFragmentByTag gave, possibly null.
			Assert.fail(TAG, "Unable to load fragment in R.id.realtabcontent");
		}

		return tabInfo.mFragment;
	}


	@Override
	public void onTabChanged(String tag) {
		try {
			// An unknown tag yields null, which hides the last fragment and shows nothing.
			TabInfo newTab = mTabInfoMap.get(tag);
			// Selecting the tab that is already current does nothing.
			if(mLastTab != newTab) {
				FragmentTransaction ft = getHackedChildFragmentManager().beginTransaction();
				if(mLastTab != null && mLastTab.mFragment != null)
					ft.hide(mLastTab.mFragment);
				if(newTab != null && newTab.mFragment != null)
					ft.show(newTab.mFragment);

				ft.commit();
				// mLastTab moves only after the commit, so a caught IllegalStateException leaves
				// it on the old tab.
				mLastTab = newTab;
			}
		} catch(IllegalStateException ex) {
			// Ignore exception if activity destroyed.
		}
	}


	@Override
	public void onDestroyView() {
		
		// The listener is cleared first so the live events fragment cannot call back after the
		// views below are released.
		LiveEventsFragment liveEventFragment = (LiveEventsFragment) getFragmentByTitle(mLiveEventsTitle);
		if(liveEventFragment != null)
			liveEventFragment.setOnLiveEventsChangedListener(null);
		
		// Remove the fragments before destroying
		try {
			FragmentManager fm = getHackedChildFragmentManager();
			if(fm != null && mTabInfoMap != null) {
				FragmentTransaction ft = fm.beginTransaction();

				@SuppressWarnings("rawtypes")
				Iterator it = mTabInfoMap.entrySet().iterator();
				while(it.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, TabInfo> pairs = (Map.Entry)it.next();
					Fragment fragment = pairs.getValue().mFragment;
					if(fragment != null)
						ft.remove(fragment);

					it.remove();
				}

				// All removals are committed in one transaction.
				ft.commit();
			}
		} catch(IllegalStateException ex) {
			// Ignore exception if activity destroyed
		}

		if(mTabHost != null) {
			mTabHost.clearAllTabs();
			mTabHost.setOnTabChangedListener(null);
		}

		if(mNowPlayingShareButton != null) {
			mNowPlayingShareButton.setOnClickListener(null);
			mNowPlayingShareButton = null;
		}

		// The view references are released; setNowPlayingInfo and the other null-checked uses
		// tolerate these nulls.
		mNowPlayingImageView = null;
		mBottomBigImageView = null;
		mNowPlayingTextView0 = null;
		mNowPlayingTextView1 = null;
		mNowPlayingTextView2 = null;
		mNowPlayingTextView3 = null;

		mNowPlayingDefaultCoverArtDrawable = null;

		super.onDestroyView();
	}


	/**
	 * To be called in createTabs() implementation.
	 */
	protected void addLiveEventsTab() {		
		// The default title comes from resources. Because the title is the map key, onDestroyView
		// later looks the fragment up by this same value.
		if(mLiveEventsTitle == null)
			mLiveEventsTitle = getActivity().getResources().getString(R.string.nowplaying_tab_live_events);
		
		Bundle args = new Bundle();
		args.putInt("LiveEventsCount", mLiveEventsMaxCount);
		args.putString("LiveEventsUrl", mLiveEventsUrl);
		LiveEventsFragment liveEventFragment = (LiveEventsFragment) addTab(mLiveEventsTitle, LiveEventsFragment.class, args);
		// Registers this widget so that count changes from the fragment arrive in
		// onLiveEventsChanged.
		liveEventFragment.setOnLiveEventsChangedListener(this);
	}


	protected void addNewsTab() {
		if(mNewsTitle == null)
			mNewsTitle = getActivity().getResources().getString(R.string.nowplaying_tab_news);

		Bundle args = new Bundle();
		// The news fragment receives its URL under the key "Url", not "NewsUrl".
		args.putString("Url", mNewsUrl);
		addTab(mNewsTitle, NewsWidget.class, args);
	}


	protected Fragment getFragmentByTitle(String titleStr) {
		Fragment fragment = null;
		if(mTabInfoMap != null && titleStr != null) {
			TabInfo tabInfo = mTabInfoMap.get(titleStr);
			if(tabInfo != null && tabInfo.mFragment != null)
				fragment = tabInfo.mFragment;
		}
		return fragment;
	}


	protected abstract void createTabs();


	protected abstract void onMainShareButtonClick(View view);


	@Override
	public void onLiveEventsChanged(LiveEventsFragment src, int totalCount, int activeCount) {		
		mLiveEventCount = totalCount;

		// INVISIBLE hides the badge but keeps its layout space, unlike the GONE set in
		// onCreateView.
		if(activeCount == 0) {
			mLiveEventsCountTextView.setVisibility(View.INVISIBLE);
		} else {
			// For example, a first report with totalCount 3 and activeCount 1 switches to the live
			// tab, shows "1" and enables the tab. A later report with 3 and 0 only hides the
			// badge, and the tab stays enabled.
			if(mFirstOnLiveEventsChanged)
				mTabHost.setCurrentTabByTag(mLiveEventsTitle);

			mLiveEventsCountTextView.setText(Integer.toString(activeCount));
			mLiveEventsCountTextView.setVisibility(View.VISIBLE);
		}
		
		// Allow user to select Live Events tab
		if(totalCount > 0)
			mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
		else
			mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);

		mFirstOnLiveEventsChanged = false;
		// Runs the subclass refresh hook after each report.
		update();
	}


	protected void update() {
		// Do nothing here, class are supposed to override this method to refresh their views.
	}


	/**
	 * Change the visibility of the tabhost.
	 */
	protected void setTabHostVisible(boolean tabHostVisible) {
		View mainView = getView();
		if(mainView != null) {
			TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
			if(tabHost != null) {
				// Only one of the tab host and the bottom image is visible at a time, and
				// mTabHostAlwaysVisible forces the tab host.
				if(tabHostVisible || mTabHostAlwaysVisible) {
					mBottomBigImageView.setVisibility(View.GONE);
					tabHost.setVisibility(View.VISIBLE);
				} else {
					tabHost.setVisibility(View.GONE);
					mBottomBigImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@SuppressLint("DefaultLocale")
	protected void initNowPlayingDefaultDrawables() {
		PrisaActivity prisaActivity = (PrisaActivity) getActivity();
		if(prisaActivity != null) {
			Resources resources = prisaActivity.getResources();
			if(resources != null) {
				int defaultCoverArtResId = 0;

				// Active bundle
				Bundle activeStationBundle = prisaActivity.getActiveStationBundle();
				if(activeStationBundle != null) {
					// Try to get the country code
					String countryCode = activeStationBundle.getString("Country_ISO3166-2");
					if(countryCode != null) {
						// For example, country code "ES" gives the resource name
						// "nowplaying_default_coverart_es".
						String localizedResName = "nowplaying_default_coverart_"+countryCode.toLowerCase();
						// getIdentifier returns 0 when no drawable has that name, which triggers
						// the unsuffixed fallback below.
						defaultCoverArtResId = resources.getIdentifier(localizedResName, ResourcesUtil.ResType.DRAWABLE.toString(), prisaActivity.getPackageName());
					}

					// Otherwise, use the default non-suffixed resource
					if(defaultCoverArtResId == 0)
						defaultCoverArtResId = resources.getIdentifier("nowplaying_default_coverart", ResourcesUtil.ResType.DRAWABLE.toString(), prisaActivity.getPackageName());

					// The drawable is set only when an active station bundle exists; otherwise the
					// field keeps its earlier value.
					mNowPlayingDefaultCoverArtDrawable = resources.getDrawable(defaultCoverArtResId);
				}
			}
		}
	}


	protected void resetNowPlayingInfo() {
		String line0Text = null;
		String stationName = null;

		MainActivity mainActivity = (MainActivity) getActivity();
		if(mainActivity != null) {			
			Bundle activeStationBundle = mainActivity.getActiveStationBundle();
			if(activeStationBundle != null) {
				String appName = ApplicationUtil.getName(mainActivity);
				stationName = (activeStationBundle == null) ? "" : activeStationBundle.getString("Name");

				if(appName.compareToIgnoreCase(stationName) != 0)
					line0Text = appName;

				if(mainActivity.isSingleStation())
					line0Text = null;
			}
		}

		// No song title and no artist name
		setNowPlayingInfo(mNowPlayingTextView0, line0Text);
		setNowPlayingInfo(mNowPlayingTextView1, stationName);
		setNowPlayingInfo(mNowPlayingTextView2, null);
		setNowPlayingInfo(mNowPlayingTextView3, null);

		// No image
		if(mNowPlayingImageView != null)
			mNowPlayingImageView.clearDownloadedImage();
	}


	protected void setNowPlayingInfo(TextView textView, String text) {
		if(textView != null) {
			// A null or empty value hides the view with GONE, so it takes no space.
			if(StringUtil.isNullOrEmpty(text)) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public int getDefaultLabelResId() {
		return R.string.widgetLib_nowPlaying_label;
	}


	@Override
	protected int getMainLayoutResId() {
		return R.layout.prisaapp_nowplaying;
	}


	/**
	 * Make sure the view is not null to avoid tabhost exception. 
	 */
	protected class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// TabHost needs a non-null content view, so an empty zero-size view is returned.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}


	/**
	 * Records how to build a tab's fragment. mFragment is set by addTab and read by onTabChanged,
	 * getFragmentByTitle and onDestroyView.
	 */
	class TabInfo {
		String mTag;
		Class<? extends Fragment> mClass;
		Bundle mArgs;
		Fragment mFragment;

		TabInfo(String tag, Class<? extends Fragment> cls, Bundle args) {
			mTag = tag;
			mClass = cls;
			mArgs = args;
		}
	}
}
