/*
 * Tracks app usage sessions for one application context, running every session change on a
 * dedicated handler thread so changes happen one at a time and in the order they were posted. The
 * public startSession and endSession only post messages. The private handlers move a session
 * between _curSession (active) and _prevSession (ended but still resumable), save it as JSON in a
 * private file, and after its expiry period hand it to the completion callback. Construction
 * queues a load of that file first, so a session left by a killed process is reported and then
 * either completed or kept for resumption.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvenor.analytics.utils.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Message codes that SessionHandler.handleMessage dispatches to the private session methods.
     */
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_START_SESSION = 1;
    private static final int MESSAGE_END_SESSION = 2;
    private static final int MESSAGE_EXPIRED_SESSION = 3;
    private SessionHandler _sessionHandler;
    /**
     * Active session; null between an end and the next start.
     */
    private Session _curSession = null;
    /**
     * Ended session still inside its expiry window, which a start can resume; set back to null
     * once it is completed or resumed.
     */
    private Session _prevSession = null;
    private Context _appContext = null;
    private PolicyParser _policyParser = null;

    /**
     * Receives an ended session once its expiry period has passed without a resume, or when the
     * load finds it already expired.
     */
    public interface SessionCompleteCallback {
        public void onSessionComplete(Session session);
    }

    private final SessionCompleteCallback _sessionCompleteCallback;
    private static final String LOGTAG = "DotAnalytics.SessionMgr";

    /**
     * Returns one manager per application context and creates it on first use; a later call for
     * the same application returns the existing manager, and its cb is not used. Keying on
     * getApplicationContext makes an Activity and its application map to the same instance.
     */
    public static synchronized SessionManager getInstance(Context context, SessionCompleteCallback cb) {
        if (context == null) {
            Log.e(LOGTAG, "SessionManager.getInstance got a null context object!");
            return null;
        }

        synchronized (sInstances) {
            Context appContext = context.getApplicationContext();
            SessionManager instance;

            if (! sInstances.containsKey(appContext)) {
                instance = new SessionManager(appContext, cb);
                sInstances.put(appContext, instance);
            } else {
                instance = sInstances.get(appContext);
            }

            return instance;
        }
    }

    /**
     * Cache of managers keyed by application context, guarded by the class lock and by
     * synchronizing on the map itself.
     */
    private static final Map<Context, SessionManager> sInstances;

    static {
        sInstances = new HashMap<Context, SessionManager>();
    }

    /**
     * Reached only through getInstance. MESSAGE_INIT is queued before the constructor returns, so
     * the saved session is loaded before any start or end message a caller can post.
     */
    private SessionManager(Context context, SessionCompleteCallback cb) {
        _appContext = context;
        _sessionCompleteCallback = cb;
        _policyParser = PolicyParser.getInstance(_appContext);
        HandlerThread sessionThread = new HandlerThread(getClass().getCanonicalName(), 1);
        sessionThread.start();
        _sessionHandler = new SessionHandler(this, sessionThread.getLooper());
        _sessionHandler.sendEmptyMessage(MESSAGE_INIT);
    }

    /**
     * Only posts; the work runs later on the session thread, so the session is not yet active when
     * this returns.
     */
    public void startSession() {
        _sessionHandler.sendEmptyMessage(MESSAGE_START_SESSION);
    }

    public void endSession() {
        _sessionHandler.sendEmptyMessage(MESSAGE_END_SESSION);
    }

    /**
     * Does nothing if a session is already active, so repeated starts are harmless. With a period
     * of 30000 and an end at 100000, a start at 120000 finds the session not expired (120000 >
     * 130000 is false) and resumes it, keeping its sid and start time. Otherwise it creates a new
     * session and saves it at once, so a kill before endSession still leaves it on disk.
     */
    private void _startSession() {
        synchronized (_sessionsLock) {
            if (_curSession == null) {
                // If we have previous session and it is not expired, we should just resume that one.
                if (_prevSession != null && !_prevSession.isExpired()) {
                    // Remove the expiredSession message from the queue.
                    _sessionHandler.removeMessages(MESSAGE_EXPIRED_SESSION);

                    InternalLog.logDebug(_appContext, LOGTAG, "resuming session " + _prevSession.getSid());
                    _curSession = _prevSession;
                    _curSession.resume();
                    _prevSession = null;
                } else {
                    _curSession = new Session();
                    InternalLog.logDebug(_appContext, LOGTAG, "creating new session " + _curSession.getSid());
                    _writeSessionsToFile(_curSession);
                }
            }
        }
    }

    /**
     * Stamps the end time, moves the session to _prevSession and saves it with that end time. It
     * then schedules MESSAGE_EXPIRED_SESSION after the session's expiry period; a start before
     * then resumes the session. Does nothing when no session is active.
     */
    private void _endSession() {
        synchronized (_sessionsLock) {
            if (_curSession != null) {
                _curSession.end(null);
                _prevSession = _curSession;
                _curSession = null;
                _writeSessionsToFile(_prevSession);

                // Put the expiredSession message to the queue in {sessionExpiredPeriod} ms after.
                _sessionHandler.sendEmptyMessageDelayed(MESSAGE_EXPIRED_SESSION, _prevSession.getSessionExpiredPeriod());
                // getLeftTime runs just after end(), so it reports close to the full expiry
                // period.
                InternalLog.logDebug(_appContext, LOGTAG, "The session " + _prevSession.getSid() + " will be expired in " + _prevSession.getLeftTime() + "ms.");
            }
        }
    }

    /**
     * Runs from the delayed message. It empties the file so the next load finds no pending
     * session, then hands the ended session to the callback. Does nothing when _prevSession is
     * null.
     */
    private void _expiredSession() {
        synchronized (_sessionsLock) {
            // If we have previous session and it is expired, we should do the expire logic.
            if (_prevSession != null) {
                // clear the session file because old session is complete
                InternalLog.logDebug(_appContext, LOGTAG, "The session is expired whose id is " + _prevSession.getSid());
                _writeSessionsToFile(null);

                _sessionCompleteCallback.onSessionComplete(_prevSession);
                _prevSession = null;
            }
        }
    }

    /**
     * Restores a session written by a previous process; a non-empty file means that process was
     * killed before the session completed. A session that was still active is treated as ended at
     * its start time and reported as a be-killed event. It is then either completed now, if its
     * expiry window has passed, or kept as _prevSession so the next start can resume it. Read, I/O
     * and JSON errors are only logged.
     */
    private void _loadSessionsFromFile() {
        FileInputStream sessionInputStream;

        InternalLog.logDebug(_appContext, LOGTAG, "_loadSessionsFromFile");

        try {
            // This is the same directory that openFileInput and openFileOutput use, so the
            // existence check skips the read on a first run.
            File sessionFile = new File(_appContext.getFilesDir() + "/" + SESSIONS_FILE_NAME);
            InternalLog.logDebug(_appContext, LOGTAG, "session file: " + sessionFile.getAbsolutePath());
            if (sessionFile.exists()) {
                sessionInputStream = _appContext.openFileInput(SESSIONS_FILE_NAME);
                InputStreamReader inputreader = new InputStreamReader(sessionInputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                StringBuilder text = new StringBuilder();

                // readLine drops line breaks; the writer stores the JSON without any, so joining
                // the lines loses nothing.
                while (( line = buffreader.readLine()) != null) {
                    text.append(line);
                }
                buffreader.close();

                // An empty file means the last session was already completed.
                if (text.toString().length() > 0) {
                    JSONObject sessionsObj = new JSONObject(text.toString());
                    InternalLog.logDebug(_appContext, LOGTAG, "sessionsObj: " + sessionsObj);
                    synchronized (_sessionsLock) {
                        Session session = new Session(sessionsObj);
                        if (session.getEndTime() == null) {
                            // The real end time was never recorded, so the start time stands in
                            // and the expiry window counts from it.
                            session.end(session.getStartTime());
                        }
                        _prevSession = session;
                        _curSession = null;
                        InternalLog.logDebug(_appContext, LOGTAG, "The session be killed before whose id is " + _prevSession.getSid());

                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("sessionId", session.getSid());
                            properties.put("startTime", session.getStartTime());
                            properties.put("endTime", session.getEndTime());
                            EventTracker.createTracker(_appContext).trackEvent(InnerEvent.INNER_EVENT_BE_KILLED, properties, 2);
                        } catch (JSONException e) {
                            InternalLog.logError(_appContext, LOGTAG, "Exception tracking killed event", e);
                        }

                        // If we got the expired session, we should do the expire logic.
                        if (_prevSession != null && _prevSession.isExpired()) {
                            InternalLog.logDebug(_appContext, LOGTAG, "The session be killed is expired whose id is " + _prevSession.getSid());
                            _writeSessionsToFile(null);

                            _sessionCompleteCallback.onSessionComplete(_prevSession);
                            _prevSession = null;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not find sessions file", e);
        } catch (IOException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not read from sessions file", e);
        } catch (JSONException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not serialize json string from file", e);
        }
    }

    /**
     * Replaces the file content (MODE_PRIVATE overwrites) with one session's JSON, or with nothing
     * when session is null, which the loader reads as no pending session. Failures are only
     * logged, so callers carry on with the in-memory state.
     */
    private void _writeSessionsToFile(Session session) {
        FileOutputStream fos;
        try {
            fos = _appContext.openFileOutput(SESSIONS_FILE_NAME, Context.MODE_PRIVATE);
            if (session == null) {
                fos.write("".getBytes());
            } else {
                fos.write(session.toJSON().toString().getBytes());
            }
            fos.close();
        } catch (FileNotFoundException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not find sessions file", e);
        } catch (IOException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not write to sessions file", e);
        } catch (JSONException e) {
            InternalLog.logError(_appContext, LOGTAG, "Could not turn session to JSON", e);
        }
    }

    private static final String SESSIONS_FILE_NAME = "userSessions";

    // synchronized block object for session data flow
    private static final Object[] _sessionsLock = new Object[0];

    /**
     * Inner class: the no-argument constructor reads the enclosing manager's policy parser.
     * endTime is null while the session is active, set by end() and cleared by resume().
     */
    public class Session {
        private String sid = null;
        private Long startTime = null;
        private Long endTime = null;
        private Long sessionExpiredPeriod = 30000l; // 30000ms

        public Session() {
            String uuid = UUID.randomUUID().toString();
            // Removes the four hyphens from the 36-character UUID, keeping the ranges 0–8, 9–13,
            // 14–18, 19–23 and 24–36, which gives 32 hex digits.
            sid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
            startTime = DateUtils.curUTC();
            sessionExpiredPeriod = _policyParser.sessionExpiredLimit;
        }

        /**
         * Reverse of toJSON. Missing sid, startTime or sessionExpiredPeriod throws JSONException,
         * while endTime is optional because toJSON leaves it out when it is null.
         */
        public Session(JSONObject obj) throws JSONException {
            sid = obj.getString("sid");
            startTime = obj.getLong("startTime");
            if (obj.has("endTime")) {
                endTime = obj.getLong("endTime");
            }
            sessionExpiredPeriod = obj.getLong("sessionExpiredPeriod");
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("sid", sid);
            obj.put("startTime", startTime);
            // With a null endTime, Android's JSONObject.put removes the key instead of storing
            // null, which is why the loader checks has("endTime").
            obj.put("endTime", endTime);
            obj.put("sessionExpiredPeriod", sessionExpiredPeriod);
            return obj;
        }

        /**
         * Clearing endTime marks the session active again, so isExpired returns false until the
         * next end.
         */
        public void resume() {
            endTime = null;
        }

        public void end(Long eTime) {
            if (eTime != null) {
                endTime = eTime;
            } else {
                endTime = DateUtils.curUTC();
            }
        }

        /**
         * With an endTime of 100000 and a period of 30000, the session counts as expired only once
         * the clock passes 130000; at exactly 130000 it does not.
         */
        public boolean isExpired() {
            //If endTime field is null, the session is resumed and never expired.
            if (endTime == null) {
                return false;
            } else {
                // Current timestamp is larger than endTime adds expired limit.
                return DateUtils.curUTC() > (endTime + sessionExpiredPeriod);
            }
        }

        /**
         * Milliseconds left before expiry, clamped at 0: an endTime of 100000, a period of 30000
         * and a current time of 110000 give 20000. endTime is unboxed here, so call this only
         * after end().
         */
        public Long getLeftTime() {
            // If the period between current timestamp and end timestamp is larger than expired limit,
            // then the session is already expired and the leveTime is 0
            if ((endTime + sessionExpiredPeriod - DateUtils.curUTC()) > 0) {
                return (endTime + sessionExpiredPeriod - DateUtils.curUTC());
            } else {
                return 0l;
            }
        }

        /**
         * Duration in milliseconds; for a session still running, it measures up to the current
         * time.
         */
        public Long getSessionLife() {
            if (endTime != null) {    //session complete or been killed before
                return (endTime - startTime);
            } else {
                return (DateUtils.curUTC() - startTime);
            }
        }

        public String getSid() {
            return sid;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public Long getSessionExpiredPeriod() {
            return sessionExpiredPeriod;
        }
    }

    /**
     * Runs on the session thread's Looper, so the four operations never overlap and run in posting
     * order.
     */
    public class SessionHandler extends Handler {
        private SessionManager sessionManager;

        public SessionHandler(SessionManager manager, Looper looper) {
            super(looper);
            this.sessionManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT:
                    sessionManager._loadSessionsFromFile();
                    break;
                case MESSAGE_START_SESSION:
                    sessionManager._startSession();
                    break;
                case MESSAGE_END_SESSION:
                    sessionManager._endSession();
                    break;
                case MESSAGE_EXPIRED_SESSION:
                    sessionManager._expiredSession();
                    break;
                default:
                    break;
            }
        }
    }
}
