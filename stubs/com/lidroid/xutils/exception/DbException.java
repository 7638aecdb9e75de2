// Stand-in for xUtils 2's DbException (com.lidroid.xutils, not served): the checked exception of its
// database layer, which the download managers declare.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    /**
     * Only the cause constructor here; xUtils's DbException also takes a message.
     */
    public DbException(Throwable cause) {
        super(cause);
    }
}
