/* Stand-in for Umeng's update SDK (com.umeng.update, not served): the answer to an update check. */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
