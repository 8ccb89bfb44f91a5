/*
 * A Gallery in which a fling moves by one item, because the fling is turned into a single D-pad
 * key press.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只移动一张的 Gallery
 */
@SuppressWarnings("deprecation")
public class LowSpeedGallery extends Gallery {

    public LowSpeedGallery(Context context) {
        super(context);
    }

    public LowSpeedGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LowSpeedGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 手指向右滑看上一张，向左滑看下一张
        int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // Gallery moves the selection by one item for a left or right D-pad key; zero horizontal
        // velocity counts as a move to the next item.
        onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // super.onFling is not called, so no momentum scroll follows.
        return true;
    }
}
