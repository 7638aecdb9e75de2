/*
 * Gives callers one shared implementation of an abstract feed-ad API. The implementation is
 * created by reflection from the class name in clazz and kept behind a soft reference, which the
 * garbage collector may clear when memory is short. getInstance builds a new object whenever no
 * live cached one exists, and returns null if reflection fails. Callers then pass a listener to
 * LoadTTExpress to receive load, show, click, render and dislike events, and call expressDestroy
 * when finished.
 */
package api.ttfeed;

import android.content.Context;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;

/**
 * 横幅头条自渲染广告API
 */
public abstract class Express_API_TT {

    /**
     * 通过反射应用对应的实现类
     */
    public static String clazz = "com.zenvivel.toutiaolibrary.TT_Express";

    /**
     * Cache for the reflected instance; once the collector clears it, the next getInstance call
     * creates a fresh object.
     */
    private static SoftReference<Express_API_TT> sf;

    public synchronized static Express_API_TT getInstance() {
        Object object = null;
        // Reflection runs only when nothing is cached or the cached object was collected;
        // otherwise object stays null and the cached instance is returned below.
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
            sf = new SoftReference<>((Express_API_TT) object);
            return (Express_API_TT) object;
        }
        // Reached when reflection was skipped or failed; on failure both sf and its referent are
        // empty here, so the caller gets null.
        return null != sf ? sf.get() : null;
    }

    /**
     * 自渲染横幅广告
     *
     * @param adWidth    广告宽度（单位：dp, 可以为0）
     * @param adHeight   广告高度（单位：dp，可以为0）
     */
    public abstract void LoadTTExpress(Context context, String AppId, String CodeId, int num,
                                       int adWidth,
                                       int adHeight,
                                       boolean needFB,
                                       ViewGroup container,
                                       TTExpressListener callBack);

    public interface TTExpressListener {

        void onLoad(int num);

        void onObShow(int position);

        void onObClicked(int position);

        void onError(int code, String msg);

        //渲染失败
        void onRenderFail(String msg, int code);

        //渲染成功
        void onRenderSuccess();

        //dislike
        void onDislike();

    }


    public abstract void expressDestroy();

}
