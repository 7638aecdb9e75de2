// Stand-in for OkGo's callback base (com.lzy.okgo, not served): turns the response body into T off
// the main thread; onSuccess / onError run on the main looper.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.InputStream;

/**
 * No onStart, onFinish or progress callbacks, unlike OkGo's; the body comes as a plain stream.
 */
public abstract class AbsCallback<T> {
    public abstract T convertResponse(InputStream body) throws Exception;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }
}
