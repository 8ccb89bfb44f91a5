/*
 * Builds a ranking screen of four paged app lists (software and game, each by downloads and by
 * rise) with a tab strip and day/week/month selectors. setupViews creates the four AppListFragment
 * pages once, each with its own request URL and view type, and binds them to a ViewPager through
 * an adapter on the child fragment manager. onClick highlights the chosen period and passes its
 * string to every page through setUrl; the field time keeps that choice.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.adapter.BasePagerAdapter;
import com.cydedex.android.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class RankFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Page order must match titles: the page at index i is shown under the title at index i.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	BasePagerAdapter adapter;
	private List<String> titles = new ArrayList<String>();
	private ViewPager mViewPager;
	PagerSlidingTabStrip tabStrip;
	private TextView day;
	private TextView week;
	private TextView month;
	/**
	 * Last chosen period, one of "day", "week" or "month"; it starts at "day" and is passed
	 * unchanged to each page's setUrl.
	 */
	private String time = "day";
	private AppListFragment downloadFragment;
	private AppListFragment riseFragment;
	private AppListFragment yxDownloadFragment;
	private AppListFragment yxRiseFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rank, null);
		setupViews(inflater, rootView);
		return rootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);

		// Cleared first because setupViews runs again whenever the view is recreated, and
		// appending again would double the four titles.
		titles.clear();
		titles.add("软件下载榜");
		titles.add("软件飙升榜");
		titles.add("游戏下载榜");
		titles.add("游戏飙升榜");
		day = rootView.findViewById(R.id.txt_day);
		week = rootView.findViewById(R.id.txt_week);
		month = rootView.findViewById(R.id.txt_month);
		day.setOnClickListener(this);
		week.setOnClickListener(this);
		month.setOnClickListener(this);
		// The pages are made once: when the view is recreated, the child fragment manager still
		// holds them and the pager shows them again, so the fields keep matching the shown pages.
		if (fragments.isEmpty()) {
			downloadFragment = new AppListFragment();
			// The Intent only carries extras; intentToFragmentArguments turns them into the
			// arguments Bundle that the page reads.
			Intent intent = new Intent();
			intent.putExtra(
					"extra_url",
					"http://appserver.example/request_v9.php?op=bangdan_list&orderby=rj_download");
			// Download pages use VIEW_TYPE_RANK_DOWNLOAD and rise pages use VIEW_TYPE_RANK, so the
			// two kinds of list can render differently.
			intent.putExtra("extra_view_type", AppListFragment.VIEW_TYPE_RANK_DOWNLOAD);
			intent.putExtra("extra_show_summary", true);
			downloadFragment.setArguments(BaseActivity
					.intentToFragmentArguments(intent));
			fragments.add(downloadFragment);

			riseFragment = new AppListFragment();
			Intent riseintent = new Intent();
			riseintent
					.putExtra(
							"extra_url",
							"http://appserver.example/request_v9.php?op=bangdan_list&orderby=rj_rise");
			riseintent.putExtra("extra_view_type", AppListFragment.VIEW_TYPE_RANK);
			riseintent.putExtra("extra_show_summary", true);
			riseFragment.setArguments(BaseActivity
					.intentToFragmentArguments(riseintent));
			fragments.add(riseFragment);

			yxDownloadFragment = new AppListFragment();
			Intent yxintent = new Intent();
			yxintent.putExtra(
					"extra_url",
					"http://appserver.example/request_v9.php?op=bangdan_list&orderby=yx_download");
			yxintent.putExtra("extra_view_type", AppListFragment.VIEW_TYPE_RANK_DOWNLOAD);
			yxintent.putExtra("extra_show_summary", true);
			yxDownloadFragment.setArguments(BaseActivity
					.intentToFragmentArguments(yxintent));
			fragments.add(yxDownloadFragment);

			yxRiseFragment = new AppListFragment();
			Intent yxRiseintent = new Intent();
			yxRiseintent
					.putExtra(
							"extra_url",
							"http://appserver.example/request_v9.php?op=bangdan_list&orderby=yx_rise");
			yxRiseintent.putExtra("extra_view_type", AppListFragment.VIEW_TYPE_RANK);
			yxRiseintent.putExtra("extra_show_summary", true);
			yxRiseFragment.setArguments(BaseActivity
					.intentToFragmentArguments(yxRiseintent));
			fragments.add(yxRiseFragment);
		}

		// A new adapter is made on each view creation, but it wraps the same fragments list, so
		// the pages keep their state.
		adapter = new BasePagerAdapter(getChildFragmentManager(),
				fragments, titles);
		mViewPager = rootView.findViewById(R.id.view_pager);
		// With four pages, a limit of 4 keeps every page alive once built, so swiping between tabs
		// never destroys one.
		mViewPager.setOffscreenPageLimit(4);
		tabStrip = rootView
				.findViewById(R.id.viewpager_ranklist_tab);
		mViewPager.setAdapter(adapter);
		tabStrip.setViewPager(mViewPager);
	}

	@Override
	public void onClick(View v) {
		// Each case colours the tapped label colorPrimary and the other two text_primary. Any
		// other id leaves time as it was, but the loop below still reapplies it.
		switch (v.getId()) {
		case R.id.txt_day:
			time = "day";
			day.setTextColor(getResources().getColor(R.color.colorPrimary));
			week.setTextColor(getResources().getColor(R.color.text_primary));
			month.setTextColor(getResources().getColor(R.color.text_primary));
			break;
		case R.id.txt_week:
			time = "week";
			day.setTextColor(getResources().getColor(R.color.text_primary));
			week.setTextColor(getResources().getColor(R.color.colorPrimary));
			month.setTextColor(getResources().getColor(R.color.text_primary));
			break;
		case R.id.txt_month:
			time = "month";
			day.setTextColor(getResources().getColor(R.color.text_primary));
			week.setTextColor(getResources().getColor(R.color.text_primary));
			month.setTextColor(getResources().getColor(R.color.colorPrimary));
			break;
		}
		// The cast holds because setupViews adds only AppListFragment pages; every page receives
		// the period, including pages not on screen.
		for(int i=0;i<fragments.size();i++){
			((AppListFragment)fragments.get(i)).setUrl(time);
		}
	}
}
