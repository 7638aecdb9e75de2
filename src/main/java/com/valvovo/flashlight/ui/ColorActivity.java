/*
 * A touch listener advances through a fixed palette and spreads the new colour from the touch
 * point. An animation-end listener then sets that colour as the solid background. Each resume
 * opens a brightness transaction at maximum, and the matching pause restores the screen
 * brightness.
 */
package com.valvovo.flashlight.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cybeno.flashlight.R;
import com.valvovo.flashlight.manager.ScreenBrightnessManager;
import com.valvovo.flashlight.view.MaterialLayout;

/**
 * 彩灯: the screen as a coloured lamp at full brightness. Each tap spreads the next colour from the
 * touched point; the brightness is restored on leaving.
 */
public class ColorActivity extends Activity {

    /**
     * Cycled in order with wraparound; index 0, white, is the starting background.
     */
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.rgb(0xFF, 0x98, 0x00), Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private MaterialLayout mColorLayout;
    /**
     * Replaced on every resume, so each pause restores through the transaction opened by the
     * latest resume.
     */
    private ScreenBrightnessManager.LightnessControlTransaction mLightness;
    /**
     * Index into COLORS of the colour spreading or shown. It starts at 0, matching the initial
     * background.
     */
    private int mColorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_color);
        mColorLayout = findViewById(R.id.color_layout);
        mColorLayout.setBackgroundColor(COLORS[0]);
        mColorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A spread still running takes no new colour.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && mColorLayout.getCurAnimState() != MaterialLayout.ANIM_STATE_HALF) {
                    // Wraps after the last entry: from index 7, magenta, it returns to 0, white.
                    mColorIndex = (mColorIndex + 1) % COLORS.length;
                    mColorLayout.spreadAnim(COLORS[mColorIndex], (int) event.getX(), (int) event.getY());
                }
                // Returns true for every event so the rest of the gesture keeps coming to this
                // listener.
                return true;
            }
        });
        // The spread colour stays as the background once it covers the screen.
        mColorLayout.setOnAnimListener(new MaterialLayout.onAnimListener() {
            @Override
            public void onAnimEnd() {
                // Uses the index current when the spread ends, which a blocked tap during the
                // animation cannot have changed.
                mColorLayout.setBackgroundColor(COLORS[mColorIndex]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLightness = ScreenBrightnessManager.newTransaction(this);
        // Brightness goes to maximum only while the activity is in the foreground.
        mLightness.setMaxLight();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores brightness so leaving the lamp screen does not keep it at maximum.
        mLightness.recoverLight();
    }
}
