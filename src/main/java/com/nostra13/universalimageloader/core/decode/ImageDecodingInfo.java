/*
 * Captures at construction everything one decode needs: keys and URIs, the target size, scale
 * types, the downloader with its extra object, the EXIF flag and the decoding options. The
 * option-derived values are taken from a DisplayImageOptions. After the constructor every field is
 * final and only read through getters, so one instance describes a single decode request. The
 * decoding options are rebuilt field by field into a new BitmapFactory.Options, so the instance
 * does not hold the caller's Options object.
 */
package com.nostra13.universalimageloader.core.decode;

import android.graphics.BitmapFactory;
import android.os.Build;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Contains information necessary for image decoding (from {@link java.io.InputStream}).<br />
 * <br/>
 * 包含了图像解码(从{@link java.io.InputStream})所必须的信息。 <br />
 * 
 * @see ImageSize
 * @see ImageDownloader
 * @see DisplayImageOptions
 */
public final class ImageDecodingInfo {
    private final String imageUri;
    private final String originalImageUri;

    private final ImageSize targetSize;
    private final int imageScaleType;

    /**
     * 决定了图定视图的长宽比类型
     */
    private final int viewScaleType;
    private final ImageDownloader downloader;
    private final Object extraForDownloader;

    private final boolean considerExifParams;

    private final BitmapFactory.Options decodingOptions;

    private final String memoryCacheKey;

    /**
     * Both options and its getDecodingOptions() result must be non-null, since the constructor
     * dereferences them at once.
     */
    public ImageDecodingInfo(String memoryCacheKey, String imageUri, String originalImageUri, ImageSize targetSize,
            int viewScaleType, ImageDownloader downloader, DisplayImageOptions options) {
        this.memoryCacheKey = memoryCacheKey;
        this.imageUri = imageUri;
        this.originalImageUri = originalImageUri;
        this.targetSize = targetSize;
        // The image scale type, the downloader extra and the EXIF flag are read once here, so
        // later edits to options are not picked up.
        imageScaleType = options.getImageScaleType();
        this.viewScaleType = viewScaleType;
        this.downloader = downloader;
        extraForDownloader = options.getExtraForDownloader();
        considerExifParams = options.isConsiderExifParams();

        // Copy the decoding options so later changes to the display options do not affect this decoding
        decodingOptions = new BitmapFactory.Options();
        BitmapFactory.Options decodingOptions = options.getDecodingOptions();
        // Only the listed fields are carried over; any other field of the new Options keeps the
        // default that a fresh BitmapFactory.Options has.
        this.decodingOptions.inDensity = decodingOptions.inDensity;
        this.decodingOptions.inDither = decodingOptions.inDither;
        this.decodingOptions.inInputShareable = decodingOptions.inInputShareable;
        this.decodingOptions.inJustDecodeBounds = decodingOptions.inJustDecodeBounds;
        this.decodingOptions.inPreferredConfig = decodingOptions.inPreferredConfig;
        this.decodingOptions.inPurgeable = decodingOptions.inPurgeable;
        this.decodingOptions.inSampleSize = decodingOptions.inSampleSize;
        this.decodingOptions.inScaled = decodingOptions.inScaled;
        this.decodingOptions.inScreenDensity = decodingOptions.inScreenDensity;
        this.decodingOptions.inTargetDensity = decodingOptions.inTargetDensity;
        // inTempStorage, and on newer releases inBitmap, are object references, so the same buffer
        // or bitmap is shared with the source options.
        this.decodingOptions.inTempStorage = decodingOptions.inTempStorage;
        // These fields exist only from the API levels checked, so access to them is guarded to
        // avoid touching them on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) this.decodingOptions.inPreferQualityOverSpeed = decodingOptions.inPreferQualityOverSpeed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.decodingOptions.inBitmap = decodingOptions.inBitmap;
            this.decodingOptions.inMutable = decodingOptions.inMutable;
        }
    }

    /**
     * Returns 内存缓存key
     */
    public String getMemoryCacheKey() {
        return memoryCacheKey;
    }

    public String getImageUri() {
        return imageUri;
    }

    public ImageSize getTargetSize() {
        return targetSize;
    }

    public int getImageScaleType() {
        return imageScaleType;
    }

    public int getViewScaleType() {
        return viewScaleType;
    }

    public ImageDownloader getDownloader() {
        return downloader;
    }

    public Object getExtraForDownloader() {
        return extraForDownloader;
    }

    public boolean isConsiderExifParams() {
        return considerExifParams;
    }

    /**
     * Returns the internal Options object itself, so a caller that changes it changes this
     * decode's settings.
     */
    public BitmapFactory.Options getDecodingOptions() {
        return decodingOptions;
    }
}
