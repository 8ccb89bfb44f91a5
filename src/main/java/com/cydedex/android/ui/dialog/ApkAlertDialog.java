/*
 * Sets up the base dialog with the alert title and the installer-package message. Its one-argument
 * button setters fix the clean and cancel labels.
 */
package com.cydedex.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.cydedex.android.R;

/**
 * 安装包文件夹超过 500MB 时提示前往安装包管理清理。
 */
public class ApkAlertDialog extends NormalDialog {

    public ApkAlertDialog(Context context) {
        super(context);
        setTitle(R.string.dialog_alert_title);
        setMessage(R.string.dialog_apk_message);
    }

    /**
     * Keeps the clean label; the listener runs before the dialog is dismissed.
     */
    public void setPositiveButton(DialogInterface.OnClickListener listener) {
        setPositiveButton(R.string.dialog_apk_clean, listener);
    }

    public void setNegativeButton(DialogInterface.OnClickListener listener) {
        setNegativeButton(R.string.btn_cancel, listener);
    }
}
