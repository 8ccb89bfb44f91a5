/*
 * Builds comparators that order App objects by mDate, ascending or descending.
 */
package com.cydedex.android.ui.util;

import android.liqu.market.model.App;

import java.util.Comparator;

/**
 * 应用列表的排序
 */
public final class ComparatorFactory {

    public static final int TYPE_DATE = 3;

    /** 降序 */
    public static final int ORDER_DESC = -1;

    private ComparatorFactory() {
    }

    /**
     * @param type  3 日期 (App.mDate), 唯一的排序方式
     * @param order -1 降序, 其他升序
     */
    public static Comparator<App> createComparator(int type, final int order) {
        // For example, with dates 5 and 9, ascending gives -1; descending multiplies by -1 to give
        // 1, so 9 sorts first.
        final int sign = order == ORDER_DESC ? -1 : 1;
        return new Comparator<App>() {
            @Override
            public int compare(App lhs, App rhs) {
                return sign * compareLong(lhs.mDate, rhs.mDate);
            }
        };
    }

    private static int compareLong(long a, long b) {
        // Compares instead of subtracting, since subtracting far-apart longs could overflow.
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
