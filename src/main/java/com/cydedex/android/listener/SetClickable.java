/*
 * Callback contract for turning a target's clickable state on or off.
 */
package com.cydedex.android.listener;

public interface SetClickable {
    void setClick(boolean clickable);
}
