/*
 * Implements the Router_H5tbx contract without state of its own. Most calls are forwarded to the
 * Kh5elf.INSTANCE singleton. The exceptions are isGPVersion, which reads Constants.isGPVersion,
 * and getKWebviewActivity, which builds an Intent here.
 */
package com.dt.h5toolbox.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import api.h5tbx.KWebViewInterface;
import api.h5tbx.Router_H5tbx;

import com.dt.h5toolbox.KWebvActivity;
import com.dt.h5toolbox.Kh5elf;
import com.dt.h5toolbox.global.Constants;

/**H5底盒对接API */
public class H5tbx_API extends Router_H5tbx {
   /**
     * webView准备加载点击跳转
     * @param type
     */
    @Override
    public void jump2H5Box(Context context, int type) {
        Kh5elf.INSTANCE.jump2H5Box(context,type);
    }
    /** 加载webview界面 */
    @Override
    public void load(Activity activity){
        Kh5elf.INSTANCE.load(activity);
    }

    @Override
    public boolean isGPVersion() {
        return Constants.isGPVersion;
    }

    /**
     * 设置首页控制语言按钮的点击事件
     * @param listener
     */
    @Override
    public void setSettingOnClickLinster(View.OnClickListener listener){
        Kh5elf.INSTANCE.setSettingOnClickLinster(listener);
    }

    /** 取得KWebview对象 */
    @Override
    public KWebViewInterface getBoxViewInstance(Activity activity){
        return Kh5elf.INSTANCE.getBoxView(activity);
    }
    /** 取得打开KWebvActivity的Intent */
    @Override
    public Intent getKWebviewActivity(Context context, int type) {
        // Builds an explicit Intent for KWebvActivity; the type is stored under the "jumpType"
        // extra key, which is where receivers must look for it.
        Intent intent = new Intent(context,KWebvActivity.class);
        intent.putExtra("jumpType",type);
        return intent;
    }

    /**
     * Lifecycle hooks are passed straight through, so their effect depends entirely on the
     * singleton.
     */
    @Override
    public void onEndView() {
        Kh5elf.INSTANCE.onEndView();
    }

    @Override
    public void onStartView() {
        Kh5elf.INSTANCE.onStartView();
    }

    @Override
    public void onDestory() {
        // The interface's onDestory maps to destory on the singleton.
        Kh5elf.INSTANCE.destory();
    }


}
