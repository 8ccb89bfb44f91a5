/*
 * Single-method callback that receives whether night mode is starting.
 */
package com.cydedex.android.listener;

/**
 * 日间/夜间模式切换
 */
public interface ThemeChange {
    void isChange(boolean isNightStart);
}
