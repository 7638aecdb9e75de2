/*
 * Sorts ViewPager pages by scroll position and hands each page to one of three abstract handlers,
 * so subclasses only describe how a left, right or off-screen page looks.
 */
package com.valvovo.flashlight.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Position is measured from the current page. So -0.5 and 0 go to handleLeftPage, 0.5 and
        // 1 to handleRightPage, and -1.5 or 1.5 to handleInvisiblePage.
        if (position < -1) {
            handleInvisiblePage(page, position);
        } else if (position <= 0) {
            handleLeftPage(page, position);
        } else if (position <= 1){
            handleRightPage(page, position);
        } else {
            handleInvisiblePage(page, position);
        }
    }

    public abstract void handleLeftPage(View page, float position);
    public abstract void handleRightPage(View page, float position);
    public abstract void handleInvisiblePage(View page, float position);

}
