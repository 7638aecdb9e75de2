/*
 * Schedules and performs uploads of analytics data on one low-priority background thread. The
 * public methods wrap a request kind in a Message and hand it, optionally delayed, to the Worker's
 * handler, which either arms AlarmManager alarms keyed by request code or sends data to the
 * endpoints named by the PolicyParser. Each alarm's trigger time is stored in app preferences
 * under "AlarmInfo", so a scheduled time outlives the instance, while the offline-wait, wifi-wait,
 * failed-retry and retry-after counters live only in the handler. A hard kill, or any
 * RuntimeException in the handler, nulls the handler and quits its looper, and from then on every
 * message is dropped.
 */
package com.lanvenor.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvenor.analytics.net.HttpService;
import com.lanvenor.analytics.net.RemoteService;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * One instance exists per application context; callers reach it through getInstance and then only
 * enqueue work, since every network and alarm call happens on the worker thread.
 */
class EventPoster {

    private static final String LOGTAG = "DotAnalytics.Poster";

    private final Context mContext;
    private final PolicyParser mPolicyParser;
    private final Worker mWorker;
    /**
     * Passed unchanged to every performRequest call made by the three sendData variants.
     */
    private SSLSocketFactory mSSLSocketFactory;

    /**
     * Message "what" codes that handleMessage switches on; they only need to be distinct from each
     * other.
     */
    private static final int START_SCHED       = 1;

    private static final int FLUSH_FIXED      = 2;
    private static final int FLUSH_VARIABLE   = 3;
    private static final int LOAD_POLICY      = 4;

    private static final int ALIVE_TICK        = 5;

    private static final int KILL_WORKER       = 10;



    /**
     * Keyed by application context, so activities and services of one app share a single poster
     * and a single worker thread.
     */
    private static final Map<Context, EventPoster> sInstances = new HashMap<Context, EventPoster>();

    /**
     * Returns null for a null context. The policyParser argument is only used when the first
     * instance for an application context is created; later calls return the cached instance and
     * ignore it.
     */
    public static synchronized EventPoster getInstance(Context context, PolicyParser policyParser) {
    EventPoster ret;
        if (context == null) {
            Log.e(LOGTAG, "EventPoster.getInstance got a null context object!");
            ret = null;
        } else {
            synchronized (sInstances) {
                Context appContext = context.getApplicationContext();
                if (!sInstances.containsKey(appContext)) {
                    ret = new EventPoster(appContext, policyParser);
                    sInstances.put(appContext, ret);
                } else {
                    ret = sInstances.get(appContext);
                }
            }
        }
        return ret;
    }

    /**
     * Building the Worker starts its thread through a field initializer, so the thread exists
     * before startSchedule queues the first message.
     */
    EventPoster(Context context, PolicyParser policyParser) {
        mContext = context;
        mPolicyParser = policyParser;
        mWorker = new Worker();

        // System trust store and default hostname verification.
        mSSLSocketFactory = SSLSocketFactory.getSocketFactory();

        // With no delay, START_SCHED runs on the worker as soon as its looper is free and arms the
        // fixed, policy and alive alarms.
        startSchedule(0);
    }

    /**
     * Every enqueue method follows this pattern: take a pooled Message, set its code and let
     * runMessage queue it delay milliseconds from now, or drop it if the worker is dead.
     */
    private void startSchedule(long delay) {
        Message m = Message.obtain();
        m.what = START_SCHED;

        mWorker.runMessage(m, delay);
    }

    public void postFixedData(long delay) {
        Message m = Message.obtain();
        m.what = FLUSH_FIXED;

        mWorker.runMessage(m, delay);
    }

    /**
     * priority is carried in arg1 and becomes the index into the handler's five-slot counter
     * arrays, so it must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException inside
     * handleMessage, which shuts the worker down.
     */
    public void postVariableData(int priority, long delay) {
        Message m = Message.obtain();
        m.what = FLUSH_VARIABLE;
        m.arg1 = priority;

        mWorker.runMessage(m, delay);
    }

    public void loadPolicy(long delay) {
        Message m = Message.obtain();
        m.what = LOAD_POLICY;

        mWorker.runMessage(m, delay);
    }


