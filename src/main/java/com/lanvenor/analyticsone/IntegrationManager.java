/*
 * Routes analytics payloads, lifecycle events and ready-callbacks from any thread onto one
 * background HandlerThread, where they reach every loaded integration. The constructor creates the
 * integrations switched on in BuildConfig by reflection, then posts an initialize message ahead of
 * everything else. Until that message has run, operations pile up in operationQueue and callbacks
 * in the callbacks map. Initialization calls initialize on each integration, drops those that
 * throw, fires the stored callbacks, replays the queue in arrival order and sets initialized,
 * after which operations run at once. The dispatch methods only post messages, and the matching
 * perform methods do the work on the integration thread.
 */
package com.lanvenor.analyticsone;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import com.lanvenor.analyticsone.payloads.BasePayload;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * The entry point into all communication with third party integrations.
 * This class's responsibility is guarding third party integrations from
 * undefined or unpredictable states.
 */
class IntegrationManager {

  // 定义Integration线程名称
  private static final String INTEGRATION_MANAGER_THREAD_NAME =
      "AnalyticsOne-IntegrationManager";


  final Application application;

  final AnalyticsOne analyticsOne;

  /**
   * Changed only on the integration thread after construction; integrations that fail to
   * initialize are removed, so run() sees only ready ones.
   */
  final List<AbstractIntegration> integrations = new ArrayList<>();

  /**
   * Bound to the integration thread's looper, so every message posted here is handled on that
   * thread, one at a time, in posting order.
   */
  final Handler integrationManagerHandler;

  final HandlerThread integrationManagerThread;

  /**
   * Callbacks registered before initialization, one per key; created lazily and set back to null
   * once initialization has fired them.
   */
  Map<String, AnalyticsOne.Callback> callbacks;

  /**
   * Operations that arrive before initialization, kept in arrival order; created on the first such
   * operation and set to null after replay or shutdown.
   */
  Queue<IntegrationOperation> operationQueue;

  /**
   * Volatile because LifecycleCallbacks reads it on its own thread while it is written on the
   * integration thread.
   */
  volatile boolean initialized = false;

  /**
   * 接口Factory
   */
  interface Factory {
    IntegrationManager create(AnalyticsOne analyticsOne);
  }
  
  /**
   * {@link Handler} messages to IntegrationManager
   * 这里定义常量4个，用消息来控制Integration的处理
   */
  static class IntegrationManagerHandler extends Handler {
    /**
     * Uses the looper of the thread that constructs it, as Handler's no-argument constructor does;
     * the manager's own handler is built with the other constructor and the integration thread's
     * looper.
     */
    public IntegrationManagerHandler(IntegrationManager integrationManager) {
      this.integrationManager = integrationManager;
    }

    private final IntegrationManager integrationManager;

    IntegrationManagerHandler(Looper looper, IntegrationManager integrationManager) {
      super(looper);
      this.integrationManager = integrationManager;
    }

    private static final int REQUEST_INITIALIZE_INTEGRATIONS = 1;
    private static final int REQUEST_ENQUEUE_OPERATION = 2;
    private static final int REQUEST_ENQUEUE_PAYLOAD = 3;
    private static final int REQUEST_REGISTER_CALLBACK = 4;

    /**
     * Runs on the handler's looper thread and hands each request code to the matching perform
     * method; an unknown code throws AssertionError instead of being ignored.
     */
    @SuppressWarnings({ "unchecked" }) @Override public void handleMessage(final Message msg) {
      switch (msg.what) {
        case REQUEST_INITIALIZE_INTEGRATIONS:
          integrationManager.performInitializeIntegrations();
          break;
        case REQUEST_ENQUEUE_OPERATION:
          integrationManager.performEnqueue((IntegrationOperation) msg.obj);
          break;
        case REQUEST_ENQUEUE_PAYLOAD:
          integrationManager.performEnqueue((BasePayload) msg.obj);
          break;
        case REQUEST_REGISTER_CALLBACK:
          // dispatchRegisterCallback is the only sender of this code shown here, and it always
          // wraps the key and callback in a Pair.
          Pair<String, AnalyticsOne.Callback> pair = (Pair<String, AnalyticsOne.Callback>) msg.obj;
          integrationManager.performRegisterCallback(pair.first, pair.second);
          break;
        default:
          throw new AssertionError("Unknown Integration Manager handler message: " + msg);
      }
    }
  }

