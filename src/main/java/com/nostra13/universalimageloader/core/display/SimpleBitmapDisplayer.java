/*
 * Shows a bitmap by passing it straight to the ImageAware target with setImageBitmap, with no
 * animation or change to the bitmap.
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Just displays {@link android.graphics.Bitmap} in {@link ImageAware}<br/>
 * 图像显示非淡入淡出效果过程,简单显示
 */
public final class SimpleBitmapDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware) {
        imageAware.setImageBitmap(bitmap);
    }
}
