/*
 * Shows a fixed notice as a full activity: hardcoded title and message text, an illustration made
 * visible, and one button that closes the screen.
 */
package com.cydedex.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.android.R;

public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);

        TextView title = findViewById(R.id.dialog_title);
        TextView content = findViewById(R.id.dialog_content);

        title.setText("开启提示");
        content.setText("请您在本页找到“示例应用-自动安装”选项，点击开启。遇到系统弹窗一直点击确认即可。");

        ImageView img = findViewById(R.id.img_dialog);
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.auto_dialog);

        Button btn = findViewById(R.id.btn_dialog);
        btn.setVisibility(View.VISIBLE);
        btn.setText("我知道了，手动点击开启即可");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the button closes the screen the same way the
                // back key does, including any back handling the parent classes add.
                DialogActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }
}
