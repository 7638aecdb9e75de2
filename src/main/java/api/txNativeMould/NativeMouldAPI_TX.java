/*
 * Provides a reflected, softly cached implementation of a native template ad API. getInstance
 * instantiates the class named in clazz when no live instance exists, and returns null if that
 * fails. loadNativeMould takes a context, interval and code id, then reports through
 * LoadNativeMouldCallBack; the loaded ad View itself is delivered in onLoaded.
 * nativeMouldViewDestroy releases it.
 */
package api.txNativeMould;

import android.content.Context;
import android.view.View;

import java.lang.ref.SoftReference;

/**
 * 腾讯原生模板广告
 */
public abstract class NativeMouldAPI_TX {
    /**
     * 腾讯原生模板
     */
    public static String clazz = "api.txNativeMould.TX_NativeMould";

    /**
     * Soft reference, so the implementation can be collected and is recreated on the next
     * getInstance call.
     */
    private static SoftReference<NativeMouldAPI_TX> sf;

    public synchronized static NativeMouldAPI_TX getInstance() {
        Object object = null;
        // Skips reflection whenever a cached instance is still reachable.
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
            sf = new SoftReference<>((NativeMouldAPI_TX) object);
            return (NativeMouldAPI_TX) object;
        }
        // Returns null when the cache is empty and instantiation failed.
        return null != sf ? sf.get() : null;
    }

    /**
     * 加载模板
     *
     * @param context
     * @param Interval
     * @param CodeId
     * @param callBack
     */
    public abstract void loadNativeMould(Context context, int Interval, String CodeId,
                                         LoadNativeMouldCallBack callBack);


    /**
     * onLoaded is the only callback that hands back an object, the ad View for the caller to
     * attach; the others are event notifications with no arguments except the error code and
     * message in onNo.
     */
    public interface LoadNativeMouldCallBack {

        //加载成功
        void onLoaded(View obv);

        //没有模板
        void onNo(int code, String msg);

        //曝光
        void onExposure();

        //点击
        void onClicked();

        //关闭
        void onClosed();

        //渲染成功
        void onRenderSuccess();

        //渲染失败
        void onRenderFail();

        //离开应用
        void onLeftApplication();

    }

    /**
     * 销毁
     */
    public abstract void nativeMouldViewDestroy();
}
