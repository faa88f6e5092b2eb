/*
 * Runs the top navigation bar: a title, a station logo that swaps places with a back button, and
 * toggles for the main menu and player controls. update() recomputes all of these from the
 * activity's active station and widget, the back stack depth and whether the main menu fragment is
 * visible. It runs once the activity exists, then again on each station change, widget change,
 * back stack change and visibility broadcast for the main menu or player controls. The listeners
 * and the receiver are added in onActivityCreated and removed in onDestroyView.
 */
package com.td.prisa.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.Widget;
import com.brivalor.widget.content.TritonIntent;
import com.brivalor.widget.view.DownloadableImageView;

import java.util.Locale;

/**
 * Top navigation bar.
 */
public class NavigationBarWidget extends Widget implements FragmentManager.OnBackStackChangedListener, MainActivity.OnWidgetChangedListener
{
	private ImageButton mBackButton;
	/**
	 * Built in onActivityCreated and set as the logo view's default image on each update.
	 */
	private Drawable mDefaultLogoDrawable;
	private DownloadableImageView mLogoImageView;
	private TextView mTitleTextView;
	private View mMainMenuButton;
	private View mPlayerControlsButton;

	/**
	 * Hears widget visibility broadcasts; only those naming the main menu or player controls
	 * fragment trigger update().
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Defaults to 0 when the extra is missing, which is not a valid resource id and so
			// matches neither fragment.
			int fragmentId = intent.getIntExtra(TritonIntent.EXTRA_INT_ID, 0);

			if (fragmentId == R.id.widgetLib_mainMenu_fragment
			 || fragmentId == R.id.widgetLib_playerControls_fragment)
			{
				update();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainview = super.onCreateView(inflater, container, savedInstanceState);

		mLogoImageView = (DownloadableImageView) mainview.findViewById(R.id.imageView_station_logo);
		mTitleTextView = (TextView) mainview.findViewById(R.id.textView1);

		// Main menu button
		mMainMenuButton = mainview.findViewById(R.id.imageButton_mainmenu_toggle);

		// Player controls button
		mPlayerControlsButton = mainview.findViewById(R.id.imageButton_playercontrols_toggle);

		// Back button
		mBackButton = (ImageButton) mainview.findViewById(R.id.imageButton_navigate_back);

		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With an empty back stack the click does nothing.
				final FragmentManager fm = getFragmentManager();
				final int backStackEntryCount = fm.getBackStackEntryCount();

				if (backStackEntryCount > 0)
					fm.popBackStack();
			}
		});

		return mainview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Logo drawable
		String shortName = getResources().getString(R.string.navigationbar_default_station_logo_suffix);
		mDefaultLogoDrawable = getLogoDrawable(shortName);

		//Add Listeners
		PrisaActivity prisaActivity = (PrisaActivity) getActivity();
		prisaActivity.addOnWidgetChangedListener(this);

		FragmentManager fm = getFragmentManager();
		fm.addOnBackStackChangedListener(this);

		// update() runs last because it uses mDefaultLogoDrawable, which is set above.
		registerReceivers();
		update();
	}

	@Override
	public void onDestroyView()
	{
		// Mirrors the registrations in onActivityCreated; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two methods must stay paired.
		unregisterReceivers();

		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.removeOnWidgetChangedListener(this);

		FragmentManager fm = getFragmentManager();
		fm.removeOnBackStackChangedListener(this);

		mBackButton = null;
		mLogoImageView = null;
		mTitleTextView = null;
		mDefaultLogoDrawable = null;

		super.onDestroyView();
	}

	private void registerReceivers()
	{
		Context context = getActivity();

		IntentFilter filter = new IntentFilter();
		filter.addAction(TritonIntent.ACTION_WIDGET_VISIBILITY);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		context.registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterReceivers()
	{
		Context context = getActivity();

		context.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onStationChanged(MainActivity mainActivity, Bundle stationBundle)
	{
		// Lets the base class handle the change before the bar is refreshed.
		super.onStationChanged(mainActivity, stationBundle);
		update();
	}

	@Override
	public void onWidgetChanged(MainActivity mainActivity, Bundle widgetBundle)
	{
		update();
	}

	@Override
	public void onBackStackChanged()
	{
		update();
	}

	private Drawable getLogoDrawable(String logoSuffix)
	{
		final String logoResName = "common_station_logo_" + logoSuffix.toLowerCase(Locale.ENGLISH);

		return ResourcesUtil.getDrawableFromName(getActivity(), logoResName);
	}

	/**
	 * Updates the title, the logo and the buttons.
	 */
	private void update()
	{
		FragmentManager fm = getFragmentManager();
		MainActivity mainActivity = (MainActivity) getActivity();

		// Used without a null check, so the activity must always have an active station Bundle.
		Bundle stationBundle = mainActivity.getActiveStationBundle();
		// A station with no call sign counts as empty, and both toggle buttons are hidden below.
		boolean emptyStation = (stationBundle.getString("Callsign") == null);

		// Widget label
		Bundle widgetBundle = mainActivity.getActiveWidgetBundle();

		// The title comes only from "ForcedTitle", so a widget without that key shows an empty
		// title.
		if (widgetBundle == null)
			mTitleTextView.setText(null);
		else
		{
			final String title = widgetBundle.getString("ForcedTitle");
			mTitleTextView.setText(title);
		}

		// Default station logo
		mLogoImageView.setDefaultImageDrawable(mDefaultLogoDrawable);

		// Station logo preference
		if (widgetBundle == null
		|| StationListWidget.class.getName().equals(widgetBundle.getString("Class")))
			mLogoImageView.clearDownloadedImage();
		else
		{
			// Station logo image
			String logoStr = stationBundle.getString("LogoSmallUri");

			// With no small logo URI, the view keeps the image it already had.
			if (logoStr != null)
				mLogoImageView.setRemoteImageUri(Uri.parse(logoStr));
		}

		// Back button / Logo
		boolean backStackIsEmpty = (getFragmentManager().getBackStackEntryCount() == 0);

		// A missing main menu fragment counts as hidden.
		Fragment mainMenuFragment = fm.findFragmentById(R.id.widgetLib_mainMenu_fragment);
		boolean mainMenuVisible = (mainMenuFragment == null) ? false : mainMenuFragment.isVisible();

		// Main menu visible or nothing to go back to
		if (mainMenuVisible || backStackIsEmpty)
		{
			// INVISIBLE rather than GONE keeps the space of both views in the layout as they swap.
			mBackButton.setVisibility(View.INVISIBLE);
			mLogoImageView.setVisibility(View.VISIBLE);
		}

		// Deeper
		else
		{
			mBackButton.setVisibility(View.VISIBLE);
			mLogoImageView.setVisibility(View.INVISIBLE);
		}

		if( emptyStation )
		{
			mPlayerControlsButton.setVisibility(View.GONE);
			mMainMenuButton.setVisibility(View.GONE);
		}
		else
		{
			mPlayerControlsButton.setVisibility(View.VISIBLE);
			mMainMenuButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getDefaultLabelResId()
	{
		return 0;
	}

	@Override
	protected int getMainLayoutResId()
	{
		return R.layout.prisaapp_navigationbar;
	}
}
