/*
 * Shows one news article in a scrolling view and lets it be shared. onCreateView inflates the view
 * and wires its share button, onActivityCreated builds the ShareDialog, and setNews fills the
 * title, date, image and descriptions from a Bundle, then scrolls back to the top. setNews reads
 * getView(), so it must be called after onCreateView, and a share click before setNews passes a
 * null bundle to the dialog.
 */
package com.td.prisa.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.td.prisa.R;
import com.td.prisa.share.ShareDialog;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.view.DownloadableImageView;

import java.text.DateFormat;
import java.util.Date;

public class NewsFragment extends Fragment
{
	/**
	 * The article on screen; the share listener reads it, so it must stay set while the view
	 * exists.
	 */
	private Bundle mNewsBundle;
	private ScrollView mScrollView;
	private ShareDialog mShareDialog;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mScrollView = (ScrollView) inflater.inflate(R.layout.prisaapp_news, container, false);

		ImageButton shareButton = (ImageButton) mScrollView.findViewById(R.id.imageButton_share);
		Assert.assertNotNull(shareButton);
		shareButton.setOnClickListener(mShareClickListener);

		return mScrollView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The share bundle is built from the activity's state once, when the dialog is created;
		// the host must be a MainActivity.
		mShareDialog = new ShareDialog(getActivity(), ShareBundleUtil.createShareBundle((MainActivity) getActivity()));
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// This also empties the Bundle the caller passed in, because setNews keeps it by
		// reference.
		if (mNewsBundle != null)
			mNewsBundle.clear();

		mNewsBundle = null;
		mScrollView = null;
		mShareDialog = null;
	}


	public void setNews(Bundle newsBundle)
	{
		mNewsBundle = newsBundle;
		View mainView = getView();

		TextView titleTextView = (TextView) mainView.findViewById(R.id.textView_title);
		String text = mNewsBundle.getString("Title");
		titleTextView.setText(text);

		TextView dateTextView = (TextView) mainView.findViewById(R.id.textView_date);
		long timestamp = mNewsBundle.getLong("Timestamp");

		// A missing "Timestamp" reads as 0 and hides the date; INVISIBLE keeps its space in the
		// layout.
		if (timestamp == 0)
			dateTextView.setVisibility(View.INVISIBLE);
		else
		{
			dateTextView.setVisibility(View.VISIBLE);

			// Uses the default locale's medium date and time style.
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			Date date = new Date(timestamp);
			String dateStr = dateFormat.format(date);
			dateTextView.setText(dateStr);
		}

		DownloadableImageView newsImageView = (DownloadableImageView) mainView.findViewById(R.id.imageView_main);
		newsImageView.setRemoteImageUri((Uri) mNewsBundle.getParcelable("ImageUri"));

		TextView shortDescView = (TextView) mainView.findViewById(R.id.textView_short_description);
		text = mNewsBundle.getString("Description");

		// A null or empty short description removes its view from the layout, while a missing date
		// only hides its view.
		if (StringUtil.isNullOrEmpty(text))
			shortDescView.setVisibility(View.GONE);
		else
		{
			shortDescView.setVisibility(View.VISIBLE);
			shortDescView.setText(text);
		}

		TextView longDescView = (TextView) mainView.findViewById(R.id.textView_long_description);
		text = mNewsBundle.getString("DesciptionLong");
		// The long description is HTML; a missing one leaves the view empty.
		longDescView.setText(text == null ? null : Html.fromHtml(text));

		// Resets the scroll so each new article starts at its top when the fragment shows another
		// item.
		mScrollView.fullScroll(View.FOCUS_UP);
	}


	//**************************************** Callbacks ****************************************

	private final View.OnClickListener mShareClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Shares whichever article setNews stored last.
			mShareDialog.shareNewsArticle(mNewsBundle);
		}
	};
}
