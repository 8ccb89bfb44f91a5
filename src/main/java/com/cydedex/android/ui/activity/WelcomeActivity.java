/*
 * Launcher entry that immediately starts the main screen with the deskstart flag set and then
 * finishes itself, so it does not remain on the back stack.
 */
package com.cydedex.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.android.R;

/**
 * 桌面入口：打开 MainActivity（deskstart=true，一次返回即退出）后结束自己。
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("deskstart", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }
}
