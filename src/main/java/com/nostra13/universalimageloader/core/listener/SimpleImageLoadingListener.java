package com.nostra13.universalimageloader.core.listener;

/**
 * Empty implementation of {@link ImageLoadingListener}
 */
public final class SimpleImageLoadingListener implements ImageLoadingListener {
}