    /**
     * Handled by cancelling the alive alarm, clearing its stored time and scheduling it again
     * aliveReportInterval from now.
     */
    public void aliveTick(long delay) {
        Message m = Message.obtain();
        m.what = ALIVE_TICK;

        mWorker.runMessage(m, delay);
    }

    /**
     * Messages due before the kill still run; once it is handled the looper quits and anything
     * still queued is discarded.
     */
    public void hardKill(long delay) {
        Message m = Message.obtain();
        m.what = KILL_WORKER;
        mWorker.runMessage(m, delay);
    }

    /**
     * Becomes true after a hard kill or after handleMessage catches a RuntimeException.
     */
    boolean isDead() {
        return mWorker.isDead();
    }

    /**
     * A new service object is created on each call, so the online checks and each sendData pass
     * work with their own instance.
     */
    protected RemoteService getPoster() {
        return new HttpService(mContext);
    }

    // Worker will manage the (at most single) IO thread associated with
    // this EventPoster instance.
    private class Worker {
        /**
         * Assigned in the EventMessageHandler constructor, on the thread that builds the Worker.
         */
        private AlarmManager mAlarm;
        /**
         * Guards mHandler, which caller threads read in runMessage and isDead while the worker
         * thread sets it to null on shutdown.
         */
        private final Object mHandlerLock = new Object();
        /**
         * Maps the request code, as a string, to the PendingIntent built by initAlarm; setAlarm
         * and unsetAlarm look up entries here.
         */
        private Map<String, PendingIntent> mSender = new HashMap<String, PendingIntent>();

        /**
         * Declared after mSender on purpose: field initializers run in order, and the handler
         * constructor fills mSender through initAlarm, so the map must already exist.
         */
        private Handler mHandler = restartWorkerThread();
        public boolean isDead() {
            synchronized(mHandlerLock) {
                return mHandler == null;
            }
        }

        /**
         * The null check and the send happen under the lock, so a message is either queued on a
         * live handler or logged and dropped, never sent to a handler that was just cleared.
         */
        public void runMessage(Message msg, long delay) {
            synchronized(mHandlerLock) {
                if (mHandler == null) {
                    // The worker is dead. Don't try to send any more events.
                    InternalLog.logDebug(mContext, LOGTAG, "Dead worker dropping a message: " + msg.what);
                } else {
                    InternalLog.logDebug(mContext, LOGTAG, "sendMassageDelayed: " + delay);
                    mHandler.sendMessageDelayed(msg, delay);
                }
            }
        }

        // NOTE that the returned worker will run FOREVER, unless you send a hard kill.
        private Handler restartWorkerThread() {
            // getLooper blocks until the new thread has prepared its looper, so the handler below
            // is always bound to a running loop.
            HandlerThread thread = new HandlerThread("com.lanvenor.analytics.AnalyticsWorker", Thread.MIN_PRIORITY);
            thread.start();
            return new EventMessageHandler(thread.getLooper());
        }

        private class EventMessageHandler extends Handler {

            /**
             * Combined with the package name and request code to build one key per alarm in the
             * stored JSON.
             */
            private static final String TRIGGER_TIME_PREFIX = "flushTriggerTime";

            /**
             * All six PendingIntents are built here, on construction, so later lookups by setAlarm
             * and unsetAlarm find them.
             */
            public EventMessageHandler(Looper looper) {
                super(looper);
                mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Every alarm, the variable-data retries 0-2 too, gets a PendingIntent; these must
                // exist before setAlarm or unsetAlarm looks them up.
                initAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P0);
                initAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
                initAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P2);
                initAlarm(AlarmReceiver.REQUEST_CODE_FIXED);
                initAlarm(AlarmReceiver.REQUEST_CODE_POLICY);
                initAlarm(AlarmReceiver.REQUEST_CODE_ALIVE);
            }

            /**
             * Seeds a new Random with the current time and returns a value in [0, until). The
             * bound must be positive and fit in an int: nextInt throws IllegalArgumentException
             * for zero or less, and intValue truncates larger values. For example, until = 60000
             * yields 0 to 59999.
             */
            public Long genRandom(Long until) {
                Random r = new Random(DateUtils.curDate());
                return (long)r.nextInt(until.intValue());
            }

