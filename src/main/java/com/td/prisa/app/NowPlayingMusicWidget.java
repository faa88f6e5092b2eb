/*
 * Extends the now-playing widget for music: while the station player is STARTED it repeatedly
 * fetches a now-playing feed, keeps the song Bundle and album list, and refreshes the now-playing
 * text, cover image, and the biography and discography tabs. The player's state listener drives
 * setDataUpdateEnabled, which starts the timer or, on stop, cancels the fetch, clears the song and
 * redraws. Each timer tick runs a new NowPlayingMusicDataUpdaterTask whose onPostExecute writes
 * the shared fields and calls update. onDestroyView unregisters, cancels and releases all of this,
 * and onActivityCreated sets it up again for the next view.
 */
package com.td.prisa.app;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.td.prisa.R;
import com.td.prisa.share.ShareDialog;
import com.td.prisa.xml.NowPlayingParser;
import com.brivalor.media.MediaPlayer;
import com.brivalor.media.StationPlayer;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

public class NowPlayingMusicWidget extends NowPlayingWidget implements MediaPlayer.OnMediaPlayerStateChangedListener {

   private String mBiographyTitle;
   private String mDiscographyTitle;

   /**
    * Null when no song is known; update treats null, an empty Bundle, or one with no title, artist
    * or album as empty.
    */
   private Bundle mNowPlayingMediaBundle;
   private String mNowPlayingUrl;
   private Timer mNowPlayingTimer;
   private AsyncTask<String, Void, Void> mNowPlayingUpdateTask;
   /**
    * Holds the current state so setDataUpdateEnabled acts only when the state actually changes.
    */
   private boolean mNowPlayingUpdateEnabled;
   private ArrayList<Bundle> mAlbums;
   private ShareDialog mShareDialog;

   private StationPlayer mStationPlayer;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      mBiographyTitle = args.getString("BiographyTitle");
      mDiscographyTitle = args.getString("DiscographyTitle");
      // "Url" may be absent; then no timer is created and setDataUpdateEnabled does nothing.
      mNowPlayingUrl = args.getString("Url");
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      mShareDialog = new ShareDialog(getActivity(), ShareBundleUtil.createShareBundle(getMainActivity()));

      // The timer must exist before setDataUpdateEnabled below, which may start it.
      initDataUpdateTimer();

