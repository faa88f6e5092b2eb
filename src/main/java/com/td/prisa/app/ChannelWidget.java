/*
 * Shows a channel list and a single channel in one frame layout, switching between them with
 * fragment transactions. onCreate reads the channel type, XML URL and minimum version from the
 * arguments. onActivityCreated passes these to a new list fragment and gives the type and a share
 * title to the channel fragment. It then adds both fragments to the frame with the channel hidden
 * and sends an analytics event. A list click gives the row's Channel to the channel fragment and
 * swaps the two in a back-stack transaction, so Back returns to the list.
 */
package com.td.prisa.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.td.prisa.R;
import com.td.prisa.data.Channel;
import com.brivalor.util.Assert;
import com.brivalor.widget.Widget;

/**
 * Manage the various types of Channels. Contains a ChannelListFragment and a ChannelFragment.
 */
public final class ChannelWidget extends Widget {
    private ChannelListFragment mChannelListFragment;
    private ChannelFragment mChannelFragment;
    private String mChannelType;
    private int mFilterMinVersion;
    private String mXmlUrl;


    /**
     * Any type other than "audios" gets the video default image, and a null type throws
     * NullPointerException because equals is called on it.
     */
    public static int getDefaultImageResId(String channelType) {
        return channelType.equals("audios") ? R.drawable.channelaudio_default : R.drawable.channelvideo_default;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The minimum version falls back to 8 when the argument is absent, while type and URL have
        // no defaults and are asserted non-null below.
        mFilterMinVersion = getArguments().getInt("MinVersion", 8);
        mChannelType = getArguments().getString("ChannelType");
        mXmlUrl = getArguments().getString("Url");
        Assert.assertNotNull(mChannelType);
        Assert.assertNotNull(mXmlUrl);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Channel list fragment
        mChannelListFragment = new ChannelListFragment();

        Bundle args = new Bundle();
        args.putInt("MinVersion", mFilterMinVersion);
        args.putString("ChannelType", mChannelType);
        args.putString("Url", mXmlUrl);
        mChannelListFragment.setArguments(args);

        // The listener field is set when the object is constructed, so it is already non-null when
        // it is passed here.
        mChannelListFragment.setItemClickListener(mChannelListItemClickListener);


        // Channel fragment
        mChannelFragment = new ChannelFragment();

        args = new Bundle();
        args.putString("ChannelType", mChannelType);
        // When "ForcedTitle" is absent the channel fragment gets a null share title.
        args.putString("ShareTitle", getArguments().getString("ForcedTitle"));
        mChannelFragment.setArguments(args);


        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.frameLayout_channel, mChannelListFragment);
            // Both children share one container, and hiding the channel fragment in the same
            // transaction leaves only the list visible at first.
            ft.add(R.id.frameLayout_channel, mChannelFragment);
            ft.hide(mChannelFragment);
            ft.commit();
        } catch (Exception e) {
            // A failed transaction, such as a commit after state has been saved, is reported
            // through Assert.fail instead of propagating.
            Assert.fail(e);
        }

        sendOmnitureEvent();
    }


    @Override
    public void onDestroy() {
        // Children are removed only while the activity keeps running; when it finishes they are
        // torn down along with it.
        if (!getActivity().isFinishing()) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (mChannelListFragment != null) {
                    // Clearing the listener first drops the list fragment's reference to this
                    // widget's callback.
                    mChannelListFragment.setItemClickListener(null);
                    ft.remove(mChannelListFragment);
                }

                if (mChannelFragment != null) {
                    ft.remove(mChannelFragment);
                }

                ft.commit();
            } catch (Exception e) {
                Assert.fail(e);
            }
        }

        mChannelListFragment = null;
        mChannelFragment = null;
        mChannelType = null;
        mXmlUrl = null;

        super.onDestroy();
    }


    @Override
    public int getDefaultLabelResId() {
        return 0;
    }


    @Override
    protected int getMainLayoutResId() {
        return R.layout.prisaapp_channel_frame;
    }


    private void sendOmnitureEvent() {
        PrisaActivity prisaActivity = (PrisaActivity) getActivity();
        if (prisaActivity == null) {
            Assert.fail();
            return;
        }

        OmnitureHandler omnitureHandler = prisaActivity.getOmnitureHandler();
        if (omnitureHandler == null) {
            Assert.fail();
            return;
        }

        // An unrecognised channel type leaves the name null, and the event is still sent with null
        // as its first argument.
        String widgetSrcClassname = null;
        if (mChannelType != null) {
            if (mChannelType.equals("audios"))
                widgetSrcClassname = "com.td.prisa.app.WidgetChannelAudios";
            else if (mChannelType.equals("videoclips"))
                widgetSrcClassname = "com.td.prisa.app.WidgetChannelVideoClips";
            else if (mChannelType.equals("videos"))
                widgetSrcClassname = "com.td.prisa.app.WidgetChannelVideos";
        }

        omnitureHandler.sendEvent(widgetSrcClassname, "", "");
    }


    private final AdapterView.OnItemClickListener mChannelListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks that arrive while the activity is finishing are ignored.
            if (!getActivity().isFinishing()) {
                // The row view's tag must hold a Channel, or this cast throws.
                Channel selectedChannel = (Channel) view.getTag();
                mChannelFragment.setChannel(selectedChannel);

                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.hide(mChannelListFragment);
                    ft.show(mChannelFragment);
                    // The back-stack entry lets Back undo this hide/show pair, which shows the
                    // list again.
                    ft.addToBackStack("ChannelFragment");
                    ft.commit();
                } catch (Exception e) {
                    Assert.fail(e);
                }
            }
        }
    };
}
