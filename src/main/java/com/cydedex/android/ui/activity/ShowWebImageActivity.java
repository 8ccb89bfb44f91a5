/*
 * Shows a set of web images in a swipeable pager with one zoomable view per page and a position
 * label such as 3 of 7. onCreate splits the image_urls extra into the list that backs the adapter,
 * builds the pager, then jumps to the position extra without animation and sets the label. Every
 * later page change updates the label. Tapping any image finishes the activity.
 */
package com.cydedex.android.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.ui.view.GestureImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章网页中的图片浏览: 左右滑动切换, 可缩放, 单击关闭. 由 assets/imageload.js 经
 * ArticleDetailActivity.JSObject.openImage 打开.
 */
public class ShowWebImageActivity extends BaseActivity {

    /**
     * image_urls 中各图片地址之间的分隔符, 与 imageload.js 一致; 页面给出的完整 URL 里不会有空格.
     */
    public static final String IMAGE_URL_SEPARATOR = " ";

    private ViewPager mViewPager;
    private TextView mIndexText;
    /**
     * Filled in onCreate before setupViews attaches the adapter, whose count is read from this
     * list's size.
     */
    private List<String> mImageUrls = new ArrayList<String>();

    @Override
    protected int getStatusBarColor() {
        return Color.BLACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_image);
        String urls = getIntent().getStringExtra("image_urls");
        if (urls != null) {
            // Splitting on a single space can yield empty pieces, for example from two spaces in a
            // row or a leading space, so those are dropped. A missing extra leaves the list empty.
            for (String url : urls.split(IMAGE_URL_SEPARATOR)) {
                if (!TextUtils.isEmpty(url)) {
                    mImageUrls.add(url);
                }
            }
        }
        setupViews();
        // Defaults to the first image. The label is read back from the pager's current item rather
        // than from the extra, so it shows the page the pager actually settled on.
        int position = getIntent().getIntExtra("position", 0);
        // Passing false skips the scroll animation, so the chosen image shows immediately.
        mViewPager.setCurrentItem(position, false);
        updateIndex(mViewPager.getCurrentItem());
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mIndexText = findViewById(R.id.web_image_index);
        mViewPager = findViewById(R.id.web_image_pager);
        mViewPager.setAdapter(new ImagePagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex(position);
            }
        });
    }

    private void updateIndex(int position) {
        // Position is zero-based, so the first of 5 images shows as 1 of 5.
        mIndexText.setText(getString(R.string.web_image_index, position + 1, mImageUrls.size()));
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private final View.OnClickListener mCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is built for each page, and destroyItem removes it from the container
            // when the pager drops that page.
            GestureImageView imageView = new GestureImageView(ShowWebImageActivity.this);
            imageView.setOnClickListener(mCloseListener);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // noFade shows the image without a fade-in, and a failed load shows the default icon
            // instead.
            Picasso.with(ShowWebImageActivity.this).load(mImageUrls.get(position)).noFade()
                    .error(R.drawable.ic_icon_default).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
