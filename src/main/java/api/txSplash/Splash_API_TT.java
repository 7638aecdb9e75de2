/*
 * Wraps a splash ad API whose implementation is instantiated by reflection from clazz and cached
 * in a soft reference. getInstance returns that cached object while it is alive, creates a new one
 * otherwise, and returns null if creation fails. LoadSplash shows the ad in the given container
 * and reports through SplashListener, including separate timeout and time-over events.
 */
package api.txSplash;

import android.content.Context;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;

/**
 * 横幅头条开屏广告API
 */
public abstract class Splash_API_TT {

    /**
     * 通过反射应用对应的实现类
     */
    public static String clazz = "com.zenvivel.toutiaolibrary.TT_Splash";

    /**
     * Soft cache; a cleared reference triggers a new reflective instantiation.
     */
    private static SoftReference<Splash_API_TT> sf;

    public synchronized static Splash_API_TT getInstance() {
        Object object = null;
        // Existing live instance short-circuits reflection.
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
            sf = new SoftReference<>((Splash_API_TT) object);
            return (Splash_API_TT) object;
        }
        // Gives null when instantiation failed and no cached object remains.
        return null != sf ? sf.get() : null;
    }

    /**
     * 开屏广告
     * @param context
     * @param AppId
     * @param CodeId
     * @param container
     * @param Interval
     * @param callBack
     */
    public abstract void LoadSplash(Context context, String AppId, String CodeId, ViewGroup container, int Interval,
                                    SplashListener callBack);

    /**
     * onTimeout and onTimeOver are distinct callbacks, so implementers handle each separately.
     */
    public interface SplashListener {

        void onLoaded();

        void onShow();

        void onError(int code, String msg);

        void onClicked();

        void onSkip();

        void onTimeout();

        void onTimeOver();


    }

}
