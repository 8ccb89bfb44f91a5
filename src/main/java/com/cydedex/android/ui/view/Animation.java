package com.cydedex.android.ui.view;

/**
 * An Animation based on time elapsed.
 */
public interface Animation {

    /**
     * Update the animation. This method will be invoked based on a timer, it is
     * timer implementation invariant.
     *
     * @param view the view to be animated.
     * @param msec the time elapsed since the last update.
     * @return true if the animation is still active, false otherwise.
     */
    public boolean update(GestureImageView view, long msec);

}
