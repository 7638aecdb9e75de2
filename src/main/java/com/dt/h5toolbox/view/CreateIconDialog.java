/*
 * Builds its view in onCreate from a fixed layout, shows the title as parsed HTML, and reports
 * each button press to the listener.
 */
package com.dt.h5toolbox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.dt.h5toolbox.R;

/** Offers the page's desktop shortcut; the listener hears whether the user chose to create it. */
public class CreateIconDialog extends Dialog {
    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private final String title;
    private final OnCloseListener listener;

    /**
     * The listener must not be null, because both buttons call it without a check.
     */
    public CreateIconDialog(Context context, int themeResId, String title, OnCloseListener listener) {
        super(context, themeResId);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h5b_create_icon_dialog);
        ((TextView) findViewById(R.id.tv_title)).setText(Html.fromHtml(title));
        // Create only reports true and leaves closing the dialog to the listener.
        findViewById(R.id.btn_create).setOnClickListener(v -> listener.onClick(this, true));
        // Cancel reports false before dismissing, so the listener runs while the dialog is still
        // showing.
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            listener.onClick(this, false);
            dismiss();
        });
    }
}