            /**
             * Used only to make log lines readable; unknown codes print as "Unknown".
             */
            public String code2Str(int requestCode) {
                String ret;
                switch (requestCode) {
                    case AlarmReceiver.REQUEST_CODE_VARIABLE_P0:
                        ret = "REQUEST_CODE_VARIABLE_P0";
                        break;
                    case AlarmReceiver.REQUEST_CODE_VARIABLE_P1:
                        ret = "REQUEST_CODE_VARIABLE_P1";
                        break;
                    case AlarmReceiver.REQUEST_CODE_VARIABLE_P2:
                        ret = "REQUEST_CODE_VARIABLE_P2";
                        break;
                    case AlarmReceiver.REQUEST_CODE_FIXED:
                        ret = "REQUEST_CODE_FIXED";
                        break;
                    case AlarmReceiver.REQUEST_CODE_POLICY:
                        ret = "REQUEST_CODE_POLICY";
                        break;
                    case AlarmReceiver.REQUEST_CODE_ALIVE:
                        ret = "REQUEST_CODE_ALIVE";
                        break;
                    default:
                        ret = "Unknown";
                        break;
                }
                return ret;
            }

            /**
             * For request code 3 in package p the key is "p_flushTriggerTime3"; defV is returned
             * when the stored JSON has no such key.
             */
            public Long getAlarmInfo(int requestCode, Long defV) {
                String time = mContext.getPackageName() + "_" + TRIGGER_TIME_PREFIX
                        + requestCode;
                return JSONUtils.getLongFromJson(StoredPreferencesUtils.getAppInfo(mContext, "AlarmInfo"), time, defV);
            }

