/*
 * Base for download screens that holds a section adapter and the EnhanceListView found under
 * R.id.list in setupViews. getContentViews returns that list, so the returned array holds null
 * until setupViews has run.
 */
package com.cydedex.android.ui.fragment;

import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseSectionAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.cydedex.android.R;
import com.cydedex.android.ui.view.EnhanceListView;

public class BaseDownloadFragment extends BaseFragment {

	protected BaseSectionAdapter<IItem> mAdapter;

	private EnhanceListView mListView;

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {
		super.setupViews(inflater, view);

		mListView = view.findViewById(R.id.list);
	}

	public EnhanceListView getListView() {
		return mListView;
	}

	@Override
	public View[] getContentViews() {
		return new View[] { mListView };
	}

	
}
