/*
 * Shows exactly one of three views for a list: a loading indicator while loading, then either the
 * list or its empty message, chosen by the list's item count. A new controller starts in the
 * loading state.
 */
package com.td.prisa.app;

import android.view.View;
import android.widget.ListView;

/**
 * Manage the loading progress of a ListView.
 */
public class LoadingListViewController
{
	private ListView mListView;
	private View mEmptyView;
	private View mLoadingView;

	public LoadingListViewController(ListView listView, View emptyView, View loadingListView)
	{
		mListView = listView;
		mEmptyView = emptyView;
		mLoadingView = loadingListView;
		setLoading(true);
	}

	public void setLoading(boolean loading)
	{
		// All three are hidden first so that only one ends up visible.
		mEmptyView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);

		if (loading)
			mLoadingView.setVisibility(View.VISIBLE);
		else
		{
			// Display the message "There are no items to display"
			if (mListView.getCount() == 0)
				mEmptyView.setVisibility(View.VISIBLE);
			else
				mListView.setVisibility(View.VISIBLE);
		}
	}
}
