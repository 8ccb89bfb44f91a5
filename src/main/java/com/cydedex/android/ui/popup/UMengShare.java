/*
 * Bottom share sheet that offers QQ, WeChat and WeChat Moments. Picking one hands the web page
 * given at construction to a Umeng ShareAction for that platform. The popup is inflated on the
 * first showShare call and then reused. Every button click, including cancel, dismisses it.
 */
package com.cydedex.android.ui.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cydedex.android.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * 分享面板: 底部弹出 QQ / 微信 / 朋友圈, 选中后把网页交给友盟分享.
 */
@SuppressLint("InflateParams")
public class UMengShare implements View.OnClickListener {

    private Activity mActivity;
    private UMWeb mWeb;
    private PopupWindow mPopupWindow;

    public UMengShare(Activity activity, UMWeb web) {
        mActivity = activity;
        mWeb = web;
    }

    /**
     * Sets the thumbnail on the shared UMWeb object, so it applies to every share from this panel
     * made after the call.
     */
    public void setShareImage(Context context, int resId) {
        mWeb.setThumb(new UMImage(context, resId));
    }

    public void showShare() {
        // The window is built lazily; later calls reuse the same window and its listeners.
        if (mPopupWindow == null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.popup_umeng_share, null);
            view.findViewById(R.id.share_qq).setOnClickListener(this);
            view.findViewById(R.id.share_weixin).setOnClickListener(this);
            view.findViewById(R.id.share_weixin_circle).setOnClickListener(this);
            view.findViewById(R.id.share_cancel).setOnClickListener(this);
            // Passing true makes the window focusable, so it takes touches and the back key while
            // shown.
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 有背景时点外面才会关闭
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
        }
        // Anchored at the bottom of the activity's decor view with zero offsets, at full width.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void shareClick(SHARE_MEDIA media) {
        new ShareAction(mActivity).setPlatform(media).withMedia(mWeb).share();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_qq:
                shareClick(SHARE_MEDIA.QQ);
                break;
            case R.id.share_weixin:
                shareClick(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.share_weixin_circle:
                shareClick(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            // The cancel button and any other id land here and only dismiss the sheet.
            default:
                break;
        }
        // onClick can only fire on views inside the window that showShare created, so mPopupWindow
        // is non-null here.
        mPopupWindow.dismiss();
    }
}
