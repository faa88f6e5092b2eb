package com.td.prisa.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.util.Assert;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.Widget;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implementation of the Station List Widget.
 * 
 */
public class StationListWidget extends Widget implements AdapterView.OnItemClickListener {
	/**
	 * The preferences file is named after this class, so renaming the class loses the stored sort
	 * type and the first-launch flag.
	 */
	private static final String PREFERENCES_NAME = StationListWidget.class.getSimpleName();
	private static final int LIST_ITEM_LAYOUT = R.layout.prisaapp_stationlist_item;

	private boolean mDisplaySectionHeaders;
	private boolean mDisplaySortButtons;
	private ArrayList<Bundle> mStationBundleList;
	private RadioButton[] mSortButton;
	private ListView mListView;
	private ListAdapter mListAdapter;
	private ProgressBar mLoadingView;
	private SortType mSortType;
	private String mTopStationInList;

	private LocationListener mLocationListener;
	private final Handler mTimeoutHandler = new Handler();
	private boolean mLocationFound;
	private boolean mFirstLaunch;
	private boolean mActiveStationScrolledTo;

	private enum SortType {
		NAME, CITY, DISTANCE
	}

	private enum SortByDistanceError {
		LOCATION_SERVICE_UNAVAILABLE, TIME_OUT
	}

