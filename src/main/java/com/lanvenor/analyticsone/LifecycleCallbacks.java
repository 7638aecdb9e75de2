/*
 * Forwards Activity lifecycle events to an IntegrationManager, using one shared listener per
 * application context. Because getInstance hands out that shared listener, registering and
 * unregistering in enableAutoTracking act on the same object.
 */
package com.lanvenor.analyticsone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Registering for {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH}
 * {@link android.app.Application.ActivityLifecycleCallbacks} events.
 */

@TargetApi(14)
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
  /**
   * Keyed by the application context rather than the context passed in, so any context from the
   * same app maps to one listener.
   */
  private static final Map<Context, LifecycleCallbacks> sInstances = new HashMap<>();

  final IntegrationManager integrationManager;

  // 每个Application Context对应一个实例
  public static synchronized LifecycleCallbacks getInstance(Context context,
      IntegrationManager integrationManager) {
    // A null context yields null. The first call for an application context fixes which
    // IntegrationManager the listener uses; a manager passed in a later call is ignored.
    if (context == null) {
      return null;
    }
    synchronized (sInstances) {
      Context appContext = context.getApplicationContext();
      LifecycleCallbacks listener = sInstances.get(appContext);
      if (listener == null) {
        listener = new LifecycleCallbacks(integrationManager);
        sInstances.put(appContext, listener);
      }
      return listener;
    }
  }

  LifecycleCallbacks(IntegrationManager integrationManager) {
    this.integrationManager = integrationManager;
  }

  /**
   * Every lifecycle event but the state save is only posted to the integration thread, so these
   * callbacks return quickly on the main thread and keep event order.
   */
  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    integrationManager.dispatchEnqueue(
            IntegrationOperation.onActivityCreated(activity, savedInstanceState));
  }

  @Override public void onActivityStarted(Activity activity) {
    integrationManager.dispatchEnqueue(IntegrationOperation.onActivityStarted(activity));
  }

  @Override public void onActivityResumed(Activity activity) {
    integrationManager.dispatchEnqueue(IntegrationOperation.onActivityResumed(activity));
  }

  @Override public void onActivityPaused(Activity activity) {
    integrationManager.dispatchEnqueue(IntegrationOperation.onActivityPaused(activity));
  }

  @Override public void onActivityStopped(Activity activity) {
    integrationManager.dispatchEnqueue(IntegrationOperation.onActivityStopped(activity));
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    // Run before returning, so what the integrations put in outState is saved with it.
    if (integrationManager.initialized) {
      // Called on the callback's own thread rather than posted. Before initialization the event is
      // skipped, not queued, because a queued one would run only after outState had already been
      // saved.
      integrationManager.run(IntegrationOperation.onActivitySaveInstanceState(activity, outState));
    }
  }

  @Override public void onActivityDestroyed(Activity activity) {
    integrationManager.dispatchEnqueue(IntegrationOperation.onActivityDestroyed(activity));
  }
}
