package com.cydedex.android.ui.util;

import android.liqu.market.model.App;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 应用列表的排序
 */
public final class ComparatorFactory {

    public static final int TYPE_NAME = 1;
    public static final int TYPE_SIZE = 2;
    public static final int TYPE_DATE = 3;

    /** 降序 */
    public static final int ORDER_DESC = -1;

    private ComparatorFactory() {
    }

    /**
     * @param type  1 名称, 2 大小, 3 日期 (App.mDate)
     * @param order -1 降序, 其他升序
     */
    public static Comparator<App> createComparator(int type, final int order) {
        final int sign = order == ORDER_DESC ? -1 : 1;
        switch (type) {
            case TYPE_NAME: {
                final Collator collator = Collator.getInstance(Locale.CHINA);
                return new Comparator<App>() {
                    @Override
                    public int compare(App lhs, App rhs) {
                        return sign * collator.compare(nonNull(lhs.mName), nonNull(rhs.mName));
                    }
                };
            }
            case TYPE_SIZE:
                return new Comparator<App>() {
                    @Override
                    public int compare(App lhs, App rhs) {
                        return sign * compareLong(lhs.mSize, rhs.mSize);
                    }
                };
            case TYPE_DATE:
            default:
                return new Comparator<App>() {
                    @Override
                    public int compare(App lhs, App rhs) {
                        return sign * compareLong(lhs.mDate, rhs.mDate);
                    }
                };
        }
    }

    private static int compareLong(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
