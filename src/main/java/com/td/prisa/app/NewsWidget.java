/*
 * Hosts a news list and an article view inside one widget. It creates both child fragments with
 * the list shown and the article hidden; on an item click it hands the clicked Bundle to the
 * article fragment and swaps visibility in a back-stack transaction, so Back returns to the list.
 * The "Url" argument is passed on to the list fragment. On recreation the child fragments are
 * found by their tags and the click listener is set again. Analytics events are sent for the list
 * view and for each opened article title.
 */
package com.td.prisa.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.td.prisa.R;
import com.brivalor.util.Assert;
import com.brivalor.widget.Widget;

public class NewsWidget extends Widget {

   private String mXmlUrl;
   private NewsListFragment mNewsListFragment;
   private NewsFragment mNewsArticleFragment;

   private final AdapterView.OnItemClickListener mNewsListItemClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Nothing is shown while the activity is finishing.
         if (!NewsWidget.this.getActivity().isFinishing()) {
            // The tag was set by NewsListFragment's adapter and holds that row's news Bundle.
            Bundle newsBundle = (Bundle)view.getTag();

            // Set the news bundle
            mNewsArticleFragment.setNews(newsBundle);

            // Hide the list and show the article
            try {
               FragmentTransaction ft = NewsWidget.this.getFragmentManager().beginTransaction();
               ft.hide(mNewsListFragment);
               ft.show(mNewsArticleFragment);
               // Putting the hide/show on the back stack lets Back reverse it and show the list
               // again.
               ft.addToBackStack("NewsFragment");
               ft.commit();
            }
            catch (Exception e) {
               Assert.fail(e);
            }

            // Send the Omniture event
            NewsWidget.this.sendOmnitureEvent(newsBundle.getString("Title"));
         }
      }
   };


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mXmlUrl = getArguments().getString("Url");
      Assert.assertNotNull(mXmlUrl);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Create the fragments, unless the fragment manager has restored them with the activity
      if (savedInstanceState == null) {
         Bundle newsListArgs = new Bundle(); // URL
         newsListArgs.putString("Url", mXmlUrl);

         mNewsListFragment = new NewsListFragment();
         mNewsListFragment.setArguments(newsListArgs);
         // The list fragment has no view yet; it stores the listener and applies it in
         // onCreateView.
         mNewsListFragment.setItemClickListener(mNewsListItemClickListener);

         mNewsArticleFragment = new NewsFragment();

         try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The list and the article go into two different containers of the widget layout.
            ft.add(R.id.frameLayout_news, mNewsListFragment, "NewsList");
            ft.add(R.id.frameLayout_widget_container, mNewsArticleFragment, "NewsArticle");
            // The article starts hidden so the list is what shows first.
            ft.hide(mNewsArticleFragment);
            ft.commit();
         }
         catch (Exception e) {
            Assert.fail(e);
         }
      }
      else {
         // These tags must match the ones given to add() above.
         mNewsListFragment = (NewsListFragment)getFragmentManager().findFragmentByTag("NewsList");
         // The restored list fragment is a new instance with no listener, so it is attached again
         // here.
         mNewsListFragment.setItemClickListener(mNewsListItemClickListener);
         mNewsArticleFragment = (NewsFragment)getFragmentManager().findFragmentByTag("NewsArticle");
      }

      // Send an omniture event for the news list view
      sendOmnitureEvent("");
   }

   @Override
   public void onDestroy() {
      // Child fragments are removed only while the activity keeps running, when the widget alone
      // goes away.
      if (!getActivity().isFinishing()) {
         try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (mNewsListFragment != null) {
               // The listener is cleared so the list fragment no longer holds this widget's
               // listener.
               mNewsListFragment.setItemClickListener(null);
               ft.remove(mNewsListFragment);
            }

            if (mNewsArticleFragment != null)
               ft.remove(mNewsArticleFragment);

            ft.commit();
         }
         catch (Exception e) {
            Assert.fail(e);
         }
      }

      mNewsListFragment = null;
      mNewsArticleFragment = null;
      mXmlUrl = null;
      // The parent's onDestroy runs last, after the children are removed and the fields cleared.
      super.onDestroy();
   }

   @Override
   public int getDefaultLabelResId() {
      return R.string.widgetLib_news_label;
   }

   @Override
   protected int getMainLayoutResId() {
      return R.layout.prisaapp_news_frame;
   }

   /**
    * Sends the class name, an empty string and the title; the list view passes an empty title. If
    * the activity or its handler is null, Assert.fail is called and no event is sent.
    */
   private void sendOmnitureEvent(String newsTitle) {
      PrisaActivity prisaActivity = (PrisaActivity)getActivity();
      if (prisaActivity == null) {
         Assert.fail();
      }
      else {
         OmnitureHandler omnitureHandler = prisaActivity.getOmnitureHandler();
         if (omnitureHandler == null)
            Assert.fail();
         else
            omnitureHandler.sendEvent(getClass().getName(), "", newsTitle);
      }
   }
}