            /**
             * Reads the whole "AlarmInfo" JSON, changes one key and writes the object back, so
             * other alarms' times are kept.
             */
            public void putAlarmInfo(int requestCode, Long val) {
                String time = mContext.getPackageName() + "_" + TRIGGER_TIME_PREFIX
                        + requestCode;
                StoredPreferencesUtils.putAppInfo (mContext, "AlarmInfo",
                        JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo (mContext, "AlarmInfo"), time, val));
            }

            /**
             * The request code and package name travel as extras so the receiver can tell which
             * alarm fired; the request code also keeps each PendingIntent distinct.
             */
            public void initAlarm(int requestCode) {
                Intent intent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
                intent.setAction(AlarmReceiver.FLUSH_TRIGGER);
                intent.putExtra("requestCode", requestCode);
                intent.putExtra("packageName", mContext.getApplicationContext().getPackageName());

                // Request codes 0-5 double as PendingIntent request codes, which keeps each
                // alarm's intent distinct.
                mSender.put(String.valueOf(requestCode), PendingIntent.getBroadcast ( mContext.getApplicationContext(), requestCode, intent, 0));
            }

            /**
             * With reSet false the stored time is cleared first, so a new time is drawn from the
             * policy window. With reSet true a stored future time is kept, and a stored past time
             * is replaced by a time in the fail-retry window.
             */
            public void setAlarm(boolean reSet, int requestCode) {
                if (!reSet) {
                    unsetAlarm(requestCode);
                }

                // A stored value of 0 means no alarm is scheduled for this code; unsetAlarm writes
                // that value.
                Long flushTriggerTime = getAlarmInfo (requestCode, 0l);
                InternalLog.logDebug(mContext, LOGTAG, "flushTriggerTime of requestCode "+ code2Str(requestCode) +" from alarm info preferences is: " + DateUtils.formatDate(DateUtils.ts2UTC(flushTriggerTime).getTime(), "yyyy-MM-dd HH:mm:ss"));

                Long since;
                Long until;
                Long fromNow;
                if (flushTriggerTime == 0) {
                    if (requestCode == AlarmReceiver.REQUEST_CODE_FIXED) {
                        since = mPolicyParser.flushFixedSince;
                        until = mPolicyParser.flushFixedUntil;
                        // For example, since = 600000 and until = 900000 give fromNow between
                        // 600000 and 899999 ms, so the trigger time lands 10 to 15 minutes from
                        // now.
                        fromNow = since + genRandom(until - since);
                        flushTriggerTime = DateUtils.curDate() + fromNow;
                    } else
                    if (requestCode == AlarmReceiver.REQUEST_CODE_POLICY) {
                        since = mPolicyParser.loadIntervalSince;
                        until = mPolicyParser.loadIntervalUntil;
                        fromNow = since + genRandom(until - since);
                        flushTriggerTime = DateUtils.curDate() + fromNow; // millisecond
                    } else
                    if (requestCode == AlarmReceiver.REQUEST_CODE_ALIVE) {
                        // The alive alarm has no random spread: it fires exactly
                        // aliveReportInterval ms after now.
                        fromNow = mPolicyParser.aliveReportInterval;
                        flushTriggerTime = DateUtils.curDate() + fromNow; // millisecond
                    } else {
                        // Every other code, in practice the variable-data codes, draws its first
                        // time from the fail-retry window.
                        since = mPolicyParser.failRetrySince;
                        until = mPolicyParser.failRetryUntil;
                        fromNow = since +  genRandom(until - since);
                        flushTriggerTime = DateUtils.curDate() + fromNow;
                    }
                } else {
                    // A stored time already in the past means the alarm fired or was missed, so
                    // the next attempt is drawn from the fail-retry window rather than the regular
                    // one.
                    if (flushTriggerTime<DateUtils.curDate()) {
                            since = mPolicyParser.failRetrySince;
                            until = mPolicyParser.failRetryUntil;
                            fromNow = since + genRandom(until - since);
                            flushTriggerTime = DateUtils.curDate() + fromNow;
                    }
                }

                // Stored before arming, so a later setAlarm(true, ...) call or a new process sees
                // the same trigger time.
                putAlarmInfo(requestCode, flushTriggerTime);

                InternalLog.logDebug(mContext, LOGTAG, "Start next alarm for requestCode: "+ code2Str(requestCode) +" in: " + DateUtils.formatDate(DateUtils.ts2UTC(flushTriggerTime).getTime(), "yyyy-MM-dd HH:mm:ss"));

                // RTC_WAKEUP wakes a sleeping device at the trigger time; plain RTC waits until
                // the device is awake for another reason.
                if (mPolicyParser.alarmWakeup) {
                    mAlarm.set(
                            AlarmManager.RTC_WAKEUP,
                            flushTriggerTime,
                            mSender.get(String.valueOf(requestCode))
                    );
                } else {
                    mAlarm.set(
                            AlarmManager.RTC,
                            flushTriggerTime,
                            mSender.get(String.valueOf(requestCode)));
                }
            }

            /**
             * Cancels the pending broadcast and clears the stored time, so the next setAlarm call
             * draws a new time.
             */
            public void unsetAlarm(int requestCode) {
                mAlarm.cancel(mSender.get(String.valueOf(requestCode)));
                putAlarmInfo(requestCode, 0l);
            }

            /**
             * Indexed by request code. mRetryAfter holds an elapsedRealtime deadline in ms before
             * which a flush of that code is skipped; the others count offline waits, wifi waits
             * and failed sends.
             */
            private long[] mRetryAfter   = {0,0,0,0,0};
            private int[] mWaitOnline   = {0,0,0,0,0};
            private int[] mWaitWifi     = {0,0,0,0,0};
            private int[] mFailedRetry  = {0,0,0,0,0};

            @Override
            public void handleMessage(Message msg) {
                // Checked exceptions are handled per branch; anything unchecked falls to the catch
                // below, which stops the worker.
                try {
                    // reSet true keeps trigger times stored by an earlier process, so a restart
                    // does not push back pending flushes.
                    if (msg.what == START_SCHED) {
                        setAlarm(true, AlarmReceiver.REQUEST_CODE_FIXED);
                        setAlarm(true, AlarmReceiver.REQUEST_CODE_POLICY);
                        setAlarm(true, AlarmReceiver.REQUEST_CODE_ALIVE);
                    } else if (msg.what == FLUSH_FIXED) {
                        InternalLog.logDebug(mContext, LOGTAG, "Flushing fixed data due to scheduled or forced flush");

                        // While a server-requested back-off is running the flush is skipped
                        // entirely, and no alarm is rearmed.
                        if (SystemClock.elapsedRealtime() >= mRetryAfter[AlarmReceiver.REQUEST_CODE_FIXED]) {
                            try {
                                sendAllData(AlarmReceiver.REQUEST_CODE_FIXED);
                            } catch (RemoteService.ServiceUnavailableException e) {
                                // getRetryAfter is multiplied by 1000, so a value of 30 sets the
                                // deadline to 30000 ms from now on the elapsedRealtime clock.
                                mRetryAfter[AlarmReceiver.REQUEST_CODE_FIXED] = SystemClock.elapsedRealtime() + e.getRetryAfter() * 1000; // in milliseconds
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " + mRetryAfter[AlarmReceiver.REQUEST_CODE_FIXED]);
                            } catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "send fixed data exception", ioe);
                            }
                        }

                    } else if (msg.what == FLUSH_VARIABLE) {
                        InternalLog.logDebug(mContext, LOGTAG, "Flushing variable data due to scheduled or forced flush");

                        // arg1 is the priority passed to postVariableData and selects both the
                        // counter slot and the file to send.
                        if (SystemClock.elapsedRealtime() >= mRetryAfter[msg.arg1]) {
                            try {
                                sendAllData(msg.arg1);
                            } catch (RemoteService.ServiceUnavailableException e) {
                                mRetryAfter[msg.arg1] = SystemClock.elapsedRealtime() + e.getRetryAfter() * 1000; // in milliseconds
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " + mRetryAfter[msg.arg1]);
                            } catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "send viriable data exception", ioe);
                            }
                        }
                    } else if (msg.what == LOAD_POLICY) {
                        InternalLog.logDebug(mContext, LOGTAG, "Loading latest policy file from remote");

                        // Loading the policy follows the same back-off rule as the flushes, using
                        // the POLICY slot.
                        if (SystemClock.elapsedRealtime() >= mRetryAfter[AlarmReceiver.REQUEST_CODE_POLICY]) {
                            try {
                                sendAllData(AlarmReceiver.REQUEST_CODE_POLICY);
                            } catch (RemoteService.ServiceUnavailableException e) {
                                mRetryAfter[AlarmReceiver.REQUEST_CODE_POLICY] = SystemClock.elapsedRealtime() + e.getRetryAfter() * 1000; // in milliseconds
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " + mRetryAfter[AlarmReceiver.REQUEST_CODE_POLICY]);
                            } catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "load policy data exception", ioe);
                            }
                        }
                    } else if (msg.what == ALIVE_TICK) {
                        InternalLog.logDebug(mContext, LOGTAG, "Reset the alive ticking timer.");

                        // Reset the alive ticking timer.
                        setAlarm(false, AlarmReceiver.REQUEST_CODE_ALIVE);
                    } else if (msg.what == KILL_WORKER) {
                        // Runs on the worker thread; taking mHandlerLock makes clearing mHandler
                        // atomic with respect to runMessage and isDead on other threads.
                        InternalLog.logDebug(mContext, LOGTAG, "Worker received a hard kill. Dumping all events and force-killing. Thread id " + Thread.currentThread().getId());

                        synchronized(mHandlerLock) {
                            // Cancels the fixed, policy and three variable alarms and clears their
                            // stored trigger times before the handler is dropped.
                            unsetAlarm(AlarmReceiver.REQUEST_CODE_FIXED);
                            unsetAlarm(AlarmReceiver.REQUEST_CODE_POLICY);
                            unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P0);
                            unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
                            unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P2);
                            mHandler = null;

                            // Looper.myLooper is this worker's looper; quit stops the loop and
                            // discards messages still queued.
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                        }
                    } else {
                        InternalLog.logError(mContext, LOGTAG, "Unexpected message received by worker: " + msg);
                    }
                } catch (RuntimeException e) {
                    // Any RuntimeException, for instance a bad index or a bad random bound, leads
                    // to the same shutdown as a hard kill.
                    InternalLog.logError(mContext, LOGTAG, "Worker threw an unhandled exception", e);
                    synchronized(mHandlerLock) {
                        unsetAlarm(AlarmReceiver.REQUEST_CODE_FIXED);
                        unsetAlarm(AlarmReceiver.REQUEST_CODE_POLICY);
                        unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P0);
                        unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
                        unsetAlarm(AlarmReceiver.REQUEST_CODE_VARIABLE_P2);
                        mHandler = null;
                        // Quitting is wrapped in its own try so a failure there is only logged and
                        // does not escape handleMessage.
                        try {
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                            InternalLog.logError(mContext, LOGTAG, "DotAnalytics will not process any more analytics messages", e);
                        } catch (Exception tooLate) {
                            InternalLog.logError(mContext, LOGTAG, "Could not halt looper", tooLate);
                        }
                    }// synchronized
                }// catch
            }// handleMessage

            /**
             * Checks the tracking switch, then connectivity, then wifi rules, and only then sends;
             * each waiting path rearms the alarm and returns, and send failures are retried up to
             * failRetryTimesLimit.
             */
            private void sendAllData(int requestCode) throws RemoteService.ServiceUnavailableException, IOException {
                // With tracking off nothing is sent and no alarm is rearmed for this code.
                if (!mPolicyParser.enableTracking) {
                    InternalLog.logDebug(mContext, LOGTAG, "Tracking global swich is off, do not transmitting");
                    return;
                }

                RemoteService poster = getPoster();
                // Offline: while the wait count is below waitOnlineTimesLimit the alarm is rearmed
                // with reSet true; since the alarm has just fired, its stored time is past, so the
                // next try lands in the fail-retry window.
                if (!poster.isOnline()) {
                    InternalLog.logDebug(mContext, LOGTAG, "Not flushing data to remote because the device is not connected to the internet.");

                    if (mWaitOnline[requestCode] < mPolicyParser.waitOnlineTimesLimit) {
                        mWaitOnline[requestCode]++;
                        setAlarm(true, requestCode);
                    } else {
                        // Out of waits: the counter starts over, and only codes numerically above
                        // VARIABLE_P2 get a fresh schedule; the variable codes are left without an
                        // alarm.
                        mWaitOnline[requestCode] = 0;
                        if (requestCode > AlarmReceiver.REQUEST_CODE_VARIABLE_P2) {
                            // Only the repeating alarms are rescheduled here.
                            setAlarm(false, requestCode);
                        }
                    }
                } else {
                    // Being online ends the current run of offline waits for this code.
                    mWaitOnline[requestCode] = 0;

                    if (requestCode == AlarmReceiver.REQUEST_CODE_VARIABLE_P0) {
                        // Highest priority data does not wait for wifi.
                    } else {
                        // Wait for wifi up to the configured number of times.
                        if (!poster.isWifiOnline() && mWaitWifi[requestCode] < mPolicyParser.waitWifiTimesLimit) {
                            // On mobile data with waits left, the alarm is rearmed and this round
                            // ends without sending.
                            mWaitWifi[requestCode]++;
                            setAlarm(true, requestCode);
                            return;
                        } else {
                            // This compares the wifi counter against waitOnlineTimesLimit, not
                            // waitWifiTimesLimit. With transmitPolicy 0 and the limit reached,
                            // sending is skipped and the wifi wait starts over.
                            if (mWaitWifi[requestCode] >= mPolicyParser.waitOnlineTimesLimit &&
                                    mPolicyParser.transmitPolicy == 0) {
                                // The wifi counter starts over, so the next round waits for wifi
                                // again.
                                mWaitWifi[requestCode] = 0;
                                // Only the repeating alarms are rescheduled here.
                                if (requestCode > AlarmReceiver.REQUEST_CODE_VARIABLE_P2)
                                    setAlarm(false, requestCode);
                                return;
                            }
                        }
                    }

                    // Reached on wifi, on P0, or when the wifi rule allows sending, so the wait
                    // count starts again at zero.
                    mWaitWifi[requestCode] = 0;

                    InternalLog.logDebug(mContext, LOGTAG, "Sending records to remote: " + requestCode);

                    switch (requestCode) {
                        case AlarmReceiver.REQUEST_CODE_VARIABLE_P0:
                        case AlarmReceiver.REQUEST_CODE_VARIABLE_P1:
                        case AlarmReceiver.REQUEST_CODE_VARIABLE_P2:
                            {
                            File gzfile = null;
                            // Takes the first file in filesDir/analytics-logs whose name contains
                            // "p" + code + ".gz", for example "p1.gz" for code 1; if several
                            // match, only that first one is sent this round.
                            List<File> files = FileUtils.getFiles(mContext.getFilesDir() + "/analytics-logs");
                            for (File f: files) {
                                if (f.getName().contains("p" + requestCode + ".gz")) {
                                    InternalLog.logDebug(mContext, LOGTAG, "Ready to transmit the gzip file: " + f.getName());
                                    gzfile = f;
                                    break;
                                }
                            }
                            // Files of 20 bytes or less are not sent and stay on disk; nothing is
                            // rescheduled in that case.
                            if (gzfile!=null && gzfile.length() > 20) {
                                InternalLog.logDebug(mContext, LOGTAG, "variable data endpoint: " + mPolicyParser.variableDataEndpoint);
                                if (sendData(gzfile, new String[] {mPolicyParser.variableDataEndpoint})) {
                                    mFailedRetry[requestCode] = 0;
                                    // The file is deleted only after a 200 response; a failed
                                    // delete is logged and the file stays.
                                    if (!gzfile.delete()) {
                                        InternalLog.logError(mContext, LOGTAG, "Delete file error: " + gzfile.getAbsolutePath());
                                    }
                                } else {
                                    // Up to failRetryTimesLimit retries each rearm the alarm;
                                    // after that the counter resets and no alarm is set for this
                                    // code.
                                    if (mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit) {
                                        InternalLog.logDebug(mContext, LOGTAG, "send variable data error, retry later.");
                                        setAlarm(true, requestCode);
                                        mFailedRetry[requestCode]++;
                                    } else {
                                        // Retries exhausted; give up for now.
                                        mFailedRetry[requestCode] = 0;
                                    }
                                }
                            } else {
                                InternalLog.logDebug(mContext, LOGTAG, "no have good variable data to transmit, requestCode: " + requestCode);
                            }
                            break;
                        }
                        // Fixed data is the stored user info. On success the fixed alarm is
                        // cancelled; when retries run out it is rescheduled from the regular fixed
                        // window.
                        case AlarmReceiver.REQUEST_CODE_FIXED:
                            {
                            InternalLog.logDebug(mContext, LOGTAG, "fixed data endpoint: " + mPolicyParser.fixedDataEndpoint);
                            if (sendData(new String[] {mPolicyParser.fixedDataEndpoint})) {
                                mFailedRetry[requestCode] = 0;
                                unsetAlarm(requestCode);
                            } else {
                                if (mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit) {
                                    InternalLog.logDebug(mContext, LOGTAG, "send fixed data error, retry later.");
                                    setAlarm(true, requestCode);
                                    mFailedRetry[requestCode]++;
                                } else {
                                    mFailedRetry[requestCode] = 0;
                                    setAlarm(false, requestCode);
                                }
                            }
                            break;
                        }
                        case AlarmReceiver.REQUEST_CODE_POLICY:
                            // Downloads the policy file into filesDir under POLICY_NAME; on
                            // success, or once retries run out, the next load is drawn from the
                            // regular load interval.
                            if (sendData(mContext.getFilesDir().toString(), PolicyParser.POLICY_NAME, new String[] {mPolicyParser.policyEndpoint})) {
                                mFailedRetry[requestCode] = 0;
                                setAlarm(false, requestCode);
                            } else {
                                if (mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit) {
                                    InternalLog.logDebug(mContext, LOGTAG, "load policy file error, retry later.");
                                    setAlarm(true, requestCode);
                                    mFailedRetry[requestCode]++;
                                } else {
                                    mFailedRetry[requestCode] = 0;
                                    setAlarm(false, requestCode);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }


            /**
             * Tries each endpoint in order and stops at the first 200 response; an IOException is
             * logged and the next endpoint is tried, while ServiceUnavailableException is passed
             * to handleMessage. An empty array returns false.
             */
            private boolean sendData(String path, String markFile, String endpointUrls[]) throws RemoteService.ServiceUnavailableException {
                RemoteService poster = getPoster();
                boolean deleteEvents = false;

                for (String endpointUrl : endpointUrls) {
                    try {
                        int responseCode = poster.performRequest(endpointUrl,
                                path, markFile,
                                mSSLSocketFactory);

                        deleteEvents = (responseCode == 200);

                        if (deleteEvents) {
                            // With effectImmediately set, a successful download reloads the policy
                            // through PolicyParser.getInstance and broadcasts its intents right
                            // away.
                            if (mPolicyParser.effectImmediately) {
                                PolicyParser policyParser = PolicyParser.getInstance(mContext);
                                if (policyParser != null) {
                                    policyParser.loadPolicys();
                                    policyParser.broadcastCustomedIntents();
                                }
                            }
                            break;
                        }
                    } catch (IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + endpointUrl + ".", e);
                        deleteEvents = false;
                    }
                }

                return deleteEvents;
            }

            /**
             * Picks what to send from two stored flags: newly changed user info goes first,
             * otherwise changed user info, otherwise nothing is sent and true is returned, which
             * sendAllData treats as success.
             */
            private boolean sendData(String endpointUrls[]) throws RemoteService.ServiceUnavailableException {
                RemoteService poster = getPoster();
                boolean deleteEvents = false;
                // Both flags are read from the stored "flag" JSON and default to false when
                // missing.
                boolean userInfoChanged = JSONUtils.getBoolFromJson (StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoChanged", false);
                boolean userInfoNewlyChanged = JSONUtils.getBoolFromJson (StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoNewlyChanged", false);

                String userInfo = null;
                if (userInfoNewlyChanged) {
                    userInfo = JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "userInfoNewly"));
                    InternalLog.logDebug(mContext, LOGTAG, "UserInfoNewly have not been transmit, do it first.");
                } else {
                    if (!userInfoChanged) {
                        InternalLog.logDebug(mContext, LOGTAG, "UserInfo is not changed, no need transmit it.");
                        return true;
                    } else {
                        InternalLog.logDebug(mContext, LOGTAG, "UserInfo have not been transmit, do it.");
                        userInfo = JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "userInfo"));
                    }
                }

                for (String endpointUrl : endpointUrls) {
                    try {
                        int responseCode = poster.performRequest(endpointUrl,
                                userInfo,
                                mSSLSocketFactory);

                        deleteEvents = (responseCode == 200);

                        // Only the flag for what was sent is cleared, so if both were set,
                        // "userInfo" is sent on a later run.
                        if (deleteEvents) {
                            if (userInfoNewlyChanged)
                                StoredPreferencesUtils.putAppInfo(mContext, "flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoNewlyChanged", false));
                            else
                                StoredPreferencesUtils.putAppInfo(mContext, "flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoChanged", false));
                            break;
                        }
                    } catch (IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + endpointUrl + ".", e);
                        deleteEvents = false;
                    }
                }

                return deleteEvents;
            }

            /**
             * Posts the file to each endpoint in turn until one answers 200. The caller deletes
             * the file only when this returns true.
             */
            private boolean sendData(File file, String endpointUrls[]) throws RemoteService.ServiceUnavailableException {
                RemoteService poster = getPoster();
                boolean deleteEvents = false;

                for (String endpointUrl : endpointUrls) {
                    try {
                        int responseCode = poster.performRequest(endpointUrl,
                                file,
                                mSSLSocketFactory);

                        if (responseCode == 200) {
                            deleteEvents = true;
                            break;
                        } else {
                            deleteEvents = false;
                        }
                    } catch (IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + endpointUrl + ".", e);
                        deleteEvents = false;
                    }
                }

                return deleteEvents;
            }
        }// EventMessageHandler extends Handler
    }// Worker
}
