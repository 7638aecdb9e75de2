// Stand-in for OkGo (com.lzy.okgo, not served): the GET request the SDKs make, on HttpURLConnection
// (so the JVM's http proxy settings apply), with its callback on the main looper.
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
