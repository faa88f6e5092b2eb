/*
 * Shows a program guide. It reads its day range, URL prefix and XML style from its arguments, then
 * parses the guide on a background AsyncTask. For each parsed day that has programs, it enables
 * the matching weekday radio button and binds a listener that fills the list with that day's
 * programs. The seven day buttons start disabled in onActivityCreated and are enabled only in
 * onPostExecute. ListAdapter draws each row with the colors and default image loaded in
 * onViewCreated. onDestroy cancels the task and detaches listeners, the adapter and the views.
 */
package com.td.prisa.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.td.prisa.R;
import com.td.prisa.data.Program;
import com.td.prisa.xml.ProgramGuideParser;
import com.brivalor.util.Assert;
import com.brivalor.widget.Widget;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ProgramGuideWidget extends Widget {
    /**
     * Created in onActivityCreated; cancelled and cleared in onDestroy.
     */
    private AsyncXmlParser mAsyncXmlParser;
    private int mDaysAfterCount;
    /**
     * Also picks the slot in mDayButtons that is checked first after loading; for example, 2
     * checks the third parsed day.
     */
    private int mDaysBeforeCount;
    private TextView mDateTextView;
    private ListView mListView;
    private LoadingListViewController mLoadingListViewController;
    /**
     * Placeholders that initColors replaces with resource colors before any row is drawn.
     */
    private int mColor0 = Color.DKGRAY;
    private int mColor1 = Color.LTGRAY;
    private Drawable mDefaultImage;
    /**
     * Slots follow the order of the parser's day arrays, not the weekday. Each slot holds the
     * button whose weekday matches that day's first program, and stays null until loading finishes
     * or when that day is empty.
     */
    private final RadioButton[] mDayButtons = new RadioButton[7];
    private String mUrlPrefix;

    private String mXmlStyle;

    private static final int DEFAULT_IMAGE_RES_ID = R.drawable.programguide_item_default;
    // ===============================================================================================
    //
    // Lifecycle
    //
    // ===============================================================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 = today
        mDaysAfterCount = getArguments().getInt("DaysAfter", 1);
        mDaysBeforeCount = getArguments().getInt("DaysBefore", 0);
        mUrlPrefix = getArguments().getString("UrlPrefix");
        mXmlStyle = getArguments().getString("XmlStyle");
        // Only the URL prefix is asserted; XmlStyle may be null and is handed straight to the
        // parser.
        Assert.assertNotNull(mUrlPrefix);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listview1);
        // One drawable shared by every row as its placeholder image.
        mDefaultImage = getResources().getDrawable(DEFAULT_IMAGE_RES_ID);
        mDateTextView = (TextView) view.findViewById(R.id.textView_current_day);

        // Must run before the adapter draws rows, since getView reads mColor0 and mColor1.
        initColors();

        // Loading state management
        View emptyView = view.findViewById(R.id.empty_list_view);
        View loadingView = view.findViewById(R.id.loading);
        // onPostExecute later switches this controller out of its loading state.
        mLoadingListViewController = new LoadingListViewController(mListView, emptyView, loadingView);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int btnResId;
        RadioButton radioButton;

        // Start loading data
        mAsyncXmlParser = new AsyncXmlParser();
        // doInBackground reads the fields set in onCreate, so the task must start after them.
        mAsyncXmlParser.execute();

        // Disable day buttons while they are loading
        for (int i = 0; i < 7; i++) {
            // Buttons are found by the names radioButton_day0 to radioButton_day6, the same scheme
            // onPostExecute uses with javaToPrisaDayIdx, so index 0 is Monday and 6 is Sunday.
            btnResId = getResources().getIdentifier("radioButton_day" + i, "id", getActivity().getPackageName());
            radioButton = (RadioButton) getView().findViewById(btnResId);
            radioButton.setEnabled(false);
            radioButton.setFocusable(false);
        }

        // Analytics
        sendOmnitureEvent();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each listener captures this widget and one day's program list, so it is detached before
        // its slot is cleared.
        for (int i = 0; i < 7; i++) {
            if (mDayButtons[i] != null) {
                mDayButtons[i].setOnCheckedChangeListener(null);
                mDayButtons[i] = null;
            }
        }

        if (mAsyncXmlParser != null) {
            // Passing true interrupts doInBackground if it is running; a cancelled AsyncTask does
            // not call onPostExecute.
            mAsyncXmlParser.cancel(true);
            mAsyncXmlParser = null;
        }

        if (mListView != null) {
            mListView.setOnItemClickListener(null);
            // Any adapter here was set by a day button's listener, so the cast holds.
            ListAdapter adapter = (ListAdapter) mListView.getAdapter();
            if (adapter != null)
                adapter.clear();
            mListView.setAdapter(null);
            mListView = null;
        }

        mDateTextView = null;
        mDefaultImage = null;
        mLoadingListViewController = null;
        mUrlPrefix = null;
        mXmlStyle = null;
    }
    // ===============================================================================================
    //
    // Private methods
    //
    // ===============================================================================================


    private void initColors() {
        mColor0 = getResources().getColor(R.color.common_color_0);
        mColor1 = getResources().getColor(R.color.common_color_1);
    }


    /**
     * Sends the class name as an event through the host PrisaActivity. If the activity or its
     * handler is missing, this reports through Assert.fail and sends nothing.
     */
    private void sendOmnitureEvent() {
        PrisaActivity prisaActivity = (PrisaActivity) getActivity();

        if (prisaActivity == null) {
            Assert.fail();

        } else {
            OmnitureHandler omnitureHandler = prisaActivity.getOmnitureHandler();
            if (omnitureHandler == null) {
                Assert.fail();
            } else {
                omnitureHandler.sendEvent(getClass().getName());
            }
        }
    }


    /**
     * Maps Calendar day constants to the guide's Monday-first index: MONDAY (2) gives 0, SATURDAY
     * (7) gives 5 and SUNDAY (1) gives 6. Any other value fails the assertion and, if that
     * returns, yields -1.
     */
    private static int javaToPrisaDayIdx(int dayIdx) {
        int result = -1;

        switch (dayIdx) {
            case Calendar.SUNDAY:
                result = 6;
                break;
            case Calendar.MONDAY:
                result = 0;
                break;
            case Calendar.TUESDAY:
                result = 1;
                break;
            case Calendar.WEDNESDAY:
                result = 2;
                break;
            case Calendar.THURSDAY:
                result = 3;
                break;
            case Calendar.FRIDAY:
                result = 4;
                break;
            case Calendar.SATURDAY:
                result = 5;
                break;

            default:
                Assert.fail("Unknown java day: " + dayIdx);
                break;
        }

        return result;
    }


    // ===============================================================================================
    //
    // Widget inherited methods
    //
    // ===============================================================================================


    @Override
    public int getDefaultLabelResId() {
        return 0;
    }


    @Override
    protected int getMainLayoutResId() {
        return R.layout.prisaapp_programguide;
    }
    // ===============================================================================================
    //
    // Inner classes
    //
    // ===============================================================================================


    private class AsyncXmlParser extends AsyncTask<Void, Void, Vector<Program>[]> {
        /**
         * Runs off the UI thread. It returns the parser's programs as one Vector per day; a null
         * result is treated by onPostExecute as nothing to show.
         */
        @Override
        protected Vector<Program>[] doInBackground(final Void... unused) {
            ProgramGuideParser xmlParser = new ProgramGuideParser();
            xmlParser.setDaysCount(mDaysBeforeCount, mDaysAfterCount);
            xmlParser.setUrlPrefix(mUrlPrefix);
            xmlParser.setXmlStyle(mXmlStyle);
            xmlParser.parse();

            return xmlParser.getPrograms();
        }


        /**
         * Runs on the UI thread. For each day i it finds a weekday button from the first program's
         * getInt(0), stores it in mDayButtons[i], enables it and binds a listener that shows that
         * day's date and programs.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(final Vector<Program> programList[]) {
            // Update the UI
            if (programList != null) {
                // The widget may have been detached while parsing ran, leaving no view to update.
                if (getView() == null || getResources() == null) {
                    return;
                }

                // Uses the default locale, so weekday and month names follow the device language.
                final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

                int btnResId;

                RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup_days);

                final int DAYS_COUNT = programList.length;

                for (int i = 0; i < DAYS_COUNT; i++) {
                    final Vector<Program> dayPrograms = programList[i];
                    // Empty days are skipped, leaving their slot null and their button disabled.
                    if (dayPrograms.size() > 0) {
                        int dayIdx = javaToPrisaDayIdx(dayPrograms.get(0).getInt(0));
                        btnResId = getResources().getIdentifier("radioButton_day" + dayIdx, "id", getActivity().getPackageName());
                        // The first program's start timestamp is read by Date as milliseconds
                        // since the epoch.
                        final String dateStr = SIMPLE_DATE_FORMAT.format(new Date(dayPrograms.get(0).getStartTimestamp()));
                        mDayButtons[i] = (RadioButton) radioGroup.findViewById(btnResId);

                        // Enable the day button
                        if(mDayButtons[i] == null){
                            // A missing button ends the whole update here, skipping the remaining
                            // days and every step after the loop.
                            return;
                        }
                        mDayButtons[i].setEnabled(true);
                        mDayButtons[i].setFocusable(true);

                        // Programs
                        mDayButtons[i].setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Each check builds a new adapter over that day's Vector. The
                                // checked button loses focus and regains it once another button is
                                // checked.
                                if (isChecked) {
                                    mDateTextView.setText(dateStr);
                                    ListAdapter listAdapter = new ListAdapter(getActivity(), R.layout.prisaapp_programguide_list_item, dayPrograms);
                                    mListView.setAdapter(listAdapter);
                                    buttonView.setFocusable(false);
                                } else {
                                    buttonView.setFocusable(true);
                                }
                            }
                        });
                    }
                }

                // Check the today's button
                if (mDayButtons[mDaysBeforeCount] != null) {
                    // Checking fires the listener above, so the first list appears without user
                    // input.
                    mDayButtons[mDaysBeforeCount].setChecked(true);
                }
            }

            if (mLoadingListViewController != null) {
                // Also reached for a null result, so the loading view is cleared when nothing was
                // parsed.
                mLoadingListViewController.setLoading(false);
            }
        }
    }


    /**
     * Binds one Program per row, reusing the row view passed in as convertView when there is one.
     */
    private class ListAdapter extends ArrayAdapter<Program> {
        private final LayoutInflater LAYOUT_INFLATER;
        private Vector<Program> mPrograms;
        private final int LIST_ITEM_LAYOUT;

        public ListAdapter(final Context context, final int layoutResId, final Vector<Program> objects) {
            super(context, layoutResId, objects);
            LAYOUT_INFLATER = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LIST_ITEM_LAYOUT = layoutResId;
            mPrograms = objects;
        }


        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View listItemView;

            if (convertView == null) {
                // Inflated without a parent, so layout params on the item layout's root are not
                // applied.
                listItemView = LAYOUT_INFLATER.inflate(LIST_ITEM_LAYOUT, null);
            } else {
                listItemView = convertView;
            }

            Program program = mPrograms.get(position);
            // programImageUrl
            DownloadableImageView imageView = (DownloadableImageView) listItemView.findViewById(R.id.imageView_default);
            // The placeholder is set on every bind before the remote URI, so a reused row starts
            // from the default image rather than the previous program's image.
            imageView.setImageDrawable(mDefaultImage);
            imageView.setRemoteImageUri(program.getString(1));

            // programTitle
            TextView topTextView = (TextView) listItemView.findViewById(R.id.textView_top);
            topTextView.setText(program.getString(4));

            // programDesc
            TextView bottomTextView = (TextView) listItemView.findViewById(R.id.textView_bottom);
            bottomTextView.setText(program.getString(2));

            // programStartTimeStamp
            TextView timeTextView = (TextView) listItemView.findViewById(R.id.textView_time);
            timeTextView.setText(program.getString(3));

            View decorationView = listItemView.findViewById(R.id.view_decoration);
            // Rows alternate by position: even rows (0, 2, ...) get mColor0 and odd rows get
            // mColor1.
            decorationView.setBackgroundColor(((position % 2) == 0) ? mColor0 : mColor1);

            return listItemView;
        }
    }
}
