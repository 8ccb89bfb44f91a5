/*
 * Styles the status bar of an Activity's window: a transparent bar with content drawn beneath it,
 * and dark status icons. The dark icons come either from hidden vendor fields of
 * WindowManager.LayoutParams or from the API 23 light-status-bar flag. StatusBarLightMode reports
 * which way worked, or 0.
 */
package com.cydedex.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 状态栏样式
 */
public class StatusBarUtil {

    public static final int TYPE_FLYME = 2;
    public static final int TYPE_M = 3;

    /** 透明状态栏, 内容延伸到状态栏下面, 保留虚拟导航栏 */
    public static void setTranslucentKeepVirtualNav(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag must be off, and bar backgrounds drawn by the window, for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // No navigation-bar flags are set, so the virtual navigation bar stays visible.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 状态栏深色图标
     *
     * @param type 2 Flyme, 3 Android M
     * @return 成功时返回 type, 否则 0
     */
    public static int StatusBarLightMode(Activity activity, int type) {
        Window window = activity.getWindow();
        if (type == TYPE_FLYME) {
            return setFlymeDarkIcon(window) ? type : 0;
        } else if (type == TYPE_M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // ORs into the current flags so that layout flags set earlier are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            return type;
        }
        // Reached for TYPE_M below API 23 and for any other type.
        return 0;
    }

    private static boolean setFlymeDarkIcon(Window window) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // darkFlag is static, hence getInt(null); the changed params only apply after
            // setAttributes.
            int bit = darkFlag.getInt(null);
            meizuFlags.setInt(lp, meizuFlags.getInt(lp) | bit);
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
