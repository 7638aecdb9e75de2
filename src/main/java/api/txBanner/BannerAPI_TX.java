/*
 * Exposes a banner ad API whose implementation is loaded by reflection from the class named in
 * clazz. That implementation is shared through a soft reference and rebuilt after the collector
 * clears it. loadBanner places the ad into the given container, returns a View and reports events
 * through LoadBannerCallBack. bannerDestroy is the matching teardown call. getInstance returns
 * null when the named class cannot be created.
 */
package api.txBanner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;

/**
 * 腾讯原生模板Banner广告
 */
public abstract class BannerAPI_TX {
    /**
     * 腾讯Banner
     */
    public static String clazz = "api.txBanner.TX_Banner";

    /**
     * Holds the shared banner implementation weakly enough for the collector to reclaim it under
     * memory pressure.
     */
    private static SoftReference<BannerAPI_TX> sf;

    public synchronized static BannerAPI_TX getInstance() {
        Object object = null;
        // New instances are made only when the cache is empty or cleared, so repeated calls
        // normally return the same object.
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
            sf = new SoftReference<>((BannerAPI_TX) object);
            return (BannerAPI_TX) object;
        }
        // After a failed reflection this returns null, so callers must check before calling
        // loadBanner.
        return null != sf ? sf.get() : null;
    }

    /**
     * banner
     *
     * @param activity
     * @param container
     * @param Interval
     * @param callback
     * @return
     */
    public abstract View loadBanner(Activity activity, ViewGroup container, String APPID, int Interval,
                                    LoadBannerCallBack callback);


    /**
     * onNoBanner reports its error code as a String, unlike the int codes used by the other ad
     * listeners.
     */
    public interface LoadBannerCallBack {
        //加载成功
        void onBannerReceiv();

        //banner点击
        void onBannerClicked();

        //banner曝光
        void onBannerExposure();

        //banner广告关闭
        void onBannerClosed();

        //banner没有广告
        void onNoBanner(String errorCode, String msg);

        //离开应用
        void onBannerLeftApplication();

    }


    /**
     * banner销毁
     */
    public abstract void bannerDestroy();
}
