/*
 * Callback through which a list reports whether pull-to-refresh may start.
 */
package com.cydedex.android.listener;

/**
 * 列表滚动到顶部时允许下拉刷新
 */
public interface CanScroll {
    void setScroll(boolean enable);
}
