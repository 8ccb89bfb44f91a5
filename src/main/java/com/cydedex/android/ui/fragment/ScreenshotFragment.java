/*
 * Shows a gallery of screenshots with one dot indicator per image. onCreate reads the URL list,
 * start position and orientation flag from the arguments, and fetches a shared URL set from the
 * application's data store. setupViews adds the dots, binds the gallery and then selects the start
 * item. Selecting an item refocuses the dots and records its URL in the shared set, while tapping
 * an item goes back.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.adapter.ScreenshotAdapter;
import com.cydedex.android.ui.view.LowSpeedGallery;

import java.util.HashSet;
import java.util.List;

@SuppressLint("InflateParams")
public class ScreenshotFragment extends BaseFragment {

    private List<String> mScreenshotUrlList;
    /**
     * Fetched from MarketApplication under "extra_screenshot_click_to_show_urls"; when it is null,
     * selections are simply not recorded.
     */
    private HashSet<String> mScreenshotClickToShowUrlSet;
    private int mPosition;
    private LinearLayout mIndicatorView;
    private boolean mIsHorizontal;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromArguments(getArguments());
    }

    @SuppressWarnings("unchecked")
    private void loadFromArguments(Bundle arguments) {
        // Reads getArguments() directly instead of the parameter; onCreate passes that same
        // Bundle, so the result is the same.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mScreenshotClickToShowUrlSet = (HashSet<String>) MarketApplication.getInstance()
                .getData("extra_screenshot_click_to_show_urls");
        // Must be non-null: setupIndicatorView iterates it and the adapter is built from it.
        mScreenshotUrlList = (List<String>) intent.getSerializableExtra("extra_screenshot_list");
        // Missing extras fall back to position 0 and a non-horizontal layout.
        mPosition = intent.getIntExtra("extra_position", 0);
        mIsHorizontal = intent.getBooleanExtra("extra_is_horizontal", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screenshot, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        // The dots must exist before the gallery reports a selection, because the listener indexes
        // them by position.
        setupIndicatorView(rootView);

        LowSpeedGallery gallery = rootView
                .findViewById(R.id.screenshot_lowspeed_gallery);
        gallery.setAdapter(new ScreenshotAdapter(getActivity(), mScreenshotUrlList, mIsHorizontal));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Dot i matches gallery item i because one dot is added per URL in list order;
                // with 3 screenshots and position 1, the second dot is focused and the other two
                // are normal.
                int count = mIndicatorView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView imageView = (ImageView) mIndicatorView
                            .getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(R.drawable.ic_screenshot_focused);
                    } else {
                        imageView.setImageResource(R.drawable.ic_screenshot_normal);
                    }
                    imageView.getDrawable().setCallback(null);
                }
                if (mScreenshotClickToShowUrlSet != null) {
                    String url = (String) parent.getAdapter().getItem(position);
                    // Being a set, a screenshot selected several times is stored once.
                    mScreenshotClickToShowUrlSet.add(url);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Tapping any screenshot leaves the viewer through the activity's back handling.
                getActivity().onBackPressed();
            }
        });
        // The selection listener is set before this call, so selecting the start item can repaint
        // the dots.
        gallery.setSelection(mPosition);
    }

    private void setupIndicatorView(View rootView) {
        mIndicatorView = rootView
                .findViewById(R.id.screenshot_indicator);
        // All dots share one params object, with the same padding dimension as left and right
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int)getResources().getDimension(R.dimen.screenshot_indicator_padding);
        params.rightMargin = (int)getResources().getDimension(R.dimen.screenshot_indicator_padding);
        // Each URL gets an empty ImageView; its image is set only when the gallery reports a
        // selection.
        for (String url : mScreenshotUrlList) {
            ImageView imageView = new ImageView(getActivity());
            mIndicatorView.addView(imageView, params);
        }
    }
}
