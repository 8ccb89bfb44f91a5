/*
 * Builds a dialog from a fixed layout with a title, a message and positive and negative buttons.
 * Click handlers are installed once in the constructor and read the stored listener fields at
 * click time. So setPositiveButton and setNegativeButton can be called, or called again, at any
 * point. Each click passes this dialog and the matching button constant to its listener, if any,
 * then dismisses.
 */
package com.cydedex.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cydedex.android.R;

/**
 * 标题、消息和至多两个按钮的对话框。按钮先回调监听（可为 null），再关闭对话框。
 */
public class NormalDialog extends Dialog {

    private TextView mTitleView;
    private TextView mMessageView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    public NormalDialog(Context context) {
        super(context, R.style.NormalDialogStyle);
        // The title feature must be requested before setContentView, and the content view must be
        // set before the findViewById calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_normal);
        mTitleView = findViewById(R.id.dialog_normal_title);
        mMessageView = findViewById(R.id.dialog_normal_message);
        mPositiveButton = findViewById(R.id.dialog_normal_positive);
        mNegativeButton = findViewById(R.id.dialog_normal_negative);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is skipped, but the dialog still closes.
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(NormalDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                // Dismissal comes after the listener, so the listener runs while the dialog is
                // still showing.
                dismiss();
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(NormalDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    /**
     * Writes into the layout's own title view, since the window title feature is turned off.
     */
    @Override
    public void setTitle(int titleId) {
        mTitleView.setText(titleId);
    }

    public void setMessage(int messageId) {
        mMessageView.setText(messageId);
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    /**
     * Setting a label also makes the button visible; the stored listener replaces any earlier one.
     */
    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveButton.setText(textId);
        mPositiveButton.setVisibility(View.VISIBLE);
        mPositiveListener = listener;
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeButton.setText(textId);
        mNegativeButton.setVisibility(View.VISIBLE);
        mNegativeListener = listener;
    }
}
