/*
 * A footer view with four states. Each state is set by one method, which also sets the content's
 * visibility, the image and the message text. It starts in STATE_LOADING. When tapped in
 * STATE_ERROR, it returns to loading and calls the registered OnLoadMoreListener. getState lets an
 * owning list check whether another page should be requested.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.android.R;

/**
 * 列表底部的“加载更多”视图：加载中、加载失败（点击重试）、没有更多、隐藏四种状态。
 */
public class LoadingMoreView extends LinearLayout {

    /**
     * Plain int states; mState always holds one of these four.
     */
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_FINISH = 3;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public View mLoadViewImage;
    private View mContentView;
    private TextView mLoadViewText;
    private int mState = STATE_HIDDEN;
    private OnLoadMoreListener mOnLoadMoreListener;

    public LoadingMoreView(Context context) {
        super(context);
        init();
    }

    public LoadingMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.loading_more_view, this, true);
        mContentView = findViewById(R.id.loading_more_content);
        mLoadViewImage = findViewById(R.id.loading_more_image);
        mLoadViewText = findViewById(R.id.loading_more_text);
        // 没收到“没有更多”之前都可以加载下一页 (搜索结果的第一页不经过 setupData)
        performLoading();
        // 只有失败状态下点击才会重试
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in other states do nothing, so a loading or finished footer cannot start a
                // request.
                if (mState == STATE_ERROR && mOnLoadMoreListener != null) {
                    // Switching to loading before the callback means a second tap during the
                    // request is ignored, and a scroll check sees STATE_LOADING.
                    performLoading();
                    mOnLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void performLoading() {
        mState = STATE_LOADING;
        mContentView.setVisibility(View.VISIBLE);
        // The image shows only while loading; the error and finish states hide it.
        mLoadViewImage.setVisibility(View.VISIBLE);
        mLoadViewText.setText(R.string.loading_more);
    }

    public void performLoadError() {
        mState = STATE_ERROR;
        mContentView.setVisibility(View.VISIBLE);
        mLoadViewImage.setVisibility(View.GONE);
        mLoadViewText.setText(R.string.loading_more_error);
    }

    public void performLoadFinish() {
        mState = STATE_FINISH;
        mContentView.setVisibility(View.VISIBLE);
        mLoadViewImage.setVisibility(View.GONE);
        mLoadViewText.setText(R.string.loading_more_finish);
    }

    public void hide() {
        mState = STATE_HIDDEN;
        // Only the content is hidden; the image's visibility stays as it was, and any perform
        // method makes the content visible again.
        mContentView.setVisibility(View.GONE);
    }
}
