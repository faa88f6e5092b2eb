/*
 * Shows a list of news items read from the feed whose URL arrives in the fragment arguments under
 * "Url". onCreate reads the URL, onCreateView builds the list and its loading/empty controller,
 * and onActivityCreated starts a background task that parses the feed and, back on the UI thread,
 * installs an adapter of news Bundles. A click listener may be set before or after the view
 * exists: it is kept in a field and applied once the list is created. onDestroy cancels the task
 * and detaches the list, and the task's result handler checks for those cleared fields.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.prisa.R;
import com.td.prisa.xml.NewsParser;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import junit.framework.Assert;

public class NewsListFragment extends Fragment {

   private String mXmlUrl;
   private ListView mListView;
   private LoadingListViewController mLoadingListViewController;

   private AdapterView.OnItemClickListener mClickListener;

   private AsyncXmlParser mAsyncXmlParser;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Arguments must carry "Url"; the assert stops here rather than letting a null reach the
      // parser.
      mXmlUrl = getArguments().getString("Url");
      Assert.assertNotNull(mXmlUrl);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      View mainView = inflater.inflate(R.layout.prisaapp_common_list, container, false);

      // mListView is assigned before the stored listener is applied below, so a
      // setItemClickListener call made before the view existed takes effect here.
      mListView = (ListView)mainView.findViewById(R.id.listview1);

      // Set the click listener
      if (mClickListener != null)
         mListView.setOnItemClickListener(mClickListener);

      // Views shown while the list is empty or loading
      View emptyListView = mainView.findViewById(R.id.empty_list_view);
      View loadingListView = mainView.findViewById(R.id.loading);
      // The controller's loading state is ended in onPostExecute through setLoading(false),
      // whether or not a list arrived.
      mLoadingListViewController = new LoadingListViewController(mListView, emptyListView, loadingListView);

      return mainView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      mAsyncXmlParser = new AsyncXmlParser();
      // Parsing starts only once the activity exists, because the result handler needs
      // getActivity() as the adapter's context.
      mAsyncXmlParser.execute(mXmlUrl);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      if (mAsyncXmlParser != null) {
         // cancel(true) interrupts a running parse, and a cancelled AsyncTask does not run
         // onPostExecute, so no adapter is set on a dead view.
         mAsyncXmlParser.cancel(true);
         mAsyncXmlParser = null;
      }

      if (mListView != null) {
         mListView.setOnItemClickListener(null);

         // The adapter's Bundles are dropped before it is detached and the list reference cleared.
         ListAdapter adapter = (ListAdapter)mListView.getAdapter();
         if (adapter != null)
            adapter.clear();

         mListView.setAdapter(null);
         mListView = null;
      }

      mLoadingListViewController = null;
      mClickListener = null;
   }

   /**
    * Can be called at any time; passing null removes the listener. If the list view is not built
    * yet, onCreateView applies the stored value.
    */
   public void setItemClickListener(AdapterView.OnItemClickListener clickListener) {
      mClickListener = clickListener;

      if (mListView != null)
         mListView.setOnItemClickListener(clickListener);
   }

   /**
    * doInBackground runs on a worker thread; onPostExecute runs on the UI thread, where the list
    * may be touched.
    */
   private class AsyncXmlParser extends AsyncTask<String, Void, ArrayList<Bundle>> {

      @Override
      protected ArrayList<Bundle> doInBackground(String... url) {
         NewsParser xmlParser = new NewsParser();
         xmlParser.setUrl(url[0]);
         // The bundle list may be null; onPostExecute then leaves the list without an adapter.
         xmlParser.parse();
         return xmlParser.getNewsBundleList();
      }

      @Override
      protected void onPostExecute(ArrayList<Bundle> bundleList) {
         Activity activity = getActivity();

         // Each check covers the fragment going away during the fetch: a destroyed view leaves
         // mListView null and a detached fragment has no activity.
         if (bundleList != null && mListView != null && activity != null) {
            ListAdapter listAdapter = new ListAdapter(activity, R.layout.prisaapp_news_list_item, bundleList);
            mListView.setAdapter(listAdapter);
         }

         // Loading ends even when no list was installed, so the loading view does not stay up
         // after a failed parse.
         if (mLoadingListViewController != null)
            mLoadingListViewController.setLoading(false);
      }
   }

   /**
    * Binds one news Bundle to each row: a downloadable image from "ImageUri", the "Title" text,
    * and a formatted "Timestamp".
    */
   private class ListAdapter extends ArrayAdapter<Bundle> {

      private final int mListItemLayout;
      private ArrayList<Bundle> mBundleList;
      private final LayoutInflater mLayoutInflater;
      /**
       * One map is handed to every row's image view, so all rows share a single cache for as long
       * as this adapter lives.
       */
      private final HashMap<String, Bitmap> mResizedImagesCache = new HashMap<String, Bitmap>();
      private Drawable mDefaultImage;

      public ListAdapter(Context context, int listItemLayout, ArrayList<Bundle> bundleList) {
         super(context, listItemLayout, bundleList);
         mListItemLayout = listItemLayout;
         mBundleList = bundleList;
         mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         mDefaultImage = NewsListFragment.this.getResources().getDrawable(R.drawable.news_default);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Recycled rows are reused; a fresh row is inflated without a parent and takes its layout
         // parameters from the list.
         View listItemView = (convertView != null) ? convertView : mLayoutInflater.inflate(mListItemLayout, null);
         Bundle bundle = mBundleList.get(position);

         // NewsWidget's click listener reads this tag back with view.getTag() to know which news
         // item was clicked.
         listItemView.setTag(bundle);

         // Image
         DownloadableImageView imageView = (DownloadableImageView)listItemView.findViewById(R.id.imageView_default);
         imageView.setResizedImagesCache(mResizedImagesCache);
         imageView.setDefaultImageDrawable(mDefaultImage);
         imageView.setRemoteImageUri((Uri)bundle.getParcelable("ImageUri"));

         // Top text
         TextView topTextView = (TextView)listItemView.findViewById(R.id.textView_top);
         topTextView.setText(bundle.getString("Title"));

         // Bottom text
         TextView bottomTextView = (TextView)listItemView.findViewById(R.id.textView_bottom);

         long timestamp = bundle.getLong("Timestamp");

         // getLong returns 0 when "Timestamp" is missing, so a missing or zero time hides the
         // text; INVISIBLE keeps the row's height unchanged.
         if (timestamp == 0) {
            bottomTextView.setVisibility(View.INVISIBLE);
         }
         else {
            // Set back to VISIBLE because a recycled row may have been hidden for an earlier item.
            bottomTextView.setVisibility(View.VISIBLE);
            // Formats the milliseconds in the device's default locale and time zone; a value of 0
            // never gets here.
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date(timestamp);
            String dateStr = dateFormat.format(date);
            bottomTextView.setText(dateStr);
         }

         ImageView arrowImageView = (ImageView)listItemView.findViewById(R.id.imageView_arrow);
         arrowImageView.setVisibility(View.VISIBLE);

         return listItemView;
      }
   }
}
