/*
 * A checked exception with the four usual Exception constructors, each passing its arguments
 * straight to the superclass; it adds no state of its own.
 */
package com.valvovo.flashlight.util;

/**
 * 描述：没有闪光灯异常
 * <p/>
 */
public class NoLedException extends Exception {

    public NoLedException() {
        super();
    }

    public NoLedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoLedException(String detailMessage) {
        super(detailMessage);
    }

    public NoLedException(Throwable throwable) {
        super(throwable);
    }

}
