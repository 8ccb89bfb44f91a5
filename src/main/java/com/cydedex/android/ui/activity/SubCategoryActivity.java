package com.cydedex.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppTag;
import android.os.Bundle;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 子分类应用列表；分类的标签由列表头（mAppTagList）显示
 */
public class SubCategoryActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CATEGORY_ID = "extra_category_id";
    private static final String CATEGORY_URL = "http://appserver.appmarket.example/request_v9.php?op=app_list&nodeid=";

    public static void launch(Context context, String name, String id, ArrayList<AppTag> tags, int selectedIndex) {
        Intent intent = new Intent(context, SubCategoryActivity.class);
        intent.putExtra(EXTRA_TITLE, name);
        intent.putExtra(EXTRA_CATEGORY_ID, id);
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
        setContentView(R.layout.activity_sub_category);
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarSearchButton();
        getActivityHelper().setTitleBarTitle(getIntent().getStringExtra(EXTRA_TITLE));

        if (savedInstanceState == null) {
            Intent intent = new Intent();
            intent.putExtra("extra_url", CATEGORY_URL + getIntent().getStringExtra(EXTRA_CATEGORY_ID));
            intent.putExtra(AppListFragment.EXTRA_SHOW_SUMMARY, true);
            AppListFragment fragment = new AppListFragment();
            fragment.setArguments(BaseActivity.intentToFragmentArguments(intent));
            getSupportFragmentManager().beginTransaction().add(R.id.sub_category_content, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
