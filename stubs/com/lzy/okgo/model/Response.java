// Stand-in for OkGo's Response (com.lzy.okgo, not served): the converted body, or the error.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final boolean fromCache;
    private final Throwable exception;

    public Response(T body, boolean fromCache, Throwable exception) {
        this.body = body;
        this.fromCache = fromCache;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /**
     * GetRequest always gives false here, even when HTTP caching answered.
     */
    public boolean isFromCache() {
        return fromCache;
    }

    public Throwable getException() {
        return exception;
    }
}
