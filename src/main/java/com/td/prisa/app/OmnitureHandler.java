/*
 * Sends analytics hits through one AppMeasurement instance created from the owning activity's
 * application. The constructor registers two listeners. One caches the bundle of each new station.
 * The other sends a link event when the station player starts or stops. sendEvent copies account,
 * server, eVar and prop values from the cached station bundle into the measurement object, falling
 * back to the activity's active station bundle. It then adds the app version, operator and device
 * ID, derives pageName and the hier1 path, and calls track. release unregisters both listeners
 * that the constructor added.
 */
package com.td.prisa.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.omniture.AppMeasurement;
import com.brivalor.media.MediaPlayer;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.widget.MainActivity;

import junit.framework.Assert;

/**
 * Omniture event creator.
 */
class OmnitureHandler {
	/**
	 * Shared by every hit. Fields set by one sendEvent call stay set for later hits, including the
	 * player's link events.
	 */
	private AppMeasurement mOmniture;
	private PrisaActivity mPrisaActivity;
	/**
	 * Holds the last bundle delivered by the station-change listener, or the one fetched lazily in
	 * sendEvent. It is null until either of these happens.
	 */
	private Bundle mStationBundle;

	MediaPlayer.OnMediaPlayerStateChangedListener mMediaPlayerListener = new MediaPlayer.OnMediaPlayerStateChangedListener() {
		public void onMediaPlayerStateChanged(MediaPlayer mediaPlayer, MediaPlayer.State oldState, MediaPlayer.State newState) {
			// Only the STARTED and STOPPED transitions produce a hit. Every other state change is
			// ignored.
			if (newState == MediaPlayer.State.STARTED)
				trackEvent("event16");
			else if (newState == MediaPlayer.State.STOPPED)
				trackEvent("event17");
		}

		// Sets events and sends a custom link ("o") named "event". The events value stays on the
		// shared object until the next sendEvent resets it.
		private void trackEvent(String events) {
			mOmniture.events = events;
			mOmniture.trackLink(null, "o", "event");
		}
	};

	private final MainActivity.OnStationChangedListener mStationListener = new MainActivity.OnStationChangedListener() {
		public void onStationChanged(MainActivity activity, Bundle bundle) {
			// No hit is sent here. The next sendEvent reads the new station's keys.
			mStationBundle = bundle;
		}
	};


	/**
	 * The station player is used straight away, so the activity must already have one when this
	 * handler is built.
	 */
	OmnitureHandler(PrisaActivity prisaActivity) {
		mOmniture = new AppMeasurement(prisaActivity.getApplication());

		mPrisaActivity = prisaActivity;
		mPrisaActivity.addOnStationChangedListener(mStationListener);

		MediaPlayer mediaPlayer = mPrisaActivity.getStationPlayer();
		mediaPlayer.addOnMediaPlayerStateChangedListener(mMediaPlayerListener);
	}


	/**
	 * Removal works only if getStationPlayer returns the same player instance the constructor
	 * registered with.
	 */
	void release() {
		mPrisaActivity.removeOnStationChangedListener(mStationListener);

		MediaPlayer mediaPlayer = mPrisaActivity.getStationPlayer();
		mediaPlayer.removeOnMediaPlayerStateChangedListener(mMediaPlayerListener);
	}


	/**
	 * Builds a ">"-separated path. For example, prop18 "A", prop19 "B", prop20 "C", channel "ch",
	 * an empty prop32, prop1 "news", an empty prop2 and pageName "P" give "A>B>C>ch>news>P".
	 */
	private void updateHierarchy() {
		mOmniture.hier1 = mOmniture.prop18 + ">" + mOmniture.prop19 + ">" + mOmniture.prop20 + ">" + mOmniture.channel + ">";

		// prop32 adds three segments (prop32, prop15, prop14), but only when prop32 is non-empty.
		if (mOmniture.prop32 != null && !mOmniture.prop32.equals(""))
			mOmniture.hier1 += mOmniture.prop32 + ">" + mOmniture.prop15 + ">" + mOmniture.prop14 + ">";

		if (mOmniture.prop1 != null && !mOmniture.prop1.equals(""))
			mOmniture.hier1 += mOmniture.prop1 + ">";

		if (mOmniture.prop2 != null && !mOmniture.prop2.equals(""))
			mOmniture.hier1 += mOmniture.prop2 + ">";

		// pageName closes the path with no trailing ">", so it must be set before this method
		// runs.
		mOmniture.hier1 += mOmniture.pageName;
	}


	/**
	 * Joins six parts with ":". For example, prop13 "r", prop14 "es", channel "ch", prop1 "news",
	 * an empty prop2 and an empty unique value give "r:es:ch:news::". prop1 and prop2 must already
	 * be assigned.
	 */
	private String getPageName(String unique) {
		return mOmniture.prop13 + ":" + mOmniture.prop14 + ":" + mOmniture.channel + ":" + mOmniture.prop1 + ":" + mOmniture.prop2 + ":" + unique;
	}


