// Stand-in for xUtils 2's HttpException (com.lidroid.xutils, not served): why a download failed.
package com.lidroid.xutils.exception;

/**
 * No getExceptionCode() here, unlike xUtils; the HTTP status is only in the message.
 */
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
