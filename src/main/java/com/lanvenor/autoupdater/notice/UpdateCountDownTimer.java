/*
 * Counts five seconds down on a button's label in one-second steps, then restores the label and
 * clicks the button unless the activity is finishing.
 */
package com.lanvenor.autoupdater.notice;

import android.os.CountDownTimer;
import android.widget.Button;

/** With the update already downloaded: counts down on the update button, then presses it. */
class UpdateCountDownTimer extends CountDownTimer {
    private final UpdateDialogActivity activity;
    private final Button button;
    private final String text;

    UpdateCountDownTimer(UpdateDialogActivity activity, Button button, String text) {
        super(5000, 1000);
        this.activity = activity;
        this.button = button;
        this.text = text;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up, so the label reads 5 down to 1: 4999 ms left gives (4999 + 999) / 1000 = 5.
        button.setText(text + " (" + (millisUntilFinished + 999) / 1000 + ")");
    }

    @Override
    public void onFinish() {
        button.setText(text);
        // No automatic click once the dialog is already closing.
        if (!activity.isFinishing()) {
            button.performClick();
        }
    }
}
