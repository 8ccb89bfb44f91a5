/*
 * Shows screenshots full screen with a black status bar by placing a ScreenshotFragment in the
 * main container. The fragment receives this activity's intent extras as its arguments.
 */
package com.cydedex.android.ui.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.ScreenshotFragment;

/**
 * 全屏查看截图
 */
public class ScreenshotActivity extends BaseActivity {

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screenshot);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // together with its arguments.
        if (savedInstanceState == null) {
            ScreenshotFragment fragment = new ScreenshotFragment();
            fragment.setArguments(BaseActivity.intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
        }
    }
}