	/**
	 * Tracks a screen with an empty prop2 and no unique page suffix.
	 */
	public void sendEvent(String widgetClassName) {
		sendEvent(widgetClassName, "", ""); // Default the prop2 and unique page ID to empty string.
	}


	/**
	 * The widget class name selects prop1, prop2 fills prop2 and eVar6, and the last argument ends
	 * the page name.
	 */
	public void sendEvent(String widgetClassName, String prop2, String uniquePageNameToAppendToHierarchy) {

		// With no bundle cached and none active, the hit is dropped silently.
		if (mStationBundle == null) {
			// Try to get the bundle from the main activity
			mStationBundle = mPrisaActivity.getActiveStationBundle();

			// If it's still null we can't send data
			if (mStationBundle == null)
				return;
		}

		mOmniture.debugTracking = false;

		// Initialize all fields with data from the current station
		mOmniture.account = mStationBundle.getString("OmnitureAccount");
		// The account, tracking server, currency and channel each fall back to a fixed value when
		// the bundle lacks the key.
		if (mOmniture.account == null)
			mOmniture.account = "YOUR_OMNITURE_ACCOUNT";

		mOmniture.trackingServer = mStationBundle.getString("OmnitureTrackingServer");
		if (mOmniture.trackingServer == null)
			mOmniture.trackingServer = "tracking.example";

		mOmniture.currencyCode = mStationBundle.getString("OmnitureCurrencyCode");
		if (mOmniture.currencyCode == null)
			mOmniture.currencyCode = "EUR";

		mOmniture.channel = mStationBundle.getString("OmnitureChannel");
		if (mOmniture.channel == null)
			mOmniture.channel = "aplicacion_android";

		// The visitor is identified by the device's ANDROID_ID.
		mOmniture.visitorID = Settings.Secure.getString(mPrisaActivity.getContentResolver(), Settings.Secure.ANDROID_ID);


		// The eVars are copied as they are. A key the bundle lacks yields null, which overwrites
		// any value left by an earlier station.
		mOmniture.eVar10 = mStationBundle.getString("OmnitureEVar10");
		mOmniture.eVar11 = mStationBundle.getString("OmnitureEVar11");
		mOmniture.eVar12 = mStationBundle.getString("OmnitureEVar12");
		mOmniture.eVar13 = mStationBundle.getString("OmnitureEVar13");
		mOmniture.eVar14 = mStationBundle.getString("OmnitureEVar14");
		mOmniture.eVar15 = mStationBundle.getString("OmnitureEVar15");
		mOmniture.eVar16 = mStationBundle.getString("OmnitureEVar16");
		mOmniture.eVar17 = mStationBundle.getString("OmnitureEVar17");
		mOmniture.eVar18 = mStationBundle.getString("OmnitureEVar18");
		mOmniture.eVar19 = mStationBundle.getString("OmnitureEVar19");
		mOmniture.eVar20 = mStationBundle.getString("OmnitureEVar20");
		mOmniture.eVar21 = mStationBundle.getString("OmnitureEVar21");
		mOmniture.eVar22 = mStationBundle.getString("OmnitureEVar22");
		mOmniture.eVar24 = mStationBundle.getString("OmnitureEVar24");
		mOmniture.eVar25 = mStationBundle.getString("OmnitureEVar25");
		mOmniture.eVar26 = mStationBundle.getString("OmnitureEVar26");
		mOmniture.eVar28 = mStationBundle.getString("OmnitureEVar28");
		mOmniture.eVar29 = mStationBundle.getString("OmnitureEVar29");
		mOmniture.eVar30 = mStationBundle.getString("OmnitureEVar30");
		mOmniture.eVar31 = mStationBundle.getString("OmnitureEVar31");
		mOmniture.eVar32 = mStationBundle.getString("OmnitureEVar32");
		mOmniture.eVar33 = mStationBundle.getString("OmnitureEVar33");
		mOmniture.eVar34 = mStationBundle.getString("OmnitureEVar34");
		mOmniture.eVar35 = mStationBundle.getString("OmnitureEVar35");
		mOmniture.eVar36 = mStationBundle.getString("OmnitureEVar36");
		mOmniture.eVar37 = mStationBundle.getString("OmnitureEVar37");
		mOmniture.eVar38 = mStationBundle.getString("OmnitureEVar38");
		mOmniture.eVar62 = mStationBundle.getString("OmnitureEVar62");


		// The props are copied the same way. prop1, prop2, prop23 and prop27 are not read from the
		// bundle; they are set below.
		mOmniture.prop10 = mStationBundle.getString("OmnitureProp10");
		mOmniture.prop11 = mStationBundle.getString("OmnitureProp11");
		mOmniture.prop12 = mStationBundle.getString("OmnitureProp12");
		mOmniture.prop13 = mStationBundle.getString("OmnitureProp13");
		mOmniture.prop14 = mStationBundle.getString("OmnitureProp14");
		mOmniture.prop15 = mStationBundle.getString("OmnitureProp15");
		mOmniture.prop16 = mStationBundle.getString("OmnitureProp16");
		mOmniture.prop17 = mStationBundle.getString("OmnitureProp17");

		mOmniture.prop18 = mStationBundle.getString("OmnitureProp18");
		mOmniture.prop19 = mStationBundle.getString("OmnitureProp19");
		mOmniture.prop20 = mStationBundle.getString("OmnitureProp20");
		mOmniture.prop21 = mStationBundle.getString("OmnitureProp21");
		mOmniture.prop22 = mStationBundle.getString("OmnitureProp22");

		mOmniture.prop24 = mStationBundle.getString("OmnitureProp24");
		mOmniture.prop25 = mStationBundle.getString("OmnitureProp25");
		mOmniture.prop26 = mStationBundle.getString("OmnitureProp26");

		mOmniture.prop28 = mStationBundle.getString("OmnitureProp28");
		mOmniture.prop29 = mStationBundle.getString("OmnitureProp29");
		mOmniture.prop30 = mStationBundle.getString("OmnitureProp30");
		mOmniture.prop31 = mStationBundle.getString("OmnitureProp31");
		mOmniture.prop32 = mStationBundle.getString("OmnitureProp32");
		mOmniture.prop33 = mStationBundle.getString("OmnitureProp33");
		mOmniture.prop34 = mStationBundle.getString("OmnitureProp34");
		mOmniture.prop35 = mStationBundle.getString("OmnitureProp35");

		mOmniture.prop36 = mStationBundle.getString("OmnitureProp36");
		mOmniture.prop37 = mStationBundle.getString("OmnitureProp37");
		mOmniture.prop38 = mStationBundle.getString("OmnitureProp38");
		mOmniture.prop39 = mStationBundle.getString("OmnitureProp39");


		//---- Replaces values ---

		// Application version
		mOmniture.prop23 = ResourcesUtil.getApplicationVersion(mPrisaActivity);
		// eVar23 mirrors the application version in prop23.
		mOmniture.eVar23 = mOmniture.prop23;

		// Operator
		TelephonyManager telephonyManager = (TelephonyManager)mPrisaActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is reported in both prop27 and eVar27.
		mOmniture.prop27 = telephonyManager.getNetworkOperatorName();
		mOmniture.eVar27 = mOmniture.prop27;

		// Set default values
		if (prop2 == null)
			prop2 = "";

		// Only null changes here, because an empty value already equals the replacement.
		if (uniquePageNameToAppendToHierarchy == null || uniquePageNameToAppendToHierarchy.equals(""))
			uniquePageNameToAppendToHierarchy = "";

		// Clears any event16 or event17 left by the player listener, so this page view carries no
		// event.
		mOmniture.events = "";
		// prop1 comes from the widget mapping and is mirrored into eVar5. prop2 is mirrored into
		// eVar6.
		mOmniture.prop1 = widgetClassNameToProp1(widgetClassName);
		mOmniture.eVar5 = mOmniture.prop1;
		mOmniture.prop2 = prop2;
		mOmniture.eVar6 = prop2;

		// The order matters: pageName needs prop1 and prop2, and hier1 needs pageName.
		mOmniture.pageName = getPageName(uniquePageNameToAppendToHierarchy);
		updateHierarchy();

		// Sends a page view with every field set above.
		mOmniture.track();
	}


