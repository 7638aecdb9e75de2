/*
 * Keeps one shared instance per process that prepares the platform before notifications are shown.
 * Construction sets up the box server URL version. Callers then run initPlatform once, which sets
 * up image loading, notification position, the download manager, the cache and channel constants
 * and the screen size. It then starts the config requests in the background and shows the weekday
 * notification. The other public methods pass the stored context to their notification and rating
 * helpers.
 */
package com.dt.idobox

import android.content.Context
import com.dt.idobox.AfinalHttp.AsyncTask
import com.dt.idobox.download.DownloadService
import com.dt.idobox.global.Constants
import com.dt.idobox.global.GlobalConfigMgr
import com.dt.idobox.global.IUtils
import com.dt.idobox.mgr.ChannelMgr
import com.dt.idobox.noti.INotifiMgr
import com.dt.idobox.noti.INotification
import com.dt.idobox.task.RqAppConfig
import com.dt.idobox.task.RqRateConfig
import com.dt.idobox.task.RqSwitchConfig
import com.dt.idobox.utils.TimeUtil
import com.dt.idobox.weekday.IWDNotification

class KNotifiElf(private val mContext: Context) {

    companion object {
        @Volatile
        var instance: KNotifiElf? = null
        val JUMP_INNER_APP = 0
        var JUMP_FROM_NOTIFCATION = 1
            private set

        fun getInstance(context: Context): KNotifiElf {
            // Double-checked locking: the unlocked check avoids taking the lock once the instance
            // exists, and @Volatile makes the finished instance visible to other threads. Only the
            // first context passed is kept, so later calls with another context reuse that first
            // one.
            if (instance == null) {
                synchronized(KNotifiElf::class.java) {
                    if (instance == null) {
                        instance = KNotifiElf(context)
                    }
                }
            }
            return instance!!
        }
    }

    init {
        IUtils.initBoxServerUrlVersion(mContext)
    }

    fun initPlatform() {

        IUtils.initImageLoaderConfig(mContext)
        INotifiMgr.mkSurePosition(mContext)

        DownloadService.getDownloadManager(mContext)

        Constants.CACHEAPKSIZE = GlobalConfigMgr.getCacheAPKDirSize(mContext)
        Constants.CACHEAPKTIME = GlobalConfigMgr.getCacheAPKTime(mContext)
        Constants.UMENGCHANNEL = ChannelMgr.getUmengChannel(mContext)

        IUtils.initScreenSize(mContext)

        initRq()

        IWDNotification.showWeekDayNoti(mContext)

    }

    private fun initRq() {

        // These requests run on the shared thread pool and return at once, so they may finish in
        // any order and after initPlatform has returned.
        RqAppConfig(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        RqSwitchConfig(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        rqRankForMarket()
    }


    fun wakeNotification() {
        INotifiMgr.wakeUpNotifi(mContext)
    }

    fun rqRankForMarket() {
        // The rating request is skipped for good once the rank flag is set.
        if (GlobalConfigMgr.getIsRank(mContext)) {
            return
        }
        val lastTime = GlobalConfigMgr.getLastRankAlertTime(mContext)
        // The stored time is compared in seconds, so the current millisecond clock is divided by
        // 1000 to match. For example, 1700000000123 ms becomes 1700000000 s.
        val isToday = TimeUtil.checkSameDay(lastTime,
                System.currentTimeMillis() / 1000)
        // 校验时间
        if (isToday) {
            return
        }

        RqRateConfig(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun showINotification() {
        INotification.showINotification(mContext)
    }

}
