/*
 * Shows an app's detail screen by hosting a fragment whose arguments come from the launch intent's
 * extras, and offers sharing of the app's web page. setAppDetail stores the loaded detail and
 * builds the share target. Until it has run, the share button does nothing. Share results are
 * forwarded to the share library in onActivityResult.
 */
package com.cydedex.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppDetail;
import android.os.Bundle;
import android.view.View;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.AppDetailMainFragment;
import com.cydedex.android.ui.popup.UMengShare;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMWeb;

/**
 * 应用详情，页面内容由 AppDetailMainFragment 绘制（含标题栏）
 */
public class AppDetailActivity extends BaseActivity {

    /** 应用在网站上的页面，分享时使用 */
    private static final String APP_PAGE_URL = "http://www.market.example/app/%d.html";

    private AppDetail mAppDetail;
    private UMengShare mShare;

    /** 标题栏分享按钮；详情加载完成前点击无效 */
    public View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mShare != null && mAppDetail != null) {
                mShare.showShare();
            }
        }
    };

    /**
     * @param viewType 1 普通应用，2 专题
     */
    public static void launch(Context context, long id, String name, int viewType) {
        // onCreate copies these extras into the fragment's arguments, so these keys are what the
        // fragment reads.
        Intent intent = new Intent(context, AppDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_title", name);
        intent.putExtra("extra_view_type", viewType);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        // After recreation, the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            AppDetailMainFragment fragment = new AppDetailMainFragment();
            fragment.setArguments(BaseActivity.intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
        }
    }

    public void setAppDetail(AppDetail appDetail) {
        mAppDetail = appDetail;
        // The %d placeholder is filled with the detail's id; for example, id 42 gives a page path
        // ending in 42.html.
        UMWeb web = new UMWeb(String.format(APP_PAGE_URL, appDetail.mId));
        web.setTitle(appDetail.mName);
        mShare = new UMengShare(this, web);
        mShare.setShareImage(this, R.drawable.ic_share);
    }

    @Override
    public void onBackPressed() {
        // 从通知或广播单独打开时，返回到首页而不是直接退出
        if (getIntent().getBooleanExtra("extra_show_go_home", false) && isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share library needs the results of its login and share activities to finish its
        // flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
