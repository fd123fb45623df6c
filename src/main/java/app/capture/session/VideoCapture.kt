/*
 * Periodically renders the app's root views into image files while recording is enabled, and
 * groups those frames into time-bounded batches that are handed to the upload handler.
 * startNewRecording, called directly or through the batch executor, either keeps the current batch
 * or sets up a new one. startVideoSequence then schedules a fixed-rate capture task on
 * frameExecutor. Each capture tick checks window activity, renders and saves a frame, appends a
 * VideoBatch timing entry, and queues a new recording once the batch outlives its maximum
 * duration. The capture threads and the batch thread share batchFrames, batchStartTime and
 * frameIndex, and lock guards every replacement of the batch list.
 */
package app.capture.session

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.view.Window
import app.capture.overlay.FrameRenderer
import app.capture.overlay.ViewTreeHolder.RootNode
import app.capture.overlay2.CaptureSize
import app.capture.overlay2.VideoSequenceFactory
import app.capture.task.TaskQueueHandler
import sdk.core.internal.ServiceLocator
import app.json.JsonSerializer
import app.json.JsonDeserializer
import app.json.JsonName
import app.json.JsonSerializable
import app.json.util.JsonArrayConverter
import app.rendering.metrics.FrameMetricsCollector
import app.screen.ErrorLogger
import app.screen.FileUtils
import app.screen.Logger
import app.screen.SdkState
import app.screen.UnityCheck
import app.screen.WindowUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sdk.core.SdkConfig
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * VideoCapture responsible for execution of video sequences
 * It can save and remove screen captures
 */
@SuppressLint("DefaultLocale")
class VideoCapture {

    /**
     * Collaborators are resolved lazily from the service locator on first use, so constructing
     * VideoCapture does not touch them.
     */
    private val tracker by lazy { ServiceLocator.trackingHandler() }
    private val uploadApiHandler by lazy { ServiceLocator.uploadApiHandler() }
    private val ssHandler by lazy { ServiceLocator.nativeScreenshotHandler() }
    private val sessionHandler by lazy { ServiceLocator.sessionHandler() }
    private val screenLifecycleHandler by lazy { ServiceLocator.screenLifecycleHandler() }
    /**
     * This is a var because cancelVideoCapture shuts it down and a shut-down executor rejects new
     * tasks, so startVideoSequence creates a replacement.
     */
    private var frameExecutor = ScheduledThreadPoolExecutor(2)
    /**
     * Runs startNewRecording off the caller's thread and is never shut down in this class.
     */
    private var batchExecutor = ScheduledThreadPoolExecutor(2)
    /**
     * An empty value means no screen has been recorded yet, and setupNewBatch then skips finishing
     * a previous video.
     */
    private var lastScreenName = AtomicReference("")
    /**
     * Set by startVideoSequence and cleared by cancelVideoCapture; the capture task does nothing
     * while it is false.
     */
    private val capturing = AtomicBoolean(false)
    /**
     * Zero-based index of the next frame in the current batch, used for the frame file path and
     * the VideoBatch file name.
     */
    private var frameIndex = AtomicInteger(0)
    /**
     * Zero means no recording has started yet, which startNewRecording checks; otherwise it holds
     * the batch start time in milliseconds.
     */
    var batchStartTime = AtomicLong(0)
    private var batchFrames = ArrayList<VideoBatch>()
    /**
     * Futures of scheduled capture tasks, kept so cancelVideoCapture can cancel them.
     */
    private var pendingFrames = ArrayList<Future<*>>()
    private var activeSequences = AtomicInteger(0)
    /**
     * Starts at 0, so the first idle tick always counts as a long idle and forces a frame.
     */
    private var lastFrameTime = AtomicLong(0L)
    /**
     * Frames still owed even when no window looks changed; it is set to 1 on long idle and lowered
     * by one per saved frame, and any value at or below zero counts as none owed.
     */
    private val pendingCaptureCount = AtomicInteger(0)
    private var videoSize: CaptureSize? = null
    var frameWidth = 0
    var frameHeight = 0
    private var currentScreenName: String = ""
    /**
     * Screen name that the next batch setup will record, set through setNextScreenName.
     */
    private var nextScreenName: AtomicReference<String> = AtomicReference(currentScreenName)
    private val lock = Any()

