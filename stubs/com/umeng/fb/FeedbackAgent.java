/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb, not served): the feedback screen becomes a plain
 * dialog whose text is kept in the local SharedPreferences file "umeng_fb" (no feedback service here).
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void startFeedbackActivity() {
        final EditText text = new EditText(mContext);
        new AlertDialog.Builder(mContext).setTitle("Feedback").setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE).edit()
                                .putString(String.valueOf(System.currentTimeMillis()), text.getText().toString()).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