      // Start/Stop the timer depending of the player state.
      mStationPlayer = getMainActivity().getStationPlayer();
      mStationPlayer.addOnMediaPlayerStateChangedListener(this);
      // The listener reports only later changes, so the current state is applied now; an already
      // STARTED player begins polling at once.
      setDataUpdateEnabled(mStationPlayer.getState() == MediaPlayer.State.STARTED);
   }

   @Override
   public void onResume() {
      super.onResume();

      // Update all the views (with the presumed last cached values).
      update();
   }

   @Override
   public void onDestroyView() {
      // Unregistering first keeps a player state change from touching the timer that is released
      // below.
      if (mStationPlayer != null) {
         mStationPlayer.removeOnMediaPlayerStateChangedListener(this);
         mStationPlayer = null;
      }

      if (mNowPlayingUpdateTask != null) {
         mNowPlayingUpdateTask.cancel(true);
         mNowPlayingUpdateTask = null;
      }

      if (mNowPlayingTimer != null) {
         mNowPlayingTimer.release();
         mNowPlayingTimer = null;
      }
      // The next view's timer is started by setDataUpdateEnabled in onActivityCreated.
      mNowPlayingUpdateEnabled = false;

      if (mNowPlayingMediaBundle != null) {
         // The song Bundle is emptied before the reference is dropped.
         mNowPlayingMediaBundle.clear();
         mNowPlayingMediaBundle = null;
      }

      mShareDialog = null;

      // The parent's onDestroyView runs last, after this class's resources are released.
      super.onDestroyView();
   }

   /**
    * Tabs are added in this order; the biography title passed to onTabChanged has already been
    * filled by addBiographyTab if it was missing.
    */
   @Override
   protected void createTabs() {
      // Tab 1
      addBiographyTab();

      // Tab 2
      addDiscographyTab();

      // Tab 3
      addLiveEventsTab();

      // Set the initial tab
      onTabChanged(mBiographyTitle);
   }

   private void addBiographyTab() {
      // Falls back to the resource string when the argument is absent; the same title is the key
      // later passed to getFragmentByTitle.
      if (mBiographyTitle == null)
         mBiographyTitle = getActivity().getResources().getString(R.string.nowplaying_tab_biography);

      Bundle args = new Bundle();
      addTab(mBiographyTitle, BiographyFragment.class, args);
   }

   private void addDiscographyTab() {
      if (mDiscographyTitle == null)
         mDiscographyTitle = getActivity().getResources().getString(R.string.nowplaying_tab_discography);

      Bundle args = new Bundle();
      addTab(mDiscographyTitle, DiscographyFragment.class, args);
   }

   @Override
   protected void onMainShareButtonClick(View view) {
      // With no known song, the application itself is shared instead.
      if (mNowPlayingMediaBundle == null)
         mShareDialog.shareApplication();
      else
         mShareDialog.shareNowPlayingSong(mNowPlayingMediaBundle);
   }

   protected void initDataUpdateTimer() {
      // The Now playing URL has not been set.
      // Don't start the now playing update timer.
      if (mNowPlayingUrl != null) {
         // Each tick creates a new task, because an AsyncTask can execute only once; the field
         // keeps the latest so it can be cancelled.
         Runnable asyncDataUpdaterRunnable = new Runnable() {
            public void run() {
               mNowPlayingUpdateTask = new NowPlayingMusicDataUpdaterTask();
               mNowPlayingUpdateTask.execute(mNowPlayingUrl);
            }
         };

         mNowPlayingTimer = new Timer(45000, asyncDataUpdaterRunnable);
      }
   }

   @Override
   protected void resetNowPlayingInfo() {
      super.resetNowPlayingInfo();

      // Tab contents are cleared only for fragments that currently exist.
      mNowPlayingMediaBundle = null;
      mAlbums = null;

      BiographyFragment biographyFragment = (BiographyFragment)getFragmentByTitle(mBiographyTitle);
      if (biographyFragment != null)
         biographyFragment.setText(null);

      DiscographyFragment discographyFragment = (DiscographyFragment)getFragmentByTitle(mDiscographyTitle);
      if (discographyFragment != null)
         discographyFragment.setAlbums(null);
   }

   @Override
   public void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayer.State previousState, MediaPlayer.State newState) {
      setDataUpdateEnabled(newState == MediaPlayer.State.STARTED);
   }

   protected void setDataUpdateEnabled(boolean enable) {
      // The Now playing URL has not been set.
      // Don't start/stop the now playing update timer
      if (mNowPlayingUrl != null && mNowPlayingUpdateEnabled != enable) {

         // Set before acting, so a repeat call with the same value is ignored.
         mNowPlayingUpdateEnabled = enable;

         if (enable) {
            // Re-enabling after a stop reuses the Timer built in initDataUpdateTimer.
            mNowPlayingTimer.startNow();
         }
         else {
            // Stop the timer and the fetch in flight
            mNowPlayingTimer.stop();
            // cancel(true) keeps that task's onPostExecute from running and putting stale song
            // data back after the reset below.
            if (mNowPlayingUpdateTask != null)
               mNowPlayingUpdateTask.cancel(true);

            // Reset now playing info
            mNowPlayingMediaBundle = null;
            // Redraws so the views show the empty state.
            update();
         }
      }
   }

   @Override
   protected void update() {
      super.update();

      // Example: Title "", Artist null, Album "" counts as empty, so the info is reset and the
      // tabs show only if mLiveEventCount is above 0.
      if (isMediaBundleEmpty()) {
         resetNowPlayingInfo();
         setTabHostVisible((mLiveEventCount > 0));
      }
      else {
         // Now Playing info
         setNowPlayingInfo(mNowPlayingTextView0, mNowPlayingMediaBundle.getString("Title"));
         setNowPlayingInfo(mNowPlayingTextView1, mNowPlayingMediaBundle.getString("Artist"));
         setNowPlayingInfo(mNowPlayingTextView2, mNowPlayingMediaBundle.getString("Album"));

         // Now Playing image
         if (mNowPlayingImageView != null) {
            mNowPlayingImageView.setDefaultImageDrawable(mNowPlayingDefaultCoverArtDrawable);
            mNowPlayingImageView.setRemoteImageUri((Uri)mNowPlayingMediaBundle.getParcelable("ImageUri"));
         }

         // Biography
         String biographyStr = mNowPlayingMediaBundle.getString("Biography");
         // The biography may be null or empty here; the fragment receives it as it is.
         BiographyFragment biographyFragment = (BiographyFragment)getFragmentByTitle(mBiographyTitle);
         if (biographyFragment != null)
            biographyFragment.setText(biographyStr);

         // Discography
         DiscographyFragment discographyFragment = (DiscographyFragment)getFragmentByTitle(mDiscographyTitle);
         if (discographyFragment != null)
            discographyFragment.setAlbums(mAlbums);

         // Enable the tabs if there are some data.
         boolean biographyAvailable = (!StringUtil.isNullOrEmpty(biographyStr));
         boolean discographyAvailable = ((mAlbums != null) && (!mAlbums.isEmpty()));

         // Example: no biography, an empty album list and mLiveEventCount 2 still show the tabs.
         setTabHostVisible(biographyAvailable
               || discographyAvailable
               || (mLiveEventCount > 0));
      }
   }

   /**
    * A Bundle that holds only other keys, such as "Biography", still counts as empty.
    */
   private boolean isMediaBundleEmpty() {
      if (mNowPlayingMediaBundle == null || mNowPlayingMediaBundle.isEmpty())
         return true;

      String title = mNowPlayingMediaBundle.getString("Title");
      String artist = mNowPlayingMediaBundle.getString("Artist");
      String album = mNowPlayingMediaBundle.getString("Album");
      return StringUtil.isNullOrEmpty(title) && StringUtil.isNullOrEmpty(artist) && StringUtil.isNullOrEmpty(album);
   }

   private class NowPlayingMusicDataUpdaterTask extends AsyncTask<String, Void, Void> {

      final NowPlayingParser mXmlParser = new NowPlayingParser();

      @Override
      protected Void doInBackground(String... url) {
         // A null URL skips parsing; onPostExecute then reads whatever the unparsed parser
         // returns.
         if (url[0] != null) {
            mXmlParser.setUrl(url[0]);
            mXmlParser.parse();
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // Save the now playing data
         Bundle songBundle = mXmlParser.getPlayingSongMediaBundle();
         // An empty Bundle becomes null so onMainShareButtonClick, which checks only for null,
         // shares the application instead of an empty song.
         if (songBundle == null || songBundle.isEmpty())
            songBundle = null;

         // Written on the UI thread, so update and the share button see a complete value.
         mNowPlayingMediaBundle = songBundle;

         // Save the albums
         mAlbums = mXmlParser.getAlbumBundleList();

         // Update
         update();
      }
   }
}