	/**
	 * Invoked when the user click on one of the filtering button.
	 */
	protected final CompoundButton.OnCheckedChangeListener mCompoundButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton tabButton, boolean isChecked) {
			if (isChecked) {
				// A new choice ends any wait for a location fix
				unregisterLocationManager();
				showLoadingView(false);

				// mSortButton is indexed by SortType ordinal, as filled in onCreateView.
				if (tabButton == mSortButton[SortType.NAME.ordinal()])
					sortByName();
				else if (tabButton == mSortButton[SortType.CITY.ordinal()])
					sortByCity();
				else if (tabButton == mSortButton[SortType.DISTANCE.ordinal()])
					sortByDistance();

				// Update the UI when sorting is completed (that may be delayed when sorting by distance)
				if (mSortType != null)
					onSortingCompleted();
			}
		}
	};

	MainActivity.OnStationChangedListener mStationListener = new MainActivity.OnStationChangedListener() {
		@Override
		public void onStationChanged(MainActivity mainActivity, Bundle stationBundle) {
			// Return to the player when a station is choosed
			switchToNowPlayingWidget();
		}
	};



	/**
	 * Comparator used to sort locations by distance
	 */
	private class StationDistanceComparator implements Comparator<Bundle> {
		private final Location mCurLocation = new Location((String) null);


		public StationDistanceComparator(double latitude, double longitude) {
			mCurLocation.setLatitude(latitude);
			mCurLocation.setLongitude(longitude);
		}


		@Override
		public int compare(Bundle lhs, Bundle rhs) {
			int result;

			if (lhs == rhs) {
				result = 0;
			} else {
				double[] lhsStationsCoord = lhs.getDoubleArray("GeographicCoords");
				if (lhsStationsCoord == null) {
					// A station without coordinates sorts before the other one. Two stations
					// without them compare as equal.
					Assert.fail("No location found");
					result = (rhs.getDoubleArray("GeographicCoords") == null) ? 0 : -1;
				} else {
					Location lhsLocation = new Location((String) null);
					lhsLocation.setLatitude(lhsStationsCoord[0]);
					lhsLocation.setLongitude(lhsStationsCoord[1]);
					float lhsDistanceToCurrentLocation = mCurLocation.distanceTo(lhsLocation);

					double[] rhsStationsCoord = rhs.getDoubleArray("GeographicCoords");
					if (rhsStationsCoord == null) {
						Assert.fail("No location found");
						result = 1;
					} else {
						Location rhsLocation = new Location((String) null);
						rhsLocation.setLatitude(rhsStationsCoord[0]);
						rhsLocation.setLongitude(rhsStationsCoord[1]);
						float rhsDistanceToCurrentLocation = mCurLocation.distanceTo(rhsLocation);
						// Distances are in meters. Equal distances compare as 0.
						result = (lhsDistanceToCurrentLocation == rhsDistanceToCurrentLocation) ? 0 : ((lhsDistanceToCurrentLocation < rhsDistanceToCurrentLocation) ? -1 : 1);
					}
				}
			}

			return result;
		}
	}



	/**
	 * Comparator used to compare the string content of a serie of fields 
	 */
	private class StationStringFieldComparator implements Comparator<Bundle> {
		private final String[] mFieldNames;
		Collator mCollator;


		public StationStringFieldComparator(String... fieldNames) {
			mFieldNames = fieldNames;

			mCollator = Collator.getInstance();
			// PRIMARY strength ignores accent and case differences, so "Álava" and "alava" compare
			// as equal.
			mCollator.setStrength(Collator.PRIMARY);
		}



		@Override
		public int compare(Bundle lhs, Bundle rhs) {
			int compare;

			if (lhs == rhs) {
				compare = 0;
			} else {
				// Look for a field with a different content
				for (String curFieldName : mFieldNames) {
					// Left operand
					// A null left operand is sorted first
					String lValue = lhs.getString(curFieldName);
					// If both values are null, the next field decides.
					if (lValue == null) {
						if (rhs.getString(curFieldName) == null)
							continue;
						return -1;
					}

					// Right operand
					String rValue = rhs.getString(curFieldName);

					// A null right operand is sorted first
					if (rValue == null) {
						return 1;
					}

					// Later fields only break ties. With ("Region", "Name"), stations in the same
					// region are ordered by name.
					compare = mCollator.compare(lValue, rValue);
					if (compare != 0) {
						return compare;
					}
				}

				// No difference has been found
				compare = 0;
			}

			return compare;
		}
	}



	/**
	 * Default ListAdapter used to transform a Bundle into a view
	 */
	private class ListAdapter extends ArrayAdapter<Bundle> {
		private final LayoutInflater LAYOUT_INFLATER;
		private final int mListItemLayout;
		private final Drawable mDefaultStationLogo;


		public ListAdapter(Context context, int listItemLayout, ArrayList<Bundle> stationBundles) {
			super(context, listItemLayout, stationBundles);
			mListItemLayout = listItemLayout;
			// This sets the widget's own mStationBundleList to the list the adapter holds. Adapter
			// sorts, onSortingCompleted and onItemClick therefore work on one list, and list
			// positions match adapter positions.
			mStationBundleList = stationBundles;
			mDefaultStationLogo = getResources().getDrawable(R.drawable.common_station_logo_default_small);
			LAYOUT_INFLATER = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Create a view if necessary
			if (convertView == null) {
				convertView = LAYOUT_INFLATER.inflate(mListItemLayout, null);
			}

			// Attach a bundle to the view
			Bundle stationBundle = mStationBundleList.get(position);
			convertView.setTag(stationBundle);

			TextView headerView = (TextView)convertView.findViewById(R.id.headerView);
			ImageView headerShadowView = (ImageView)convertView.findViewById(R.id.headerShadowView);

			String headerStr = stationBundle.getString("Section Header");
			if (mDisplaySectionHeaders && headerStr != null) {
				headerView.setVisibility(View.VISIBLE);
				headerShadowView.setVisibility(View.VISIBLE);
				headerView.setText(headerStr);
			} else {
				headerView.setVisibility(View.GONE);
				headerShadowView.setVisibility(View.GONE);
			}

			// Name
			TextView topTextView = (TextView)convertView.findViewById(R.id.textView1);
			String nameStr = stationBundle.getString("Name");
			topTextView.setText(nameStr);

			// Logo
			DownloadableImageView defaultImageView = (DownloadableImageView)convertView.findViewById(R.id.imageView_default);
			defaultImageView.setDefaultImageDrawable(mDefaultStationLogo);
			String logoStr = stationBundle.getString("LogoLargeUri");
			if (logoStr != null) {
				defaultImageView.setRemoteImageUri(Uri.parse(logoStr));
			}

			// Background
			final MainActivity curActivity = (MainActivity)getActivity();
			Bundle activeStationBundle = curActivity.getActiveStationBundle();
			// On first launch the background is left untouched, so no station is highlighted.
			if (!mFirstLaunch) {
				if (activeStationBundle != null && activeStationBundle.equals(stationBundle)) {
					int color = getResources().getColor(R.color.stationlist_item_selected_color);
					convertView.setBackgroundColor(color);
					// Scrolls the list once so the active station is visible, not each time its
					// row is drawn while the user scrolls.
					if (!mActiveStationScrolledTo) {
						mActiveStationScrolledTo = true;
						mListView.setSelection(position);
					}
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			return convertView;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDisplaySectionHeaders = getArguments().getBoolean("DisplaySectionHeaders", false);
		mDisplaySortButtons = getArguments().getBoolean("DisplaySortButtons", false);
		mTopStationInList = getArguments().getString("TopStationInList");
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.prisaapp_stationlist, container, false);

		// List view
		mListView = (ListView)view.findViewById(R.id.listview1);
		final int listViewBackgroundColor = getResources().getColor(R.color.stationlist_background_color);
		mListView.setEmptyView(view.findViewById(R.id.empty_list_view));
		mListView.setOnItemClickListener(this);
		mListView.setBackgroundColor(listViewBackgroundColor);
		mListView.setSelector(getResources().getDrawable(R.drawable.prisaapp_stationlist_selector));
		mListView.setCacheColorHint(listViewBackgroundColor);

		// Sort buttons
		mSortButton = new RadioButton[SortType.values().length];
		mSortButton[SortType.NAME.ordinal()] = (RadioButton)view.findViewById(R.id.radioButton_sortName);
		mSortButton[SortType.CITY.ordinal()] = (RadioButton)view.findViewById(R.id.radioButton_sortCity);
		mSortButton[SortType.DISTANCE.ordinal()] = (RadioButton)view.findViewById(R.id.radioButton_sortDistance);

		// Set listeners
		for (int curButtonIdx = 0; curButtonIdx < mSortButton.length; curButtonIdx++) {
			mSortButton[curButtonIdx].setOnCheckedChangeListener(mCompoundButtonCheckedListener);
		}

		view.findViewById(R.id.imageView_sort_color_bar).setVisibility(mDisplaySortButtons ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.radioGroup_sort).setVisibility(mDisplaySortButtons ? View.VISIBLE : View.GONE);

		mLoadingView = (ProgressBar)view.findViewById(R.id.loading);
		showLoadingView(false);

		return view;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final MainActivity mainActivity = (MainActivity)getActivity();
		
		// Set the default adapter
		ArrayList<Bundle> stationList = mainActivity.getStationBundleList();
		if (stationList == null) {
			Assert.fail();
		} else {
			mListAdapter = new ListAdapter(mainActivity, LIST_ITEM_LAYOUT, stationList);
			mListView.setAdapter(mListAdapter);

			// Restore preferences
			SharedPreferences preferences = mainActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

			// The flag is read and then set to false at once, so only the very first creation ever
			// sees true. It stops the selected-station highlight in getView and picks the fallback
			// in onSortingByDistanceFailed.
			mFirstLaunch = preferences.getBoolean("stationList_first_launch", true);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("stationList_first_launch", false);
			boolean success = editor.commit();
			Assert.assertTrue(success);

			// Listen before the first sort: a sort by distance that fails at once clicks the top
			// station, and the switch to its player needs this listener.
			mainActivity.addOnStationChangedListener(mStationListener);

			// Trigger the first sort
			int savedSortType = preferences.getInt("stationList_sort_type", SortType.DISTANCE.ordinal());
			// The saved value is a SortType ordinal used as an index into mSortButton, so
			// reordering the enum changes the meaning of stored values. On the first run the
			// default is DISTANCE. Clicking checks the button, which fires
			// mCompoundButtonCheckedListener and starts the first sort.
			mSortButton[savedSortType].performClick();
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		
		for (RadioButton radioButton : mSortButton)
			radioButton.setOnCheckedChangeListener(null);

		((MainActivity)getActivity()).removeOnStationChangedListener(mStationListener);
		unregisterLocationManager();

		// The sort type is stored only when one was actually set. A null would have no ordinal.
		if (mSortType != null) {
			// Save preferences
			SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("stationList_sort_type", mSortType.ordinal());
			boolean success = editor.commit();
			Assert.assertTrue(success);
		}

		if (mListView != null) {
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			mListView = null;
		}

		mSortButton = null;
		mLoadingView = null;
		mStationBundleList = null;
		mListAdapter = null;
		mLocationListener = null;
		mTopStationInList = null;
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Bundle activeStationBundle = ((MainActivity)getActivity()).getActiveStationBundle();
		Bundle clickedStationBundle = mStationBundleList.get(position);
		String city = clickedStationBundle.getString("City");
		// The event is sent for every click, before either branch runs.
		sendOmnitureEvent(city);
		
		// Clicking the already active station starts playback and returns to the player. Any other
		// station shows the loading view while it is set. mStationListener then switches to the
		// player.
		if (clickedStationBundle.equals(activeStationBundle)) {
			// Start the player
			((MainActivity)getActivity()).getStationPlayer().startAsync();
			switchToNowPlayingWidget();
		} else {
			showLoadingView(true);
			((MainActivity)getActivity()).setActiveStation(clickedStationBundle);
		}
	}



	/**
	 * The sorting has been completed. Update the list view accordingly.
	 */
	void onSortingCompleted() {
		// Display or hide section headers
		if (mStationBundleList != null) {
			String prevSectionHeaderText = null;
			Bundle topStationInList = null;

			// Add breakers between the sections and remove the top station to put it top of the list
			Iterator<Bundle> curStationBundleIt = mStationBundleList.iterator();
			while(curStationBundleIt.hasNext()) {
				// Recover the top station from the list (otherwise it will be duplicated)
				Bundle curStationBundle = curStationBundleIt.next();

				// When a top station is configured, every station bundle needs a non-null "Id", or
				// this throws.
				if (mTopStationInList != null && curStationBundle.getString("Id").equals(mTopStationInList)) {
					curStationBundleIt.remove();
					topStationInList = curStationBundle; 
				}
				
				// This is an identity check. It is true only for the bundle just removed above,
				// which gets no header.
				if (curStationBundle == topStationInList) {
					// Hide the section header of the top station
					curStationBundle.putString("Section Header", null);

				} else {
					String curSectionHeaderText = null;

					switch(mSortType) {
					case NAME:
						// The header is the first letter of the name with its accents removed.
						// Name must be non-empty, or substring throws.
						curSectionHeaderText = StringUtil.removeAccents(curStationBundle.getString("Name").substring(0, 1));
						break;
					case CITY:
						curSectionHeaderText = curStationBundle.getString("Region");
						break;
					case DISTANCE:
						curSectionHeaderText = curStationBundle.getString("City");
						break;
					}

					// Is there a different section?
					boolean sectionHeaderTextIdentical = (curSectionHeaderText != null && curSectionHeaderText.equalsIgnoreCase(prevSectionHeaderText));
					// Set the section text, update the state
					curStationBundle.putString("Section Header", sectionHeaderTextIdentical ? null : curSectionHeaderText);
					prevSectionHeaderText = curSectionHeaderText;
				}
			}
			
			// Add the top station to the top of the list
			if (topStationInList != null)
				mStationBundleList.add(0, topStationInList);
		}
	}
	
	
	/**
	 * Send an Omniture event for a user interaction.
	 * @param city Name of the city of the radio station of which we are sending the event.
	 */
	private void sendOmnitureEvent(String city){
		final PrisaActivity curActivity = (PrisaActivity) getActivity(); 

		if(curActivity == null){
			Assert.fail();
		} else {
			// Recover the Omniture handler
			OmnitureHandler omnitureHandler = curActivity.getOmnitureHandler();
			if(omnitureHandler == null){
				Assert.fail();
			} else {
				// Send the Omniture event
				omnitureHandler.sendEvent(this.getClass().getName(), "", city);
			}
		}
	}


	/**
	 * Display or hide the loading view.
	 */
	private void showLoadingView(boolean visible) {
		Assert.assertNotNull(mListView);
		Assert.assertNotNull(mLoadingView);

		if (visible) {
			mListView.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Sort the item list by name
	 */
	private void sortByName() {
		mSortType = SortType.NAME;

		if (mListAdapter != null)
			mListAdapter.sort(new StationStringFieldComparator("Name"));
	}



	/**
	 * Sort the item list by city
	 */
	private void sortByCity() {
		mSortType = SortType.CITY;
		
		if (mListAdapter != null)
			mListAdapter.sort(new StationStringFieldComparator("Region", "Name"));
	}



	/**
	 * Sort the item list by distance
	 */
	// Requires a location permission to work
	private void sortByDistance() {
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			try {
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// Try to get a fixed location
					Location curLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					if (curLocation == null) {
						// Use a LocationListener if the location is not already available on the device. 
						showLoadingView(true);

						mLocationListener = new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								mLocationFound = true;
								mSortType = SortType.DISTANCE;

								if (mListAdapter != null)
									mListAdapter.sort(new StationDistanceComparator(location.getLatitude(), location.getLongitude()));
								onSortingCompleted();

								unregisterLocationManager();
								showLoadingView(false);
							}

							@Override
							public void onProviderDisabled(String provider) {}

							@Override
							public void onProviderEnabled(String provider) {}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {}
						};

						// A minimum time of 0 and distance of 0 ask for the earliest update. The
						// listener unregisters itself after the first fix.
						mLocationFound = false;
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

						final Runnable timeoutRunnable = new Runnable() {
							@Override
							public void run() {
								// mLocationFound keeps the timeout from reporting a failure once a
								// fix has arrived.
								if (!mLocationFound) {
									onSortingByDistanceFailed(SortByDistanceError.TIME_OUT);
									unregisterLocationManager();
									showLoadingView(false);
								}
							}
						};

						// Trigger a timeout in 5 seconds
						mTimeoutHandler.postDelayed(timeoutRunnable, 5000);
					} else {
						mSortType = SortType.DISTANCE;

						if (mListAdapter != null)
							mListAdapter.sort(new StationDistanceComparator(curLocation.getLatitude(), curLocation.getLongitude()));
					}
				} else {
					onSortingByDistanceFailed(SortByDistanceError.LOCATION_SERVICE_UNAVAILABLE);
				}
			} catch (SecurityException e) {
				Assert.fail("GPS Permission not set. Stations sorting will not occur.", e);
				onSortingByDistanceFailed(SortByDistanceError.LOCATION_SERVICE_UNAVAILABLE);			
			}
		}
	}



	/**
	 * All the methods used to get the location have failed.
	 */
	void onSortingByDistanceFailed(SortByDistanceError error) {
		// On first launch with a configured top station, a failure silently selects item 0 instead
		// of showing an error. onSortingCompleted puts the top station at that position.
		// getView(0, null, null) builds a fresh row for the click.
		if (mFirstLaunch && mTopStationInList != null) {
			// Use the default sorting type
			sortByName();
			onSortingCompleted();
			// Simulate a click on the top station
			mListView.performItemClick(mListAdapter.getView(0, null, null), 0, 0L);
		} else {
			// Show an error message
			final Activity activity = getActivity();
			if( activity == null){
				Assert.fail("Null activity in onSortingByDistanceFailed");
			}else{
				Resources res = activity.getResources(); 
				int messageResId = (error == SortByDistanceError.TIME_OUT) ? R.string.stationlist_error_sort_distance_timeout : R.string.stationlist_error_sort_distance_unavailable;
				IntentUtil.launchShortToast(activity, res.getString(messageResId));
			}
	
			// Use the default sorting type
			Handler handle = new Handler();
			// The click is posted so it runs after the current callback has returned.
			handle.post(new Runnable() {
				@Override
				public void run() {
					if (mSortButton != null) {
						// Falls back to NAME when no type was chosen yet or the failed type was
						// DISTANCE. Otherwise it re-applies the last type used.
						if (mSortType == null || mSortType == SortType.DISTANCE) {
							mSortButton[SortType.NAME.ordinal()].performClick();
						} else {
							// Update the last button that has been used
							mSortButton[mSortType.ordinal()].performClick();
						}
					}
				}
			});
		}
	}



	private void unregisterLocationManager() {
		if (mLocationListener != null) {
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

			if (locationManager != null)
				locationManager.removeUpdates(mLocationListener);
		}		

		// Cancel the pending timeout
		mTimeoutHandler.removeCallbacksAndMessages(null);
	}
	
	
	
	/**
	 * Switch to the player widget.
	 */
	private void switchToNowPlayingWidget(){
		if(!getActivity().isFinishing()) {
			// Show the current station			
			((MainActivity)getActivity()).setActiveWidgetFromIdx(0);
	
			// FragmentTransaction.commit throws IllegalStateException if called after the activity
			// state has been saved.
			try {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.hide(this);
				ft.commit();
			} catch (Exception e) {
				Assert.fail(e);
			}
		}
	}
	
	
	
	@Override
	public int getDefaultLabelResId(){
		return R.string.widgetLib_stationList_label;
	}
	

	
	@Override
	protected int getMainLayoutResId(){
		return R.layout.prisaapp_common_list;
	}
}
