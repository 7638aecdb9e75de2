/*
 * Single entry point that fans analytics calls out to several back ends through an
 * IntegrationManager. getInstance keeps one instance per application context. The constructor
 * installs a crash handler, creates the manager and registers a ready callback per back end, then
 * blocks until the all-ready callback fires. Public tracking calls check their input, build a
 * payload and pass it to submit, which enqueues it on the manager. The ids copied from the Dot
 * back end stay null until that back end reports ready.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analyticsone.payloads.BasePayload;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsOne {
	private static final String LOGTAG = "AnalyticsOne.Api";
	/**
	 * Keyed by the application context, so every Activity of one app shares one instance. Access
	 * is guarded by synchronizing on the map.
	 */
	private static final Map<Context, AnalyticsOne> sInstances = new HashMap<Context, AnalyticsOne>();
	private static final long DEFAULT_TIMEOUT_MS = 3000;
	/**
	 * Counted down once by the all-analytics ready callback; the constructor waits on it.
	 */
	private final CountDownLatch latch;
	private LogLevel logLevel = LogLevel.INFO;
	private final Application application;
	private final Context mContext;
	private final IntegrationManager integrationManager;
	private String appId = null;
	private String deviceId = null;
	private JSONObject deftIdList = null;
	/**
	 * When true, the manual page and session methods only log and send nothing.
	 */
	private boolean autoTracking;
	protected static final String GOOGLE_ANALYTICS_KEY = "Google Analytics";
	protected static final String UMENG_ANALYTICS_KEY = "Umeng Analytics";
	protected static final String DOT_ANALYTICS_KEY = "Dot Analytics";
	protected static final String ALL_ANALYTICS_KEY = "All Analytics";

	AnalyticsOne(Context context) {
		latch = new CountDownLatch(1);
		mContext = context;
		autoTracking = false;
		application = (Application) context.getApplicationContext();
		if (application == null) {
			throw new IllegalArgumentException(
					"Application context must not be null.");
		}
		enableUncaughtExceptionHandler();
		IntegrationManager.Factory integrationManagerFactory = new IntegrationManager.Factory() {
			@Override
			public IntegrationManager create(AnalyticsOne analyticsOne) {
				return IntegrationManager.create(analyticsOne);
			}
		};
		// The manager must exist before dispatchRegisterCallback runs, because that method
		// registers the callbacks on it.
		integrationManager = integrationManagerFactory.create(this);
		dispatchRegisterCallback();
		try {
			// Blocks the constructing thread until the all-ready callback counts down or 3000 ms
			// pass. A timeout is not reported, so the instance is returned even if the back ends
			// are not ready and the Dot ids are still null.
			latch.await(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			if (logLevel.log()) {
				Utils.debug("Interrupted on awaiting analytics one initialization .");
			}
		}
	}

	/**
	 * Returns null for a null context instead of throwing. The first call for an app bears the
	 * constructor's wait of up to 3000 ms.
	 */
	public static synchronized AnalyticsOne getInstance(Context context) {
		if (context == null) {
			Log.e(LOGTAG, "DotAnalytics.getInstance got a null context object!");
			return null;
		} else {
			synchronized (sInstances) {
				Context appContext = context.getApplicationContext();
				AnalyticsOne instance = sInstances.get(appContext);
				if (instance == null) {
					instance = new AnalyticsOne(appContext);
					sInstances.put(appContext, instance);
				}
				return instance;
			}
		}
	}

	/**
	 * Registers one callback per key. The Google and Umeng callbacks do nothing, the Dot one
	 * copies its ids, and the all-analytics one releases the constructor's latch.
	 */
	private void dispatchRegisterCallback() {
		integrationManager.dispatchRegisterCallback(GOOGLE_ANALYTICS_KEY,
				new Callback() {
					@Override
					public void onReady(Object instance) {
					}
				});
		integrationManager.dispatchRegisterCallback(UMENG_ANALYTICS_KEY,
				new Callback() {
					@Override
					public void onReady(Object instance) {
					}
				});
		integrationManager.dispatchRegisterCallback(DOT_ANALYTICS_KEY,
				new Callback() {
					@Override
					public void onReady(Object instance) {
						// The object passed for this key is cast to DotAnalytics, so the manager
						// must supply a DotAnalytics here.
						DotAnalytics dotAnalytics = (DotAnalytics) instance;
						appId = dotAnalytics.getAppId();
						deviceId = dotAnalytics.getDeviceId();
						deftIdList = dotAnalytics.getDeftIdList();
					}
				});
		integrationManager.dispatchRegisterCallback(ALL_ANALYTICS_KEY,
				new Callback() {
					@Override
					public void onReady(Object instance) {
						latch.countDown();
						if (logLevel.log()) {
							Utils.debug("All analytics system initialized complete, sdk version: %s",
									BuildConfig.SDK_VERSION);
						}
					}
				});
	}

	public String getAppId() {
		return this.appId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public JSONObject getDeftIdList() {
		return this.deftIdList;
	}

	public void identify(String userId) {
		if (Utils.isNullOrEmpty(userId)) {
			throw new IllegalArgumentException(
					"id must not be null or empty.");
		}
		IdentifyPayload identifyPayload = new IdentifyPayload(userId);
		submit(identifyPayload);
	}

	public void capture(String eventId) {
		// The default percentMask 7 sets all three low bits. traitMask defaults to 0, so no
		// once-per-day check is made.
		capture(eventId, 7);
	}

	public void capture(String eventId, int percentMask) {
		capture(eventId, percentMask, 0);
	}

	public void capture(String eventId, int percentMask, int traitMask) {
		if (Utils.isNullOrEmpty(eventId)) {
			throw new IllegalArgumentException(
					"eventId must not be null or empty.");
		}
		// trait bit 1: report the event at most once per day
		if ((traitMask & 1) != 0) {
			// The stored value is the day of the year with its year; the check is not atomic
			// across threads.
			if (getUVDay(eventId) == DateUtils.curUTCDay())
				return;
			else
				putUVDay(eventId);
		}
		// Only the three low bits of percentMask are passed on, so 12 (binary 1100) becomes 4 and
		// 8 becomes 0.
		EventPayload eventPayload = new EventPayload(eventId, percentMask
				& 7);
		submit(eventPayload);
	}

	public void capture(String eventId, Map<String, String> properties) {
		capture(eventId, properties, 7);
	}

	public void capture(String eventId, Map<String, String> properties,
			int percentMask) {
		capture(eventId, properties, percentMask, 0);
	}

	public void capture(String eventId, Map<String, String> properties,
			int percentMask, int traitMask) {
		if (Utils.isNullOrEmpty(eventId)) {
			throw new IllegalArgumentException(
					"eventId must not be null or empty.");
		}
		// trait bit 1: report the event at most once per day
		if ((traitMask & 1) != 0) {
			if (getUVDay(eventId) == DateUtils.curUTCDay())
				return;
			else
				putUVDay(eventId);
		}
		EventPayload eventPayload = new EventPayload(eventId, properties,
				percentMask & 7);
		submit(eventPayload);
	}

	/**
	 * The crash handler uses this overload, so crash reports go out with percentMask 7 and no
	 * daily limit.
	 */
	public void capture(String eventId, JSONObject properties) {
		capture(eventId, properties, 7);
	}

	public void capture(String eventId, JSONObject properties, int percentMask) {
		capture(eventId, properties, percentMask, 0);
	}

	public void capture(String eventId, JSONObject properties,
			int percentMask, int traitMask) {
		if (Utils.isNullOrEmpty(eventId)) {
			throw new IllegalArgumentException(
					"eventId must not be null or empty.");
		}
		// trait bit 1: report the event at most once per day
		if ((traitMask & 1) != 0) {
			if (getUVDay(eventId) == DateUtils.curUTCDay())
				return;
			else
				putUVDay(eventId);
		}
		EventPayload eventPayload = new EventPayload(eventId, properties,
				percentMask & 7);
		submit(eventPayload);
	}

	/**
	 * The stored "UVDay" JSON maps each event id to the day value it was last sent. A missing id
	 * reads as 0, which never equals a real day value, so the first call always sends.
	 */
	private int getUVDay(String eventId) {
		JSONObject uvDays = StoredPreferencesUtils.getAppInfo(mContext,
				"UVDay");
		return JSONUtils.getIntFromJson(uvDays, eventId, 0);
	}

	/**
	 * Reads the whole "UVDay" object, sets this event's day through JSONUtils and stores the
	 * result back under the same key.
	 */
	private void putUVDay(String eventId) {
		JSONObject uvDays = StoredPreferencesUtils.getAppInfo(mContext,
				"UVDay");
		JSONObject newjson = JSONUtils.putValToJson(uvDays, eventId,
				DateUtils.curUTCDay());
		StoredPreferencesUtils.putAppInfo(mContext, "UVDay",
				newjson);
	}

	/**
	 * With auto tracking on, the call returns before the null check, so a null activity only
	 * throws when tracking is manual. pagename is passed on unchecked.
	 */
	public void pageResume(Activity activity, String pagename) {
		if (autoTracking) {
			if (logLevel.log()) {
				Utils.debug("Auto activity tracking is enabled, no need do this again.");
			}
		} else {
			if (activity == null) {
				throw new IllegalArgumentException(
						"activity must not be null.");
			}
			ScreenPayload screenPayload = new ScreenPayload(activity, pagename,
					ScreenPayload.ScreenState.resume);
			submit(screenPayload);
		}
	}

	public void pagePause(Activity activity, String pagename) {
		if (autoTracking) {
			if (logLevel.log()) {
				Utils.debug("Auto activity tracking is enabled, no need do this again.");
			}
		} else {
			if (activity == null) {
				throw new IllegalArgumentException(
						"activity must not be null.");
			}
			ScreenPayload screenPayload = new ScreenPayload(activity, pagename,
					ScreenPayload.ScreenState.pause);
			submit(screenPayload);
		}
	}

	/**
	 * Follows the same rule as the page methods: the call is ignored when auto tracking is on, and
	 * otherwise it needs a non-null activity.
	 */
	public void sessionResume(Activity activity) {
		if (autoTracking) {
			if (logLevel.log()) {
				Utils.debug("Auto session tracking is enabled, no need do this again.");
			}
		} else {
			if (activity == null) {
				throw new IllegalArgumentException(
						"activity must not be null.");
			}
			SessionPayload sessionPayload = new SessionPayload(activity,
					SessionPayload.SessionState.resume);

			submit(sessionPayload);
		}
	}

	public void sessionPause(Activity activity) {
		if (autoTracking) {
			if (logLevel.log()) {
				Utils.debug("Auto session tracking is enabled, no need do this again.");
			}
		} else {
			if (activity == null) {
				throw new IllegalArgumentException(
						"activity must not be null.");
			}
			SessionPayload sessionPayload = new SessionPayload(activity,
					SessionPayload.SessionState.pause);
			submit(sessionPayload);
		}
	}

	public void registerJSInterface(WebView view) {
		if (view == null) {
			throw new IllegalArgumentException("webview must not be null.");
		}
		// A new intercepter is made on every call; the one-argument overload passes a null
		// WebChromeClient.
		JsIntercepterInterface intercepter = new JsIntercepterInterface();
		intercepter.register(this, view, null);
	}

	public void registerJSInterface(WebView view, WebChromeClient client) {
		if (view == null) {
			throw new IllegalArgumentException("webview must not be null.");
		}
		JsIntercepterInterface intercepter = new JsIntercepterInterface();
		intercepter.register(this, view, client);
	}

	/**
	 * Every tracking method ends here. The payload is logged unless the level is NONE, then
	 * enqueued on the manager.
	 */
	void submit(BasePayload payload) {
		if (logLevel.log()) {
			Utils.debug("Created payload %s.", payload);
		}
		integrationManager.dispatchEnqueue(payload);
	}

	public void showToast(final String message) {
		if (BuildConfig.DEBUG || logLevel.log()) {
			Utils.debug("Js Invoker Native Debug Function");
		}
		Toast.makeText(application, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps the flag locally for the manual methods and also forwards it to the manager.
	 */
	public void enableAutoTracking(boolean autoTracking) {
		this.autoTracking = autoTracking;
		integrationManager.enableAutoTracking(autoTracking);
	}

	public Application getApplication() {
		return application;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Each constructed instance wraps whatever handler was the default at that moment. The new
	 * handler records the stack trace as an event, then passes the crash on to that earlier
	 * handler, if there is one.
	 */
	private synchronized void enableUncaughtExceptionHandler() {
		final Thread.UncaughtExceptionHandler oldHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				if (null != e) {
					e.printStackTrace(pw);
				}
				JSONObject stackTrace = new JSONObject();
				try {
					stackTrace.put("StackTrace", sw.toString());
				} catch (JSONException e1) {
				}
				capture("AnalyticsOneException", stackTrace);
				// chain exception handler
				if (oldHandler != null)
					oldHandler.uncaughtException(t, e);
			}
		};

		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * log() is true for INFO and VERBOSE alike; only NONE silences debug output.
	 */
	public static enum LogLevel {
		NONE, INFO, VERBOSE;

		public boolean log() {
			return this != NONE;
		}
	}

	protected interface Callback {
		void onReady(Object instance);
	}
}
