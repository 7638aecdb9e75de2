/*
 * Supplies a single reflected implementation of the full-screen video ad API, cached in a soft
 * reference that the collector may clear. getInstance creates it from the class named in clazz on
 * first use or after collection, and returns null if the class cannot be instantiated.
 * LoadTTFullVideo starts a load and reports progress through TTFullVideoListener, and onDestroy
 * releases the ad.
 */
package api.ttfullvideo;

import android.app.Activity;

import java.lang.ref.SoftReference;

/**
 * 头条全屏视频广告API
 */
public abstract class FullVideo_API_TT {

    /**
     * 通过反射应用对应的实现类
     */
    public static String clazz = "com.zenvivel.toutiaolibrary.TT_FullVideo";

    /**
     * Soft cache, so a memory-pressured collection only costs a new reflective instantiation on
     * the next call.
     */
    private static SoftReference<FullVideo_API_TT> sf;

    public synchronized static FullVideo_API_TT getInstance() {
        Object object = null;
        // A live cached instance skips reflection entirely.
        if (null == sf || null == sf.get()) {
            try {
                object = Class.forName(clazz).newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }

        if (null != object) {
            sf = new SoftReference<>((FullVideo_API_TT) object);
            return (FullVideo_API_TT) object;
        }
        // Only a failed or skipped reflection reaches this line; after a failure it yields null.
        return null != sf ? sf.get() : null;
    }

    /**
     * 全屏视频广告
     *
     * @param activity
     * @param AppId
     * @param CodeId
     * @param Interval
     * @param needFB   是否需要处于fb渠道
     * @param callBack
     */
    public abstract void LoadTTFullVideo(Activity activity, String AppId, String CodeId, int Interval, boolean needFB,
                                         int orientation, TTFullVideoListener callBack);


    /**
     * Only the cached-ready hook has an empty default body, so implementers must supply the other
     * six callbacks.
     */
    public interface TTFullVideoListener {

        /** 广告已缓存, 由 TT_FullVideo.show(activity) 展示 */
        default void onFullScreenVideoCachedReady() {}

        void onObShow();

        void onObClose();

        void onError(int code, String msg);

        void onSkippedVideo();

        void onVideoComplete();

        void onObVideoBarClick();

    }

    /**
     * 销毁
     */
    public abstract void onDestroy();



}