  /**
   * Synchronized on the class, but each call still builds a new manager with its own background
   * thread.
   */
  static synchronized IntegrationManager create(AnalyticsOne analyticsOne) {
    return new IntegrationManager(analyticsOne);
  }

  /**
   * Order matters: the thread is started before getLooper is called, and the integrations list is
   * filled before the initialize message is posted, so initialization sees every loaded
   * integration.
   */
  IntegrationManager(AnalyticsOne analyticsOne) {
    this.analyticsOne = analyticsOne;
    application = analyticsOne.getApplication();

    /**
     * HandlerThread可以理解成开启了一个线程，在这个线程里，可以额外创建Handler。
     */
    integrationManagerThread = new HandlerThread(INTEGRATION_MANAGER_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
    // 在这里开启了这个线程
    integrationManagerThread.start();
    // 这里Handler的引用是在HandlerThread创建的线程上的
    integrationManagerHandler = new IntegrationManagerHandler(integrationManagerThread.getLooper(), this);

    // 加载第三方的实现
    loadIntegrations();

    // 在Integration线程上初始化第三方的实现
    dispatchInitializeIntegrations();

  }

  // 加载第三方的实现
  private void loadIntegrations() {
    // Each block is a build-time switch from BuildConfig; only "true" loads that integration.
    if (BuildConfig.DOT_ANALYTICS_ENABLED.equalsIgnoreCase("true")) {
      loadIntegration("com.lanvenor.analyticsone.integrations.DotAnalyticsIntegration");
    }
    if(BuildConfig.UMENG_ANALYTICS_ENABLED.equalsIgnoreCase("true")){
      loadIntegration("com.lanvenor.analyticsone.integrations.UmengAnalyticsIntegration");
    }
    if (BuildConfig.GOOGLE_ANALYTICS_ENABLED.equalsIgnoreCase("true")) {
      loadIntegration("com.lanvenor.analyticsone.integrations.GoogleAnalyticsIntegration");
    }
  }

  // 传入要加载的int名称
  void loadIntegration(String className) {
    // A class that is not bundled is skipped quietly; a class that exists but cannot be
    // instantiated is not skipped, because the AssertionError from the overload below escapes this
    // catch.
    try {
      // 通过类名加载，未打包该类时抛出ClassNotFoundException
      Class<?> integrationClass = Class.forName(className);
      loadIntegration((Class<AbstractIntegration>) integrationClass);
      if (analyticsOne.getLogLevel().log()) {
        Utils.debug("Integration %s has loaded.", className);
      }
    } catch (ClassNotFoundException ignored) {
      if (analyticsOne.getLogLevel().log()) {
        Utils.debug("Integration for class %s not bundled.", className);
      }
    }
  }

  // 通过无参构造函数创建实例
  private void loadIntegration(Class<AbstractIntegration> clazz) {
    try {
      Constructor<AbstractIntegration> constructor = clazz.getDeclaredConstructor();
      // 强制访问，确保访问权限是OK的。
      constructor.setAccessible(true);
      // Needs a no-argument constructor; a missing or throwing constructor, or any other
      // reflective failure, becomes an AssertionError that aborts construction of the manager.
      AbstractIntegration instance = constructor.newInstance();

      integrations.add(instance); // 添加到相关列表中
    } catch (Exception e) {
      throw new AssertionError(
          "Could not create instance of " + clazz.getCanonicalName() + ".\n" + e);
    }
  }

  /**
   * 把初始化消息放到队列最前面
   */
  void dispatchInitializeIntegrations() {
    // Placed ahead of any messages already waiting, so initialization is the first work the
    // integration thread does.
    integrationManagerHandler.sendMessageAtFrontOfQueue(
        integrationManagerHandler.obtainMessage(IntegrationManagerHandler.REQUEST_INITIALIZE_INTEGRATIONS));
  }

  /**
   * 初始化Integration，并回放初始化前排队的操作
   */
  void performInitializeIntegrations() {
    // 只初始化一次
    if (!initialized) {
      initializeIntegrations(); // 初始化Integration
      // Callbacks registered before this point were fired inside initializeIntegrations; later
      // registrations are answered directly by performRegisterCallback, so the map is no longer
      // needed.
      if (callbacks != null) {
        callbacks.clear();
        callbacks = null;
      }
      replay(); // 回放队列中的操作
      // Set only after replay; both run on the integration thread, so no newly posted operation
      // can be handled between the replay and this assignment.
      initialized = true; // 完成了初始化
    }
  }

  /**
   * 初始化Integration
   */
  private void initializeIntegrations() {
    // 用迭代器遍历，以便移除初始化失败的Integration
    Iterator<AbstractIntegration> iterator = integrations.iterator();
    while (iterator.hasNext()) {
      AbstractIntegration integration = iterator.next();
      // Read before initialize so the key is available for the failure log as well.
      String key = integration.key();
      boolean success = false;

      if (analyticsOne.getLogLevel().log()) {
        Utils.debug("Initializing integration %s.", key);
      }

      try {
        integration.initialize(analyticsOne);
        success = true;
      } catch (Exception e) {
        if (analyticsOne.getLogLevel().log()) {
          Utils.error(e, "Could not initialize integration %s.", key);
        }
      }

      if (success) {

        // Callbacks are matched on integration.key(); a matching callback receives the
        // integration's underlying instance right after that integration initializes.
        if (!Utils.isNullOrEmpty(callbacks)) { //不为空
          AnalyticsOne.Callback callback = callbacks.get(key);

          if (callback != null) {
            callback.onReady(integration.getUnderlyingInstance());
          }
        }
      } else {
        // Removing through the iterator avoids ConcurrentModificationException; a failed
        // integration never receives any later operation.
        iterator.remove(); // 初始化失败-移除
      }
    }

    if (!Utils.isNullOrEmpty(callbacks)) {
      // The all-analytics callback fires once, with null, after every integration has been tried,
      // even if some of them failed.
      AnalyticsOne.Callback callback = callbacks.get(AnalyticsOne.ALL_ANALYTICS_KEY);

      if (callback != null) {
        callback.onReady(null);
      }
    }
  }

  /**
   * 执行初始化前排队的操作
   */
  private void replay() {
    if (!Utils.isNullOrEmpty(operationQueue)) { // 不为空则执行
      Iterator<IntegrationOperation> queueIterator = operationQueue.iterator();

      while (queueIterator.hasNext()) {
        IntegrationOperation operation = queueIterator.next();
        // Runs in arrival order; for example, a screen and then an event queued before
        // initialization reach each integration in that same order.
        run(operation);
        queueIterator.remove(); // 执行完移除
      }
    }
    // With initialized about to become true, performEnqueue will not recreate the deque, so
    // operations go straight to run.
    operationQueue = null;
  }

  /**
   * 注册或取消Activity生命周期回调
   * @param register true 注册回调
   *                 false 取消注册回调
   */
  public void enableAutoTracking(boolean register) {
    // ActivityLifecycleCallbacks exist only from API 14; on older versions this method does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (register) { // 传入值是否为true执行
        // getInstance returns the same listener for each application context, so the unregister
        // below removes exactly the object registered here.
        application.registerActivityLifecycleCallbacks(
            LifecycleCallbacks.getInstance(application, this));
      } else {
        application.unregisterActivityLifecycleCallbacks(
            LifecycleCallbacks.getInstance(application, this));
      }
    }
  }

  /**
   * 把操作发送到Integration线程。
   * @param operation operation
   */
  void dispatchEnqueue(IntegrationOperation operation) {
    // Returns at once; the operation is run or queued later on the integration thread.
    integrationManagerHandler.sendMessage(
        integrationManagerHandler.obtainMessage(IntegrationManagerHandler.REQUEST_ENQUEUE_OPERATION, operation));
  }

  /**
   * Flush and reset use the same message path, so they stay ordered behind payloads dispatched
   * earlier.
   */
  void dispatchFlush() {
    dispatchEnqueue(IntegrationOperation.flush());
  }

  public void dispatchReset() {
    dispatchEnqueue(IntegrationOperation.reset());
  }

  /**
   * The payload is turned into an operation only on the integration thread, in performEnqueue.
   */
  void dispatchEnqueue(BasePayload payload) {
    integrationManagerHandler.sendMessage(
        integrationManagerHandler.obtainMessage(IntegrationManagerHandler.REQUEST_ENQUEUE_PAYLOAD, payload));
  }

  void performEnqueue(BasePayload original) {
    IntegrationOperation operation;
    // Each payload type maps to one IntegrationOperation factory; the cast relies on type()
    // agreeing with the payload's class.
    switch (original.type()) {
      case identify:
        operation = IntegrationOperation.identify((IdentifyPayload) original);
        break;
      case event:
        operation = IntegrationOperation.event((EventPayload) original);
        break;
      case screen:
        operation = IntegrationOperation.screen((ScreenPayload) original);
        break;
      case session:
        operation = IntegrationOperation.session((SessionPayload) original);
        break;
      default:
        throw new AssertionError("unknown type " + original.type());
    }
    performEnqueue(operation);
  }

  void performEnqueue(IntegrationOperation operation) {
    // Before initialization the operation is deferred so no integration sees a call before
    // initialize; afterwards it runs at once.
    if (initialized) {
      run(operation);
    } else {
      if (analyticsOne.getLogLevel().log()) {
        Utils.debug("Enqueuing action %s.", operation);
      }
      if (operationQueue == null) {
        operationQueue = new ArrayDeque<>();
      }
      operationQueue.add(operation);
    }
  }

  /**
   * Calls each integration in list order and times each call; the duration is truncated to whole
   * milliseconds, so a 1.9 ms call logs as 1 ms. Also called directly by LifecycleCallbacks for
   * state saving, on that caller's thread.
   */
  void run(IntegrationOperation operation) {
    if (analyticsOne.getLogLevel().log()) {
      Utils.debug("Running %s on %s integrations.", operation, integrations.size());
    }
    // 在每个Integration上执行操作并记录耗时
    for (int i = 0, size = integrations.size(); i < size; i++) {
      AbstractIntegration integration = integrations.get(i);
      long startTimeNano = System.nanoTime();
      operation.run(integration);
      long endTimeNano = System.nanoTime();
      long durationMillis =
          TimeUnit.NANOSECONDS.toMillis(endTimeNano - startTimeNano);
      if (analyticsOne.getLogLevel().log()) {
        Utils.debug("Took %s ms to run action %s on %s.", durationMillis, operation,
            integration.key());
      }
    }
  }

  /**
   * A null callback is allowed: before initialization it removes the stored callback for that key.
   */
  void dispatchRegisterCallback(String key, AnalyticsOne.Callback callback) {
    integrationManagerHandler.sendMessage(
        integrationManagerHandler.obtainMessage(IntegrationManagerHandler.REQUEST_REGISTER_CALLBACK,
            new Pair<>(key, callback)));
  }

  void performRegisterCallback(String key, AnalyticsOne.Callback callback) {
    // After initialization nothing is stored: every integration whose key matches is answered at
    // once, the all-analytics key gets onReady(null), and a null callback has no effect.
    if (initialized && callback != null) {
      for (AbstractIntegration integration : integrations) {
        if (key.equals(integration.key())) {
          callback.onReady(integration.getUnderlyingInstance());
        }
      }

      if (key.equals(AnalyticsOne.ALL_ANALYTICS_KEY)) {
        callback.onReady(null);
      }
    } else {
      // Before initialization each key holds one callback: registering again replaces the earlier
      // one, and null removes it.
      if (callback == null) {
        if (callbacks != null) callbacks.remove(key);
      } else {
        if (callbacks == null) {
          callbacks = new HashMap<>();
        }
        callbacks.put(key, callback);
      }
    }
  }

  /**
   * Quitting the looper stops it without handling the messages still waiting, so operations that
   * were dispatched but not yet handled are dropped along with the queued ones.
   */
  void shutdown() {
    integrationManagerThread.quit();
    if (operationQueue != null) {
      // Upon shutdown,
      // Clear out any operations still in the operationQueue
      operationQueue.clear();
      operationQueue = null;
    }
  }
}
