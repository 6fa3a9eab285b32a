/*
 * Records an Android app's screens as replay events. It tracks every root view through Curtains
 * and snapshots the view tree whenever a pre-draw or global-layout callback fires. Each snapshot
 * becomes either a full snapshot or a diff against the previous tree. Construction runs bootstrap,
 * which fetches remote config, initializes storage, starts the upload pipeline's event and upload
 * loops and, when autoStart is set, calls start to attach listeners. Capture walks views with a 10
 * ms budget per root, then a single-thread background executor post-processes, transforms and
 * stores the result. Every capture and store is gated by shouldRecord, and events reach the upload
 * pipeline as WRITE commands on its event channel.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger
import com.amplitude.common.android.LogcatLogger
import com.amplitude.core.ServerZone
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import curtains.windowAttachCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

/**
 * Implements activity lifecycle and component callbacks so it can register itself with the
 * Application, and acts as its own coroutine scope. The context must be the Application itself,
 * because the application field casts it and any other context type throws ClassCastException
 * during construction.
 */
@Suppress("TooManyFunctions", "LargeClass")
class SessionReplay(
    val apiKey: String,
    val context: Context,
    deviceId: String,
    sessionId: Long,
    // SessionReplay would be enabled by default
    var optOut: Boolean = false,
    var sampleRate: Number = 0.0,
    var logger: Logger? = LogcatLogger(),
    // Fetch remote configs by default
    enableRemoteConfig: Boolean = true,
    var serverZone: ServerZone = ServerZone.US,
    private var serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    val internalOptions: InternalOptions = InternalOptions(),
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    // The library name and version used with the SDK
    val library: String = "$Library/$Version",
    private val autoStart: Boolean = true,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2, CoroutineScope {
    /**
     * SupervisorJob keeps one failing child from cancelling the others, such as the start, stop
     * and warm-up launches. Work launched here runs on the main dispatcher unless told otherwise,
     * and shutdown cancels all of it.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    /**
     * Changing the device only rebuilds the replay ID as deviceId and sessionId joined by a slash.
     * Unlike the sessionId setter, it triggers no config fetch or storage change.
     */
    var deviceId: String = deviceId
        set(value) {
            field = value
            this.sessionReplayId = getSessionReplayId()
        }

    var sessionId: Long = sessionId
        set(value) {
            // Setting the same ID returns at once. Memory is re-checked here only while low-memory
            // mode is already on, because onTrimMemory returns early in that state; a session
            // change is therefore where recording can resume. Config refetch and storage cleanup
            // are scheduled before the new value is stored.
            if (value == field) return
            // Check memory pressure before sessions
            if (lowMemoryMode) {
                checkMemory()
                // Log if we have recovered from memory pressure
                if (!lowMemoryMode) {
                    sessionReplayLogger.info { "Recovered from low memory mode" }
                }
            }
            configManager.fetchRemoteConfig(context, library) { oldConfig, newConfig ->
                onConfigChangedHandler(oldConfig, newConfig)
            }
            storageCleanup()
            field = value
            this.sessionReplayId = getSessionReplayId()
            // The lambda reads the property when it runs, not when it is queued. If the session
            // changes again before it executes, storage sees the newer ID.
            sessionReplayDispatchers.dispatch {
                storage.onSessionChanged(this@SessionReplay.sessionId)
            }
        }

    var isStarted: Boolean = false

    /**
     * Defaults to 10,000,000 bytes when no limit is given. BandwidthThrottler receives this value
     * once, at construction.
     */
    private var bandwidthLimitBytes = bandwidthLimitBytes?.toInt() ?: 10_000_000

    // At least 90 MB
    var storageLimitBytes = max(94_371_840L, (storageLimitMB ?: 100) * 1_000_000L)

    /**
     * Set only by checkMemory. When true, shouldRecord refuses every capture.
     */
    private var lowMemoryMode = false
    /**
     * Overwritten by remote sampling config. When false, shouldRecord returns false and flush
     * sends nothing.
     */
    var captureEnabled: Boolean = true
    /**
     * IDs of images whose CSS rule has already been emitted. Each full snapshot clears the list so
     * that snapshot carries every rule again, and incremental snapshots check it to avoid adding a
     * rule twice.
     */
    private var existingImageIdentifiers = mutableListOf<String>()
    /**
     * Declared after deviceId and sessionId so both are set when this initializer runs. bootstrap
     * and both setters recompute it.
     */
    private var sessionReplayId: String = getSessionReplayId()
    /**
     * Both are assigned in attachNetworkListener during bootstrap. stopNetworkListener checks
     * isInitialized before touching the listener.
     */
    private lateinit var unmeteredConnectivityChecker: UnmeteredConnectivityChecker
    private lateinit var unmeteredNetworkListener: UnmeteredNetworkListener

    val sessionReplayLogger = SessionReplayLogger(logger)

    private val sessionReplayDispatchers = SessionReplayDispatchers()

    private val debouncer =
        Debouncer(
            this,
            sessionReplayLogger,
        )
    private val viewCache = ViewCache(privacyConfig, sessionReplayLogger)
    /**
     * Has a single thread, so snapshot processing, diffing, cache eviction and flushes run one at
     * a time in the order they were submitted.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
    private val webViewManager =
        WebViewManager(
            WebViewManagerCallback(this),
            sessionReplayLogger,
            context,
        )
    val gson = Gson()
    /**
     * Includes nulls and indents output. It is used only when payload logging is enabled.
     */
    val prettyGson: Gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
    val replayState = ReplayState()
    /**
     * Meta, full and incremental events each take the next value. A full snapshot therefore uses
     * two consecutive numbers, the first for its meta event and the second for the snapshot
     * itself.
     */
    val snapshotSequence = AtomicLong()
    private val snapshot =
        Snapshot(
            sessionReplayLogger,
            viewCache,
            webViewManager,
        )
    private val packer = Packer()
    /**
     * Chosen once from internalOptions.pack at construction. Changing that option later does not
     * switch the packer.
     */
    val packFn: (Any) -> Any =
        if (internalOptions.pack) {
            RecordingPacker(packer)
        } else {
            ServerPacker(this)
        }

    /**
     * Replaced whenever remote config supplies a sample rate.
     */
    var sampler = Sampler(sampleRate)
    private val transformer = Transformer()
    /**
     * Properties initialize in declaration order. Storage must stay above the throttler and upload
     * pipeline, which receive it in their constructors.
     */
    val storage = Storage(this, context, sessionReplayLogger)
    val bandwidthThrottler =
        BandwidthThrottler(
            this.bandwidthLimitBytes,
            storage,
            sessionReplayLogger,
        )
    private val uploadPipeline =
        UploadPipeline(
            this,
            storage,
            sessionReplayDispatchers,
            sessionReplayLogger,
            bandwidthThrottler,
        )
    val sessionReplayServer =
        SessionReplayServer(
            sessionReplayLogger,
        )
    private val remoteConfigServer = RemoteConfigServer(serverZone, sessionReplayLogger)
    /**
     * The starting config pairs the local privacy config with the local sample rate and capture
     * enabled. The optOut value is passed once, so later changes to the optOut property do not
     * reach the manager.
     */
    private val configManager =
        ConfigManager(
            apiKey,
            optOut,
            enableRemoteConfig,
            SessionReplayConfig(privacyConfig, SamplingConfig(true, sampleRate.toDouble())),
            remoteConfigServer,
            storage,
            sessionReplayDispatchers,
            sessionReplayLogger,
        )

    /**
     * Each call builds a new TouchListener, so every attached window gets its own listener
     * instance.
     */
    private fun getOnTouchEventListener(): OnTouchEventListener = TouchListener(this@SessionReplay)

    /**
     * Runs after each remote fetch with the previous and new config. A changed mask level is
     * applied on the background thread and the view cache is emptied, so views cached under the
     * old level are processed again. A null old privacy config also counts as changed. Only
     * non-null sampling fields override local values: a config without a sample rate keeps the
     * current sampler, and one without captureEnabled keeps the current flag.
     */
    @Suppress("ComplexMethod")
    fun onConfigChangedHandler(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig,
    ) {
        if (newConfig.privacyConfig != null && oldConfig.privacyConfig?.maskLevel != newConfig.privacyConfig.maskLevel) {
            backgroundProcessor.submit {
                viewCache.updatePrivacyConfig(newConfig.privacyConfig)
                viewCache.cache.evictAll()
            }
        }

        if (newConfig.samplingConfig != null) {
            newConfig.samplingConfig.sampleRate?.let {
                this.sampleRate = it
                this.sampler = Sampler(it)
            }
            newConfig.samplingConfig.captureEnabled?.let {
                this.captureEnabled = it
            }
        }
    }

    /**
     * Held weakly so this object does not keep the Application reachable. Every use goes through
     * get and skips the call when it returns null.
     */
    private val application = WeakReference(context as Application)

    /**
     * Curtains reports both additions and removals of root views through this single callback, and
     * the added flag picks the handler.
     */
    private val onRootViewsChangedListener =
        OnRootViewsChangedListener { view, added ->
            if (added) {
                rootViewAdded(view)
            } else {
                rootViewRemoved(view)
            }
        }

    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Serializes start and stop so overlapping calls never attach or detach twice. isStarted is
     * changed only while this lock is held.
     */
    val startMutex = Mutex()

    /**
     * Placed after every property initializer, so bootstrap sees configManager, uploadPipeline and
     * the other fields already built. Moving this block higher would run it against uninitialized
     * properties.
     */
    init {
        warmUpReflectionUtils()
        bootstrap()
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }

    /**
     * An explicitly set server URL wins regardless of zone. Otherwise the EU zone selects the EU
     * endpoint and every other zone selects the default endpoint.
     */
    fun getServerUrl(serverZone: ServerZone): String {
        return this.serverUrl ?: if (serverZone == ServerZone.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }
    }

    fun start() {
        // Main.immediate runs the body at once when the caller is already on the main thread, and
        // posts it otherwise. The isStarted check makes repeated calls attach only once.
        launch(Dispatchers.Main.immediate) {
            startMutex.withLock {
                if (!isStarted) {
                    attachAllListeners()
                    isStarted = true
                }
            }
        }
    }

    fun stop() {
        // Mirrors start: listeners are detached only if they were attached, and only once.
        launch(Dispatchers.Main.immediate) {
            startMutex.withLock {
                if (isStarted) {
                    detachAllListeners()
                    isStarted = false
                }
            }
        }
    }

    fun flush() {
        // Checks only optOut and captureEnabled, not sampling or start state. The FLUSH command
        // joins the same channel as WRITE commands, so it queues behind writes already sent.
        if (!optOut && captureEnabled) {
            backgroundProcessor.submit {
                uploadReplayEvents()
            }
        }
    }

    private fun uploadReplayEvents() {
        try {
            // trySend does not suspend, so this can run on the background thread without blocking
            // it.
            uploadPipeline.eventChannel.trySend(PipelineCommand(PipelineCommandType.FLUSH, null))
        } catch (exception: Throwable) {
            Diagnostics.trackError(exception, "uploadReplayEvents")
            sessionReplayLogger.error(exception) { "Failed to upload replay events: ${exception.message}" }
        }
    }

    /**
     * The order of checks decides which message is logged. With optOut set and a session ID of -1,
     * it returns false without logging, because the opt-out message is only written for valid
     * sessions. Sampling is consulted last, and only for started, unthrottled, enabled and valid
     * sessions.
     */
    fun shouldRecord(): Boolean {
        if (!isStarted) {
            sessionReplayLogger.debug { "Session replay is not started for session $sessionId" }
            return false
        }
        if (lowMemoryMode) {
            sessionReplayLogger.debug { "Skipping recording of session $sessionId in low memory mode" }
            return false
        }
        if (!captureEnabled) {
            sessionReplayLogger.debug { "Capture is disabled for session $sessionId" }
            return false
        }
        if (optOut) {
            if (isSessionIdValid()) {
                sessionReplayLogger.debug { "Opted out of recording session $sessionId" }
            }
            return false
        }
        if (!isSessionIdValid()) {
            sessionReplayLogger.warn { "Session ID is invalid" }
            return false
        }

        val shouldRecord = sampler.shouldSample(sessionId)
        if (!shouldRecord) {
            sessionReplayLogger.debug { "Session $sessionId is not sampled" }
        }
        return shouldRecord
    }

    fun eventToJson(event: SessionEvent): String = gson.toJson(event)

    /**
     * Returns an empty map when the current session is not recorded. Otherwise it holds one entry
     * whose value is the replay ID, for example "d1/42" for device d1 and session 42.
     */
    fun getSessionReplayProperties(): Map<String, Any> {
        return buildMap {
            if (shouldRecord()) {
                put("[Amplitude] Session Replay ID", sessionReplayId)
            }
        }
    }

    /**
     * Zero and negative IDs are treated as no session.
     */
    private fun isSessionIdValid() = sessionId > 0

    /**
     * The Curtains listener is registered before existing root views are walked, so windows added
     * later arrive through the listener. Overlap between the two paths is harmless because
     * attachToView ignores a decor view it already tracks. A throw at any step skips the remaining
     * registrations, and the error is only tracked and logged.
     */
    fun attachAllListeners() {
        try {
            startNetworkListener()

            Curtains.onRootViewsChangedListeners
                .add(onRootViewsChangedListener)

            Curtains.rootViews.forEach {
                rootViewAdded(it)
            }

            application.get()?.registerActivityLifecycleCallbacks(this@SessionReplay)
            application.get()?.registerComponentCallbacks(this@SessionReplay)
        } catch (exception: Throwable) {
            Diagnostics.trackError(exception, "startup")
            sessionReplayLogger.warn { "Failed to attach listeners: ${exception.message}" }
        }
    }

    private fun warmUpReflectionUtils() {
        // Runs on the Default dispatcher so the main thread does not pay for reflection warm-up.
        launch(Dispatchers.Default) { ReflectionUtils.warmUp() }
    }

    /**
     * The network listener is set up first so the throttler knows the metered state before uploads
     * begin. isRunning is set before the pipeline loops are dispatched, and shutdown later clears
     * it.
     */
    private fun bootstrap() {
        this.sessionReplayId = getSessionReplayId()
        attachNetworkListener()
        configManager.fetchRemoteConfig(context, library) { oldConfig, newConfig ->
            onConfigChangedHandler(oldConfig, newConfig)
        }
        sessionReplayDispatchers.dispatch {
            storage.initialize()
        }
        uploadPipeline.isRunning = true
        uploadPipeline.dispatchers.dispatch { uploadPipeline.processEvents() }
        uploadPipeline.dispatchers.launchSafely { uploadPipeline.processUploads() }

        if (autoStart) {
            start()
        }
    }

    private fun attachNetworkListener() {
        unmeteredConnectivityChecker = UnmeteredConnectivityChecker(context, sessionReplayLogger)
        // The first metered state is read synchronously here. The listener is only created at this
        // point and is started later, by attachAllListeners.
        bandwidthThrottler.isMetered = !unmeteredConnectivityChecker.isUnmetered()
        unmeteredNetworkListener =
            UnmeteredNetworkListener(
                context,
                sessionReplayLogger,
            ).apply {
                setCallback(
                    NetworkCallback(
                        this@SessionReplay,
                    ),
                )
            }
    }

    /**
     * Cleanup runs on the dispatchers, so it is queued rather than finished when the sessionId
     * setter returns.
     */
    private fun storageCleanup() {
        sessionReplayDispatchers.dispatch {
            storage.cleanup()
        }
    }

    /**
     * A missing ActivityManager gives UNKNOWN, which keeps the current mode. Otherwise the system
     * lowMemory flag sets the mode directly: true turns low-memory mode on and false turns it off.
     */
    private fun checkMemory() {
        val activityManager =
            application.get()?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryStatus =
            if (activityManager == null) {
                MemoryStatus.UNKNOWN
            } else {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                if (memoryInfo.lowMemory) MemoryStatus.LOW else MemoryStatus.OK
            }
        lowMemoryMode =
            when (memoryStatus) {
                MemoryStatus.UNKNOWN -> lowMemoryMode
                MemoryStatus.LOW -> true
                MemoryStatus.OK -> false
            }
    }

    private fun startNetworkListener() {
        unmeteredNetworkListener.start()
    }

    private fun stopNetworkListener() {
        // The guard means detaching never hits an uninitialized lateinit, even when construction
        // stopped before attachNetworkListener.
        if (this::unmeteredNetworkListener.isInitialized) {
            unmeteredNetworkListener.stop()
        }
    }

    /**
     * Detaches directly rather than through stop, so it does not take startMutex and leaves
     * isStarted unchanged. Both pipeline channels are closed and isRunning is cleared before the
     * scope is cancelled, which also drops any pending start or stop launch.
     */
    fun shutdown() {
        sessionReplayLogger.logger?.debug("shutdown")
        detachAllListeners()
        uploadPipeline.uploadChannel.close()
        uploadPipeline.eventChannel.close()
        uploadPipeline.isRunning = false
        cancel()
    }

    /**
     * Reverses attachAllListeners. Each tracked decor view is passed to replayState.removeView,
     * and any throw is tracked without being logged or rethrown.
     */
    fun detachAllListeners() {
        try {
            stopNetworkListener()
            Curtains.onRootViewsChangedListeners
                .remove(onRootViewsChangedListener)

            for (view in replayState.views) {
                replayState.removeView(view)
            }

            application.get()?.unregisterComponentCallbacks(this@SessionReplay)
            application.get()?.unregisterActivityLifecycleCallbacks(this@SessionReplay)
        } catch (exception: Throwable) {
            Diagnostics.trackError(
                exception,
                "detach all listeners",
            )
        }
    }

    companion object {
        const val DEBOUNCER_DELAY_MS = 100L
        const val Library = "session-replay-android"
        const val Version = "0.20.6"
        /**
         * Used as both the class and the tag of the synthetic root node that captureSnapshot
         * builds above all captured windows.
         */
        const val SR_ROOT = "sr_root"

        /**
         * Each of these helpers overwrites the view's tag. A view therefore carries at most one of
         * the three markers, and any tag the app had set on it is replaced.
         */
        fun mask(view: View) {
            view.tag = "amp-mask"
        }

        fun unmask(view: View) {
            view.tag = "amp-unmask"
        }

        fun block(view: View) {
            view.tag = "amp-block"
        }
    }

    /**
     * Example: deviceId "d1" and sessionId 42 give "d1/42".
     */
    private fun getSessionReplayId(): String {
        return "$deviceId/$sessionId"
    }

    /**
     * Returning true lets the pending draw proceed; a pre-draw listener that returns false would
     * cancel it.
     */
    private fun onViewUpdatedHandler(): Boolean {
        submitSnapshot()
        return true
    }

    /**
     * New listeners are built on every call but installed only when the decor view has no stored
     * state. A repeated call keeps the first listeners and discards the new ones. The view list
     * and the state map are checked separately so each receives the decor view once.
     */
    fun attachToView(
        decorView: View,
        activityWindow: Window,
    ) {
        sessionReplayLogger.debug { "Attaching to view $decorView" }

        val onPreDrawListener = ViewTreeObserver.OnPreDrawListener { onViewUpdatedHandler() }
        val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { onViewUpdatedHandler() }
        val onTouchEventListener = getOnTouchEventListener()
        val viewStateData =
            ViewStateData(
                onPreDrawListener,
                onGlobalLayoutListener,
                onTouchEventListener,
                activityWindow,
            )

        if (!replayState.views.contains(decorView)) {
            replayState.views.add(decorView)
        }
        if (!replayState.viewStates.containsKey(decorView)) {
            replayState.viewStates[decorView] = viewStateData
            decorView.viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
            activityWindow.touchEventInterceptors.add(onTouchEventListener)
        }
    }

    private fun detachFromView(decorView: View) {
        sessionReplayLogger.debug { "Detaching from view $decorView" }

        replayState.removeView(decorView)
    }

    private fun rootViewRemoved(view: View) {
        // peekDecorView does not create a decor view. A null result means nothing was attached, so
        // nothing is detached.
        val window = view.phoneWindow
        if (window != null) {
            val decorView = window.peekDecorView()
            if (decorView != null) {
                detachFromView(decorView)
            }
        }
    }

    /**
     * Root views without a phone window are ignored. A windowAttachCount of 0 means the view was
     * never attached, so attaching waits until Curtains reports the decor view ready. An already
     * attached view uses its existing decor view.
     */
    private fun rootViewAdded(view: View) {
        val window = view.phoneWindow
        if (window != null) {
            if (view.windowAttachCount == 0) {
                window.onDecorViewReady { decorView ->
                    attachToView(decorView, window)
                }
            } else {
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    attachToView(decorView, window)
                }
            }
        }
    }

    /**
     * Snapshots every tracked root, each with a 10 ms budget. If any root fails, whether by
     * timeout, a null root or an exception, the whole capture is dropped and a new one is
     * submitted through the debouncer. Example: with three roots where the second runs out of
     * time, nothing is stored and a retry is scheduled.
     */
    fun captureSnapshot() {
        if (!shouldRecord()) return

        val captureStartTime = System.currentTimeMillis()

        val screenSize = getScreenDimensions()

        val viewHierarchies = replayState.views

        val ourWindows =
            viewHierarchies
                .filter ViewInspector@{
                    // Only views that ViewInspector accepts as roots are captured; other tracked
                    // views are skipped.
                    return@ViewInspector ViewInspector.isRoot(it)
                }

        val snapshotResults =
            ourWindows
                .map { root ->
                    val queue = ArrayDeque<PendingView>()
                    val snapshotStartTime = System.currentTimeMillis()
                    try {
                        // processNext consumes the queue and may add to it. The loop ends when the
                        // queue empties or 10 ms have passed since this root started.
                        queue.add(PendingView(root, null))
                        var rootNode: ViewNode? = null
                        // Each root view gets at most 10 ms of snapshot time
                        while (queue.isNotEmpty() && System.currentTimeMillis() - snapshotStartTime < 10L) {
                            val node = snapshot.processNext(queue)
                            // The first node returned becomes the root of this window's tree;
                            // later nodes are its descendants.
                            if (rootNode == null) {
                                rootNode = node
                            }
                        }
                        // An empty queue with a root node is success. A non-empty queue means the
                        // time limit cut the walk short. An empty queue without a root means
                        // processing produced nothing.
                        if (queue.isEmpty() && rootNode != null) {
                            Result.success(rootNode)
                        } else if (queue.isNotEmpty()) {
                            Result.failure(SnapshotException("Time limit reached"))
                        } else {
                            Result.failure(SnapshotException("Root node is null"))
                        }
                    } catch (exception: Throwable) {
                        Diagnostics.trackError(exception, "Snapshot.create")
                        Result.failure(exception)
                    }
                }

        val firstFailedSnapshot = snapshotResults.firstOrNull { it.isFailure }

        if (null != firstFailedSnapshot) {
            val processingTime = System.currentTimeMillis() - captureStartTime
            sessionReplayLogger.warn {
                "Snapshot failed after $processingTime ms: ${firstFailedSnapshot.exceptionOrNull()?.message}"
            }
            submitSnapshot()
            return
        }

        // The screen size becomes the width and height of the synthetic root.
        val x = screenSize.x
        val y = screenSize.y

        val rootId = ElementNode.rootId()
        val actualChildren = snapshotResults.mapNotNull { it.getOrNull() }

        // Each captured window is re-parented under the synthetic root so the windows form one
        // tree.
        actualChildren.forEach { child ->
            child.parentId = ElementNode.rootId()
        }

        val finalViewNodeTree =
            ViewNode(
                id = rootId,
                viewClass = SR_ROOT,
                tag = SR_ROOT,
                width = x,
                height = y,
                children = actualChildren.toList(),
            )

        val captureEndTime = System.currentTimeMillis()
        val captureTime = captureEndTime - captureStartTime

        // Profiler totals are updated only when debug logging is enabled. Diagnostics receives the
        // capture time every time.
        if (SnapshotProfiler.logger?.isLoggable(Logger.LogMode.DEBUG) == true) {
            SnapshotProfiler.totalCaptureMs += captureTime.toFloat()
            SnapshotProfiler.captureCount++
        }
        Diagnostics.trackCaptureMs(captureTime)
        sessionReplayLogger.debug { "Capture took $captureTime ms" }

        // The capture start time travels with the tree so processSnapshot can measure how long the
        // task waited in the queue.
        backgroundProcessor.submit {
            try {
                processSnapshot(finalViewNodeTree, captureStartTime, screenSize)
            } catch (exception: Throwable) {
                Diagnostics.trackError(exception, "submitSnapshot")
                sessionReplayLogger.error(exception) { "Failed to process snapshot: ${exception.message}" }
            }
        }
    }

    private fun postProcessSnapshot(viewNodeTree: ViewNode) {
        viewNodeTree.postProcess(viewCache, sessionReplayLogger)
        val children = viewNodeTree.children
        children.forEach {
            postProcessSnapshot(it)
        }
    }

    /**
     * Drops trees that waited more than 500 ms. Example: captured at 1000 ms and processed at 1600
     * ms gives 600 ms, so the tree is skipped. A dropped tree never becomes lastViewNodeTree, so
     * the next diff compares against the older tree.
     */
    private fun processSnapshot(
        viewNodeTree: ViewNode,
        captureStartTime: Long,
        screenSize: Point,
    ) {
        val processingStartTime = System.currentTimeMillis()

        val prepareTime = processingStartTime - captureStartTime
        sessionReplayLogger.debug { "Snapshot waited $prepareTime ms before processing" }
        // Snapshots older than 500 ms are dropped
        if (prepareTime > 500) {
            sessionReplayLogger.debug { "Skipping stale snapshot ($prepareTime ms old)" }
            return
        }

        // Each node is post-processed before its children, depth first, through the recursive
        // helper.
        postProcessSnapshot(viewNodeTree)

        SnapshotProfiler.apply {
            if (logger?.isLoggable(Logger.LogMode.DEBUG) == true) {
                recordNode(viewNodeTree)
                // Every 50th profiled snapshot logs the five slowest nodes by SlowNodeComparator,
                // along with their average time per recorded occurrence.
                if (++snapshotCount % 50 == 0) {
                    val topNodes = nodeStats.values.sortedWith(SlowNodeComparator()).take(5)

                    logger?.debug { "Slowest nodes:" }
                    topNodes.forEach { slowNode ->
                        val avgTime = slowNode.totalTimeMs / slowNode.count
                        logger?.debug { "$slowNode: avg $avgTime ms" }
                    }
                }
            }
        }

        // Full Snapshot vs. Incremental
        if (replayState.lastViewNodeTree != null &&
            replayState.hasFullSnapshot &&
            replayState.screenSize == screenSize
        ) {
            // An incremental diff needs a previous tree, a completed full snapshot and an
            // unchanged screen size. Any change in width or height, such as a rotation, forces a
            // full snapshot.
            incrementalSnapshot(viewNodeTree, captureStartTime)
        } else {
            fullSnapshot(viewNodeTree, screenSize, captureStartTime)
        }
        // Stored even when the diff found no changes, so the next diff compares against the newest
        // tree.
        replayState.lastViewNodeTree = viewNodeTree
    }

    /**
     * shouldRecord is checked on the caller's thread. The session ID is read only when the
     * background task runs.
     */
    fun storeEventsForSessionInBackgroundQueue(events: List<SessionEvent>) {
        if (shouldRecord()) {
            backgroundProcessor.submit {
                storeEventsForSession(events, sessionId)
            }
        }
    }

    /**
     * Each event becomes its own WRITE command, sent in list order through trySend, which never
     * suspends.
     */
    fun storeEventsForSession(
        events: List<SessionEvent>,
        sessionId: Long,
    ) {
        events.forEach {
            uploadPipeline.eventChannel.trySend(PipelineCommand(PipelineCommandType.WRITE, it))
        }
    }

    /**
     * Example output: a FrameLayout root with one TextView child logs "- FrameLayout (id: -1,
     * visible: true)" followed by "|  - TextView (...)". Each depth level adds one "|  " prefix.
     */
    fun logViewHierarchy(rootView: View) {
        fun traverseViewHierarchy(
            view: View,
            depth: Int = 0,
        ): String {
            val indent = "|  ".repeat(depth)
            val line =
                "$indent- ${view.javaClass.simpleName} (id: ${view.id}, visible: ${view.visibility == View.VISIBLE})"
            val childrenText =
                if (view is ViewGroup) {
                    (0 until view.childCount).joinToString("\n") {
                        traverseViewHierarchy(view.getChildAt(it), depth + 1)
                    }
                } else {
                    ""
                }
            return if (childrenText.isNotEmpty()) line + "\n" + childrenText else line
        }

        val hierarchy =
            traverseViewHierarchy(rootView)
        sessionReplayLogger.debug { "View hierarchy:\n$hierarchy" }
    }

    /**
     * The first level has no prefix. Depth 2 produces "|  |-- - " before the class name.
     */
    fun logRRMobileViewNodeHierarchy(rootNode: ViewNode) {
        fun traverseNode(
            node: ViewNode,
            depth: Int = 0,
        ): String {
            val prefix = if (depth > 0) "|  ".repeat(depth - 1) + "|-- " else ""
            val line =
                prefix + "- " + node.viewClass + " (id: " + node.viewId + ", width: " + node.width +
                    ", height: " + node.height + ")"
            val childrenText =
                node.children.joinToString("\n") {
                    traverseNode(it, depth + 1)
                }
            return if (childrenText.isNotEmpty()) line + "\n" + childrenText else line
        }

        val hierarchy =
            traverseNode(rootNode)
        sessionReplayLogger.debug { "View node hierarchy:\n$hierarchy" }
    }

    /**
     * Emits a meta event followed by a full snapshot. With transform on, the tree is wrapped as
     * html containing head, then style, then the CSS text, alongside body holding the transformed
     * tree. The style holds one rule per distinct image ID, and incremental snapshots later add
     * rules under that same styleId node.
     */
    private fun fullSnapshot(
        viewNodeTree: ViewNode,
        screenSize: Point,
        timestamp: Long,
    ) {
        sessionReplayLogger.debug { "Taking full snapshot" }
        val url = "android://" + context.packageName
        val metaEvent = MetaEvent(screenSize.x, screenSize.y, timestamp, url, snapshotSequence.incrementAndGet())
        sessionReplayLogger.debug { "Meta event: ${eventToJson(metaEvent)}" }

        existingImageIdentifiers.clear()
        val bodyImageRecords = mutableListOf<Transformer.ImageRecord>()
        val bodyTransformed = transformer.transform(viewNodeTree, bodyImageRecords)

        // Example: image records with IDs a, b, a produce two rules, since the second a is already
        // in the list.
        val imageRules =
            bodyImageRecords.mapNotNull { record ->
                if (!existingImageIdentifiers.contains(record.id)) {
                    existingImageIdentifiers.add(record.id)
                    transformer.createImageRule(
                        record.image,
                        record.id,
                    )
                } else {
                    null
                }
            }
        val cssText = imageRules.joinToString("\n")

        val bodyWrapper: SerializedNode =
            if (internalOptions.transform) {
                val cssTextNode =
                    TextNode(
                        id = NodeIdGenerator.nextId(),
                        text = cssText,
                        isStyle = true,
                    )
                val styleNode =
                    ElementNode(
                        id = ElementNode.styleId(),
                        tagName = "style",
                        children = listOf(cssTextNode),
                    )
                val headWrapper =
                    ElementNode(
                        id = NodeIdGenerator.nextId(),
                        tagName = "head",
                        children = listOf(styleNode),
                    )
                val bodyNode =
                    ElementNode(
                        id = ElementNode.bodyId(),
                        tagName = "body",
                        children = listOf(bodyTransformed),
                    )
                ElementNode(
                    id = NodeIdGenerator.nextId(),
                    tagName = "html",
                    children = listOf(headWrapper, bodyNode),
                )
            } else {
                viewNodeTree
            }
        val fullSnapshotPayload =
            FullSnapshotEvent(
                bodyWrapper,
                timestamp,
                snapshotSequence.incrementAndGet(),
                NodeIdGenerator.nextId(),
            )
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(fullSnapshotPayload))
        }
        // Storing the events and setting hasFullSnapshot and screenSize happen together for any
        // code that also locks replayState.
        synchronized(replayState) {
            storeEventsForSession(listOf(metaEvent, fullSnapshotPayload), sessionId)
            replayState.hasFullSnapshot = true
            replayState.screenSize = screenSize
        }
    }

    /**
     * The debouncer collapses bursts of pre-draw and layout callbacks into fewer capture calls.
     */
    private fun submitSnapshot() {
        debouncer.submit { captureSnapshot() }
    }

    /**
     * API 30 and above use the bounds of the current window metrics. Older versions use the
     * display's real size, which includes system decorations.
     */
    private fun getScreenDimensions(): Point {
        val screenSize = Point()

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val bounds = getWindowManager().getCurrentWindowMetrics().bounds
                screenSize.x = bounds.width()
                screenSize.y = bounds.height()
            }
            else -> {
                @Suppress("DEPRECATION")
                getWindowManager().getDefaultDisplay().getRealSize(screenSize)
            }
        }
        return screenSize
    }

    /**
     * Registration is kept so these callbacks can be added and removed, but none of the activity
     * callbacks acts.
     */
    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
    ) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        bundle: Bundle,
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    private fun getWindowManager(): WindowManager {
        return windowManager
    }

    /**
     * Diffs the previous tree against the new one into added, removed and updated nodes. Added
     * nodes without a parent are attached under body. Updated entries are pairs whose second
     * element is the new node, and only its attributes are sent. Image rules not yet emitted
     * become style text nodes under the shared style element; an image already sent in the full
     * snapshot adds none.
     */
    private fun incrementalSnapshot(
        viewNodeTree: ViewNode,
        timestamp: Long,
    ) {
        val original = replayState.lastViewNodeTree ?: return

        val incrementalImageRecords = mutableListOf<Transformer.ImageRecord>()
        sessionReplayLogger.debug { "Taking incremental snapshot" }

        val (added, removed, updated) =
            ViewDiff.diff(
                listOf(original),
                listOf(viewNodeTree),
            )

        // With no changes, nothing is stored and no sequence number is used.
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) {
            sessionReplayLogger.debug { "No changes, skipping incremental snapshot" }
            return
        }

        val customNodesAdded =
            added
                .map {
                    val transformed =
                        if (internalOptions.transform) {
                            transformer.transform(it, incrementalImageRecords)
                        } else {
                            it
                        }
                    AddedNode(
                        node = transformed,
                        parentId = it.parentId ?: ElementNode.bodyId(),
                        nextId = it.nextId,
                    )
                }

        val customNodesRemoved =
            removed.map {
                RemovedNode(
                    id = it.id,
                    parentId = it.parentId,
                )
            }

        val customNodesUpdated =
            updated.map {
                val processedNode = it.second
                val id = processedNode.id

                val attributes =
                    transformer.transformAttributes(
                        processedNode,
                        incrementalImageRecords,
                    )
                AttributeChange(
                    id = id,
                    attributes = attributes,
                )
            }

        val imageNodes =
            incrementalImageRecords.mapNotNull { record ->
                if (!existingImageIdentifiers.contains(record.id)) {
                    existingImageIdentifiers.add(record.id)

                    val styleId = NodeIdGenerator.nextId()
                    val imageRule =
                        transformer.createImageRule(
                            record.image,
                            record.id,
                        )
                    val style =
                        TextNode(
                            id = styleId,
                            text = imageRule,
                            isStyle = true,
                        )
                    val imageStyleNode =
                        AddedNode(
                            node = style,
                            parentId = ElementNode.styleId(),
                            nextId = null,
                        )
                    imageStyleNode
                } else {
                    null
                }
            }

        // Text changes are never sent separately, and isInitial is left null.
        val mutationPayload =
            MutationData(
                adds = customNodesAdded + imageNodes,
                removes = customNodesRemoved,
                updates = customNodesUpdated,
                source = IncrementalSource.Mutation.value,
                texts = listOf(),
                isInitial = null,
            )

        val incrementalSnapshot =
            IncrementalEvent(
                mutationData = mutationPayload,
                timestamp = timestamp,
                sequenceId = snapshotSequence.incrementAndGet(),
            )
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(incrementalSnapshot))
        }
        // Unlike fullSnapshot, this store does not lock replayState.
        storeEventsForSession(listOf(incrementalSnapshot), sessionId)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {}

    /**
     * Ignores levels below TRIM_MEMORY_RUNNING_CRITICAL and any call made while already in
     * low-memory mode. Background levels such as TRIM_MEMORY_UI_HIDDEN are numerically higher, so
     * they also pass. Mode turns on only if the system reports low memory, and then the view cache
     * is emptied on the background thread.
     */
    override fun onTrimMemory(level: Int) {
        if (lowMemoryMode || level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return
        checkMemory()

        if (lowMemoryMode) {
            sessionReplayLogger.info { "Entering low memory mode" }
            backgroundProcessor.submit { viewCache.cache.evictAll() }
        }
    }
}