    /**
     * Builds the task that frameExecutor runs once per frame interval; it saves a frame only when
     * something looks changed or a frame is owed.
     */
    private fun createCaptureRunnable(): Runnable {
        return Runnable {
            if (capturing.get()) {
                try {
                    val roots = ssHandler.collectRoots(sessionHandler.rootFilter())
                    // Window timing is only consulted on the Unity platform and on API 24 or
                    // higher, the level getWindowVisibility targets.
                    val canCheckWindows = UnityCheck.isUnity(SdkConfig.Dimens.platform()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    // Without window timing data every root counts as changed
                    val generatedVisibilityArray = if (canCheckWindows) {
                        getWindowVisibility(getWindows(roots))
                    } else {
                        BooleanArray(size = roots.size, init = { true })
                    }

                    // One changed root or one owed frame is enough to capture.
                    val appIsActive = generatedVisibilityArray.any { it } || pendingCaptureCount.get() > 0

                    if (!appIsActive) {
                        // The idle branch only marks a frame as owed and returns; the frame itself
                        // is taken on the next tick, once pendingCaptureCount is above zero.
                        if (System.currentTimeMillis() - lastFrameTime.get() > IDLE_CAPTURE_INTERVAL) {
                            Logger.log(4, "VIDEO_FRAME", "Force frame capture on long idle.")
                            pendingCaptureCount.set(1)
                        } else {
                            Logger.log(4, "VIDEO_FRAME", "App is idle -> do not catch new frame.")
                        }

                        return@Runnable
                    }

                    Logger.log(4, "VIDEO_FRAME", "Should capture new frame.")

                    // While the renderer is busy the whole tick is skipped and the owed count is
                    // left alone, so the frame is retried on the next tick.
                    if (!FrameRenderer.isBusy()) {
                        captureFrameAndStoreIt(roots, generatedVisibilityArray)
                        // This must run after the frame is saved: the file path reads frameIndex,
                        // and recordBatchFrame then increments it for the next frame.
                        recordBatchFrame()
                        checkIdleTimeout()
                        reportSessionUrl()
                        lastFrameTime.set(System.currentTimeMillis())
                        pendingCaptureCount.set(pendingCaptureCount.get() - 1)
                    }
                } catch (exception: Exception) {
                    ErrorLogger.log(4, TAG, exception)
                }
            }
        }
    }

    /**
     * A null configured duration, or one outside the SDK minimum and maximum, falls back to the
     * default. Once more than that many milliseconds have passed since batchStartTime, a forced
     * new batch is queued on the batch executor.
     */
    private fun checkIdleTimeout() {
        val configuredDuration = SdkState.getOptions()?.maxRecordDuration?.toLong()

        val duration = if (null == configuredDuration
            || configuredDuration < SdkConfig.Dimens.minRecordDuration()
            || configuredDuration > SdkConfig.Dimens.maxRecordDuration()
        ) SdkConfig.Dimens.defaultRecordDuration() else configuredDuration

        val timeToRestartRecording = System.currentTimeMillis() - batchStartTime.get() > duration

        if (timeToRestartRecording) {
            startNewRecordingAsync(true)
        }
    }

    // Passes the session URL to Crashlytics when it is on the classpath
    private fun reportSessionUrl() {
        // The class is looked up by reflection, so there is no compile-time dependency; if it is
        // absent, the exception is caught and logged.
        if (SdkState.isCrashlyticsEnabled() && SdkState.getSdkInitResponse()?.playUrl != null) {
            try {
                val method = Class.forName("com.crashlytics.android.Crashlytics")
                        .getMethod("setString", String::class.java, String::class.java)
                method.invoke(null,
                        "Smartlook session URL: "
                        , SdkState.getSdkInitResponse()!!.playUrl
                )
            } catch (exception: Exception) {
                ErrorLogger.log(-1, TAG, exception)
            }
        }
    }

    /**
     * The first entry's duration is measured from the batch start, and each later entry's from the
     * previous entry's generalTime; for example, a batch started at 1000 with frames at 1100 and
     * 1133 gives durations 100 and 33.
     */
    private fun recordBatchFrame(): Unit = synchronized(lock) {
        val currentTime = System.currentTimeMillis()

        if (batchFrames.isEmpty()) {
            batchFrames.add(VideoBatch(
                    batchFrameNumber = frameIndex.get()
                    , duration = currentTime - batchStartTime.get()
                    , generalTime = currentTime))
        } else {
            val lastFrame = batchFrames[batchFrames.lastIndex]

            batchFrames.add(VideoBatch(
                    batchFrameNumber = frameIndex.get()
                    , duration = currentTime - lastFrame.generalTime
                    , generalTime = currentTime))
        }

        frameIndex.incrementAndGet()
    }

    /**
     * Integer division: 30 fps gives a 33 ms period. The frame rate must not be zero or this throws.
     */
    private fun getFrameIntervalMillis(): Long = 1000L / SdkState.getSdkFrameRate()

    /**
     * Starts capture only when none is running and the session allows recording; an initial delay
     * of 0 takes the first frame at once.
     */
    private fun startVideoSequence() {
        Logger.log(4, TAG, "captureVideoSequenceIfPossible()")
        if (!capturing.get() && sessionHandler.isRecordingEnabled()) {
            capturing.set(true)
            if (frameExecutor.isShutdown) {
                frameExecutor = ScheduledThreadPoolExecutor(2)
            }

            videoSize = VideoSequenceFactory.getMaxVideoSize()

            Logger.log(-1, "TAG", "Going to capture new sequence with videoSize: " + videoSize!!.width + "x" + videoSize!!.height + "]")
            activeSequences.incrementAndGet()
            // The future is kept so cancelVideoCapture can cancel this task.
            pendingFrames.add(frameExecutor.scheduleAtFixedRate(createCaptureRunnable(), 0, getFrameIntervalMillis(), TimeUnit.MILLISECONDS))
        }
    }

    fun isSequenceActive() = activeSequences.get() != 0

    /**
     * Only the remembered screen name changes, and frames keep going into the current batch.
     */
    private fun keepSameBatch(screenName: String) {
        Logger.log(4, TAG, "keepSameBatch(): screenName=[$screenName]")
        lastScreenName.set(screenName)
    }

    /**
     * Writes two files named after the session's last frame number: a text list of file names with
     * durations in seconds, and a JSON array of the VideoBatch entries.
     */
    private fun writeBatchConfiguration(sessionKey: String) {
        // The list is copied and replaced under the lock recordBatchFrame takes, so frames
        // recorded from now on go to a new batch and not into this file.
        val configurationSession = synchronized(lock) { ArrayList(batchFrames).also { batchFrames = ArrayList() } }

        var config = ""
        for (video in configurationSession) {
            // Milliseconds are turned into seconds; for example, 33 becomes "0.033".
            val duration = (video.duration.toFloat() / 1000f).toString()
            config += "\nfileName '" + video.fileName + "'\nduration " + duration + " \n"
        }
        val session = sessionHandler.getMemoryCachedSession(sessionKey)
        // frameCount() - 1 is the index of the current recording, the same number
        // stopVideoCaptureAndCreateVideo passes to the upload.
        val frameNumber = session.frameCount() - 1
        FileUtils.write(config, FileUtils.textFile(true, sessionKey, frameNumber))
        FileUtils.write(JsonSerializer.getInstance().toJson(configurationSession), FileUtils.batchConfigFile(true, sessionKey, frameNumber))
    }

    fun setNextScreenName(screenName: String) {
        nextScreenName.set(screenName)
    }

    fun startNewRecordingAsync(forceNewBatch: Boolean) {
        batchExecutor.execute { startNewRecording(forceNewBatch) }
    }

    /**
     * Holds lock for the whole decision, so recordBatchFrame waits. Within batchInterval of the
     * batch start, only the screen name is updated. Synchronized locks are reentrant, so the
     * nested writeBatchConfiguration on this thread does not block.
     */
    fun startNewRecording(forceNewBatch: Boolean) {
        synchronized(lock) {
            Logger.log(4, TAG, "startNewRecording(): currentRecordedScreen=[" + lastScreenName.get() + "] screenName=[" + nextScreenName.get() + "]")

            // On the very first call the timestamp is set and control falls through to a new
            // batch.
            if (batchStartTime.get() == 0L) {
                batchStartTime.set(System.currentTimeMillis())
            } else {
                val currentDiff = System.currentTimeMillis() - batchStartTime.get()
                if (currentDiff < SdkConfig.Dimens.batchInterval()) {
                    keepSameBatch(nextScreenName.get())
                    return
                }
            }

            // setupNewBatch cancels the running capture, which lets startVideoSequence schedule the
            // one new capture task right after.
            setupNewBatch(nextScreenName.get(), forceNewBatch)
            startVideoSequence()
        }
    }

    fun saveFrame(sessionKey: String, last: Boolean, frameNumber: Int) {
        uploadApiHandler.uploadSession(sessionKey, last, frameNumber)
    }

    /**
     * Schedules a non-final upload and passes the frame number as a string.
     */
    private fun recordFrameOnly(sessionKey: String, frameNumber: Int) {
        uploadApiHandler.scheduleUpload(sessionKey, false, frameNumber.toString())
    }

    /**
     * A previous video is finished when a screen was already recorded and either the name changed
     * or a new batch is forced. For example, going from "Home" to "Home" finishes a video only
     * when forceNewBatch is true.
     */
    private fun setupNewBatch(screenName: String, forceNewBatch: Boolean) {
        Logger.log(4, TAG, "setupNewBatch(): screenName=[$screenName] forceNewBatch=[$forceNewBatch]")

        // Capture is stopped before the index and start time are reset, so no tick writes into the
        // new batch with stale values.
        cancelVideoCapture()

        val currentTime = System.currentTimeMillis()
        frameIndex.set(0)
        batchStartTime.set(currentTime)

        if ((lastScreenName.get() != "" && lastScreenName.get() != screenName)
                || (forceNewBatch && lastScreenName.get() != "")) {
            Logger.log(4, TAG, "setupNewBatch(): stop video capture and create video")
            val sessionKey = sessionHandler.sessionName
            // This writes out and empties the current batch list before it is replaced below.
            stopVideoCaptureAndCreateVideo(false, sessionKey, false)
        }

        sessionHandler.setBatchStartTime(currentTime)
        batchFrames = ArrayList()
        lastScreenName.set(screenName)
    }

    /**
     * The path combines session name, session index and frameIndex, and the bitmap is saved at
     * quality 100.
     */
    private fun captureFrameAndStoreIt(rootNodes: List<RootNode>, rootNodesVisibility: BooleanArray) {
        val frameFile = FileUtils.frameFile(true, sessionHandler.sessionName, sessionHandler.sessionIndex, frameIndex.get())
        Logger.log(-1, TAG, String.format("captureFrameAndStoreIt(): path=[%s]", frameFile.path))
        FileUtils.saveBitmap(renderFrame(rootNodes, rootNodesVisibility, sessionHandler.getRotation()), 100, frameFile)
    }

    /**
     * Computes the bounds of all roots, fits them into videoSize for the rotation, renders with
     * the session's view and class lists, and rotates the result.
     */
    private fun renderFrame(rootNodes: List<RootNode>, rootNodesVisibility: BooleanArray, rotation: Int): Bitmap {
        if (videoSize == null) {
            videoSize = VideoSequenceFactory.getMaxVideoSize()
        }

        val screenSize = VideoSequenceFactory.computeBounds(rootNodes)
        val captureSize = VideoSequenceFactory.fitVideoSize(videoSize!!, rotation, screenSize)

        // The frame dimensions are set only once, from the first rendered frame, and reported to
        // SdkState.
        if (frameWidth == 0 || frameHeight == 0) {
            frameHeight = captureSize.width
            frameWidth = captureSize.height
            SdkState.setSdkVideoSize(captureSize)
        }
        val start = System.currentTimeMillis()
        val result = FrameRenderer.renderer().render(rootNodes
                , screenSize
                , captureSize
                , rootNodesVisibility
                , sessionHandler.getBlacklistedViews()
                , sessionHandler.getWhitelistedViews()
                , sessionHandler.getBlacklistedClasses())
        Logger.logPerformance(4, TAG, "[PERFORMANCE] Frame capture took: " + (System.currentTimeMillis() - start))

        return VideoSequenceFactory.rotateBitmap(result, rotation)
    }

    /**
     * The executor is shut down and its futures cancelled, with interruption, only while it is
     * running. The capture flag, frame index and batch start time are reset in every case.
     */
    fun cancelVideoCapture() {
        Logger.log(4, TAG, "cancelVideoCapture()")
        if (!frameExecutor.isShutdown) {
            frameExecutor.shutdownNow()
            for (future in pendingFrames) future.cancel(true)
            activeSequences.set(0)
            pendingFrames = ArrayList()
        }
        capturing.set(false)
        frameIndex.set(0)
        batchStartTime.set(System.currentTimeMillis())
    }

    fun deleteSession(sessionKey: String) {
        FileUtils.delete(FileUtils.sessionFiles(true, false, sessionKey))
    }

    fun deleteSessionFrame(sessionKey: String, frameNumber: Int) {
        FileUtils.delete(FileUtils.sessionFiles(true, false, sessionKey, frameNumber.toString()))
    }

    /**
     * When the session has a recording, it flushes tracking unless final, marks the recording
     * finished with the display size (0 when unknown), writes the batch configuration and uploads
     * unless handling a crash. Otherwise the session files are deleted.
     */
    fun stopVideoCaptureAndCreateVideo(handleCrash: Boolean, sessionKey: String, isFinal: Boolean) {
        Logger.log(4, TAG, String.format("stopVideoCaptureAndCreateVideo(): handleCrash=[%b] sessionKey=[%s] isFinal=[%b]", handleCrash, sessionKey, isFinal))
        cancelVideoCapture()

        if (sessionHandler.getMemoryCachedSession(sessionKey).hasRecording()) {
            if (!isFinal) {
                tracker.flush(isFinal, handleCrash, sessionKey)
            }

            Logger.log(4, TAG, "stopVideoCaptureAndCreateVideo(): going to save record")
            sessionHandler.getMemoryCachedSession(sessionKey).setRecordingFinished(isFinal,
                    screenLifecycleHandler.displaySize()?.x?.toFloat() ?: 0f, screenLifecycleHandler.displaySize()?.y?.toFloat() ?: 0f)

            Logger.log(4, TAG, "stopVideoCaptureAndCreateVideo(): going to write configuration")
            writeBatchConfiguration(sessionKey)
            if (!handleCrash) {
                uploadApiHandler.uploadSession(sessionKey, false, sessionHandler.getMemoryCachedSession(sessionKey).frameCount() - 1)
            }
        } else {
            deleteSession(sessionKey)
        }
    }

    /**
     * A frame not to be saved has its files deleted and its upload cancelled; otherwise the cached
     * session decides whether to schedule it, delete it or leave it.
     */
    fun handleFrame(sessionKey: String, saveFrame: Boolean, frameNumber: Int) {
        if (!saveFrame) {
            deleteSessionFrame(sessionKey, frameNumber)
            uploadApiHandler.cancelUpload(sessionKey)
        } else {
            if (sessionHandler.getMemoryCachedSession(sessionKey).shouldSaveFrame(frameNumber)) {
                recordFrameOnly(sessionKey, frameNumber)
            } else if (sessionHandler.getMemoryCachedSession(sessionKey).shouldDeleteFrame(frameNumber)) {
                deleteSessionFrame(sessionKey, frameNumber)
                uploadApiHandler.cancelUpload(sessionKey)
            }
        }
    }

    /**
     * Returns one entry per root in the same order, possibly null, so the indices line up with the
     * visibility array.
     */
    private fun getWindows(rootViews: List<RootNode>): List<Window?> {
        val windows = ArrayList<Window?>()
        for (rootView in rootViews) {
            windows.add(WindowUtils.windowOf(rootView.view))
        }
        return windows
    }

    // A window counts as changed when its start time is unknown or recent
    @TargetApi(Build.VERSION_CODES.N)
    private fun getWindowVisibility(windows: List<Window?>): BooleanArray {
        val currentTime = System.currentTimeMillis()
        val result = BooleanArray(windows.size)

        for ((index, window) in windows.withIndex()) {
            val windowStartTime = FrameMetricsCollector.getWindowStartTime(window)

            // For example, a window started 1 s ago is marked changed because that is under 3000
            // ms, while one started 5 s ago is not.
            result[index] = windowStartTime == null || currentTime - windowStartTime < BATCH_INTERVAL_MILLIS
        }

        return result
    }

    /**
     * One timing entry of a batch: the frame file name, its display duration in milliseconds and
     * its wall-clock capture time.
     */
    class VideoBatch : JsonSerializable {
        var fileName: String
        var duration: Long
        var generalTime: Long

        /**
         * Builds the file name from the frame number, so frame 7 becomes "7.jpg".
         */
        constructor(batchFrameNumber: Int, duration: Long, generalTime: Long) : this("$batchFrameNumber.jpg", duration, generalTime)

        constructor(fileName: String, duration: Long, generalTime: Long) {
            this.fileName = fileName
            this.duration = duration
            this.generalTime = generalTime
        }

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("fileName", fileName)
            jsonObject.put("duration", duration)
            jsonObject.put("generalTime", generalTime)

            return jsonObject
        }

        companion object VideoBatchJsonParser : JsonDeserializer<VideoBatch> {
            val fieldDescriptors: List<JsonName> = listOf(
                    JsonName("fileName", false),
                    JsonName("duration", false),
                    JsonName("generalTime", false)
            )

            /**
             * getString and getLong throw JSONException when a key is missing, so each of the
             * three fields is required.
             */
            @Throws(JSONException::class)
            override fun fromJson(jsonObject: JSONObject): VideoBatch = VideoBatch(
                    fileName = jsonObject.getString("fileName")
                    , duration = jsonObject.getLong("duration")
                    , generalTime = jsonObject.getLong("generalTime")
            )

            @Throws(JSONException::class)
            @JvmStatic
            fun parseBatch(batchJsonArray: JSONArray): List<VideoBatch> = JsonArrayConverter.toJsonObjects(batchJsonArray).map { fromJson(it) }
        }
    }

    companion object VideoBatchCompanion {
        private val TAG = VideoCapture::class.java.simpleName
        /**
         * Windows that started less than this long ago (3000 ms) count as changed.
         */
        private val BATCH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3)
        /**
         * After this long without a frame (120000 ms), one frame is forced even when the app is
         * idle.
         */
        private val IDLE_CAPTURE_INTERVAL = TimeUnit.MINUTES.toMillis(2)
    }
}
