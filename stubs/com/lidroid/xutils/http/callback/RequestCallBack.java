// Stand-in for xUtils 2's RequestCallBack (com.lidroid.xutils, not served): what a download tells its
// caller, on the main looper (onCancelled at once, on the thread that cancels). The rate is the least
// time in ms between two onLoading calls.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * No user tag here, unlike xUtils's RequestCallBack.
 */
public abstract class RequestCallBack<T> {
    private volatile int rate = 1000;

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    public void onCancelled() {
    }
}
