/*
 * Defines a splash-screen ad API with full-screen and half-screen entry points that share one
 * listener type. The concrete class is named in clazz and created by reflection in getInstance.
 * The result is cached in a soft reference and rebuilt after collection, with null returned if
 * instantiation fails. Callers get the instance, call one of the show methods, and receive load,
 * click, close, open and render events on ScreenListener.
 */
package api.txSplash;

import android.app.Activity;

import java.lang.ref.SoftReference;

/**
 * 开屏广告 API
 */
public abstract class Screen_API_TX {
    /**
     * 腾讯开屏广告
     */
    public static String clazz = "api.txScreen.TX_Screen";

    /**
     * Cache that survives between calls until the collector clears it under memory pressure.
     */
    private static SoftReference<Screen_API_TX> sf;

    public synchronized static Screen_API_TX getInstance() {
        Object object = null;
        // Reflection happens only when the soft cache holds nothing.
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
            sf = new SoftReference<>((Screen_API_TX) object);
            return (Screen_API_TX) object;
        }
        // Null after a failed reflection, so show calls must be guarded.
        return null != sf ? sf.get() : null;
    }

    /**
     * 全屏开屏
     *
     * @param activity
     * @param CodeId
     * @param screenListener
     */
    public abstract void showFullScreen(Activity activity, String CodeId, ScreenListener screenListener);

    /**
     * 半全屏开屏
     *
     * @param activity
     * @param CodeId
     * @param screenListener
     */
    public abstract void showHalfScreen(Activity activity, String CodeId, ScreenListener screenListener);

    /**
     * onNoAD carries its code as a String, and getAdPatternType is a callback with no value
     * passed.
     */
    public interface ScreenListener {

        void onADReceive();

        void onNoAD(String code, String msg);

        void onADClicked();

        void onADClosed();

        void onADOpened();

        void onADLeftApplication();

        void getAdPatternType();

        //渲染成功
        void onRenderSuccess();

        //渲染失败
        void onRenderFail();

    }

}