	/**
	 * Matches the full class name. The three now-playing widgets share one key, and three channel
	 * widgets are matched by literal class-name strings. A key missing from the bundle gives a
	 * null prop1.
	 */
	private String widgetClassNameToProp1(String className) {
		String value;

		if (className.equals(NowPlayingWidget.class.getName()) ||
				className.equals(NowPlayingMusicWidget.class.getName()) ||
				className.equals(NowPlayingTalkWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1NowPlaying");

		else if (className.equals(HitListWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1HitList");

		else if (className.equals(NewsWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1News");

		else if (className.equals("com.td.prisa.app.WidgetChannelAudios"))
			value = mStationBundle.getString("OmnitureProp1AudioChannel");

		else if (className.equals("com.td.prisa.app.WidgetChannelVideoClips"))
			value = mStationBundle.getString("OmnitureProp1VideoclipChannel");

		else if (className.equals("com.td.prisa.app.WidgetChannelVideos"))
			value = mStationBundle.getString("OmnitureProp1VideoChannel");

		else if (className.equals(PodcastsWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1Podcasts");

		else if (className.equals(ProgramGuideWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1ProgramGuide");

		else if (className.equals(StationListWidget.class.getName()))
			value = mStationBundle.getString("OmnitureProp1StationList");

		else {
			value = null;
			// Assert.fail throws AssertionFailedError, so sendEvent stops before tracking.
			Assert.fail("Unknown widget class name: " + className);
		}

		return value;
	}
}
