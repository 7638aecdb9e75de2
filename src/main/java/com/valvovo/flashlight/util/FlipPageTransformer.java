package com.valvovo.flashlight.util;

import android.view.View;

/**
 * Pages turn over in place around their vertical axis: each stays where it is while it rotates,
 * and only the half facing the viewer shows.
 */
public class FlipPageTransformer extends BasePageTransformer {

    @Override
    public void handleLeftPage(View page, float position) {
        flip(page, position);
    }

    @Override
    public void handleRightPage(View page, float position) {
        flip(page, position);
    }

    @Override
    public void handleInvisiblePage(View page, float position) {
        // Pages beyond the neighbours are hidden.
        page.setAlpha(0);
    }

    private void flip(View page, float position) {
        // Cancels the pager's own slide, so the page turns in place.
        page.setTranslationX(-position * page.getWidth());
        page.setRotationY(180 * position);
        // Past half a turn (0.5 is 90°) the page shows its back, so it is hidden.
        page.setAlpha(Math.abs(position) < 0.5f ? 1 : 0);
    }
}
