/*
 * Sets up the base dialog with the alert title, the history message and a cancel button that just
 * closes it. The caller supplies the uninstall action.
 */
package com.cydedex.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.cydedex.android.R;

/**
 * 收到 LoginCheck 广播时提示卸载冲突的应用；确定按钮的监听可在显示期间重新绑定。
 */
public class HistoryAlertDialog extends NormalDialog {

    public HistoryAlertDialog(Context context) {
        super(context);
        setTitle(R.string.dialog_alert_title);
        setMessage(R.string.dialog_history_message);
        // With a null listener, cancel only dismisses the dialog.
        setNegativeButton(R.string.btn_cancel, null);
    }

    /**
     * Calling again replaces the stored listener, and the click handler reads it at click time, so
     * rebinding works while the dialog is shown.
     */
    public void setPositiveButton(DialogInterface.OnClickListener listener) {
        setPositiveButton(R.string.dialog_history_uninstall, listener);
    }
}
