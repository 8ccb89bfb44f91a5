/*
 * A RatingBar fixed at five stars and set as an indicator, so the user cannot change it; when no
 * style is given it uses the platform's small rating bar style.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * 只读的小号五星评分条，setRating 取 0-5
 */
public class MyRatingBar extends RatingBar {

    public MyRatingBar(Context context) {
        this(context, null);
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ratingBarStyleSmall);
    }

    public MyRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNumStars(5);
        setIsIndicator(true);
    }
}
