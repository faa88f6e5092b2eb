/*
 * Hosts a category list and a podcast list as two child fragments in the same frame, with the
 * podcast list added hidden. A category click hands the tapped row's PodcastCategory to
 * PodcastListFragment.setCategory, then hides the category list, shows the podcast list and puts
 * that swap on the back stack so Back reverses it. The widget's arguments supply the XML URL and
 * program filter for the category list and the share title for the podcast list. An analytics
 * event with empty titles is sent after the fragments are added, and onDestroy removes both
 * fragments while the activity is not finishing.
 */
package com.td.prisa.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.td.prisa.R;
import com.td.prisa.data.PodcastCategory;
import com.brivalor.util.Assert;
import com.brivalor.widget.Widget;

public class PodcastsWidget extends Widget {
    private int mProgramFilterId;
    private PodcastCategoryListFragment mPodcastCategoryListFragment;
    private PodcastListFragment mPodcastListFragment;
    private String mXmlUrl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when the argument is absent; it is forwarded unchanged to the category
        // list.
        mProgramFilterId = getArguments().getInt("Program ID filter", -1);

        mXmlUrl = getArguments().getString("Url");
        Assert.assertNotNull(mXmlUrl);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the categories fragment
        final Bundle categoryListBundle = new Bundle();
        categoryListBundle.putInt("Program ID filter", mProgramFilterId);
        categoryListBundle.putString("Url", mXmlUrl);

        mPodcastCategoryListFragment = new PodcastCategoryListFragment();
        mPodcastCategoryListFragment.setArguments(categoryListBundle);
        // Category clicks are routed to mPodcastCategoryListClickListener; onDestroy unsets it
        // again before removal.
        mPodcastCategoryListFragment.setItemClickListener(mPodcastCategoryListClickListener);

        // Create the podcast fragment
        final Bundle podcastListBundle = new Bundle();
        // ForcedTitle becomes the ShareTitle that PodcastListFragment.onCreate reads and checks
        // for null.
        podcastListBundle.putString("ShareTitle", getArguments().getString("ForcedTitle"));
        mPodcastListFragment = new PodcastListFragment();
        mPodcastListFragment.setArguments(podcastListBundle);

        // Add the fragment to this widget's view
        try {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.frameLayout_podcast, mPodcastCategoryListFragment);
            ft.add(R.id.frameLayout_podcast, mPodcastListFragment);
            // Both fragments share frameLayout_podcast, so the podcast list starts hidden and only
            // the category list shows.
            ft.hide(mPodcastListFragment);
            ft.commit();
        }
        catch (Exception e) {
            Assert.fail(e);
        }

        // Send omniture event
        sendOmnitureEvent();
    }


    @Override
    public void onDestroy() {
        // The removal transaction only runs while the activity lives on; when it is finishing, the
        // transaction is skipped.
        if (!getActivity().isFinishing()) {
            // Activity is still alive
            try {
                // Remove the fragments
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (mPodcastCategoryListFragment != null) {
                    // The listener is detached first so the category list holds no reference to
                    // this widget after removal.
                    mPodcastCategoryListFragment.setItemClickListener(null);
                    ft.remove(mPodcastCategoryListFragment);
                }
                if (mPodcastListFragment != null) {
                    ft.remove(mPodcastListFragment);
                }

                ft.commit();
            }
            catch (Exception e) {
                Assert.fail(e);
            }
        }

        mPodcastCategoryListFragment = null;
        mPodcastListFragment = null;
        mXmlUrl = null;

        super.onDestroy();
    }


    /**
     * Send an omniture event for the widget, with empty category and media titles.
     */
    private void sendOmnitureEvent() {
        // Retrieve the activity
        final PrisaActivity activity = (PrisaActivity)getActivity();
        if (activity == null) {
            Assert.fail();
            return;
        }

        final OmnitureHandler omnitureHandler = activity.getOmnitureHandler();
        if (omnitureHandler == null) {
            Assert.fail();
            return;
        }
        omnitureHandler.sendEvent(PodcastsWidget.class.getName(), "", "");
    }


    @Override
    protected int getMainLayoutResId() {
        return R.layout.prisaapp_podcast_frame;
    }


    @Override
    public int getDefaultLabelResId() {
        return 0;
    }


    /**
     * Listener called when a podcast category is selected from the list.
     */
    private final AdapterView.OnItemClickListener mPodcastCategoryListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!getActivity().isFinishing()) {
                // Relies on the category list tagging each row view with its PodcastCategory.
                final PodcastCategory podcastCategory =  (PodcastCategory)view.getTag();

                // Set the podcast category
                mPodcastListFragment.setCategory(podcastCategory);

                // Hide the category list and show the podcast list
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.hide(mPodcastCategoryListFragment);
                    ft.show(mPodcastListFragment);
                    // Back pops this entry, which hides the podcast list and shows the categories
                    // again; PrisaActivity also leaves Back to the default handling while any
                    // back-stack entry exists.
                    ft.addToBackStack("PodcastListFragment");
                    ft.commit();
                }
                catch (Exception e) {
                    Assert.fail(e);
                }
            }
        }
    };
}
