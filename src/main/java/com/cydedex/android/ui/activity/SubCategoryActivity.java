/*
 * Reuses the app-list screen for one subcategory. launch builds an intent with a list URL ending
 * in the category id, the category name as the title, and summaries turned on, then starts this
 * activity.
 */
package com.cydedex.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppTag;

import com.cydedex.android.ui.fragment.AppListFragment;

import java.util.ArrayList;

/**
 * 子分类应用列表, 与标签应用列表同一页面；分类的标签由列表头（mAppTagList）显示
 */
public class SubCategoryActivity extends AppListActivity {

    private static final String CATEGORY_URL = "http://appserver.appmarket.example/request_v9.php?op=app_list&nodeid=";

    public static void launch(Context context, String name, String id, ArrayList<AppTag> tags, int selectedIndex) {
        Intent intent = new Intent(context, SubCategoryActivity.class);
        intent.putExtra("extra_url", CATEGORY_URL + id);
        intent.putExtra(EXTRA_TITLE, name);
        intent.putExtra(AppListFragment.EXTRA_SHOW_SUMMARY, true);
        // Starting an activity from a non-activity context needs the new-task flag, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
