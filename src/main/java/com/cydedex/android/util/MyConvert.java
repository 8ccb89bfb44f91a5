/*
 * Converts dp to pixels using the system density, rounding to the nearest pixel.
 */
package com.cydedex.android.util;

import android.content.res.Resources;

public class MyConvert {

    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }
}
