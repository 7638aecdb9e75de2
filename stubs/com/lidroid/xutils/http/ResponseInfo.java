// Stand-in for xUtils 2's ResponseInfo (com.lidroid.xutils, not served): what a finished request gives.
package com.lidroid.xutils.http;

/**
 * Only the result here; xUtils's ResponseInfo also carries the status code and headers.
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
