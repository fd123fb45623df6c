/*
 * Runs uploads one at a time on a single worker thread, in the order they were submitted. Futures
 * are tracked per session in queued, so cancelUpload can drop them. A task whose session has no
 * sid, or whose response fails, is stored in failed with its files left on disk. Such a task runs
 * again only when retryFailed resubmits it. submit, keep, cancelUpload and retryFailed share this
 * object's lock.
 */
package app.capture.task

import app.net.model.EventsRequest
import app.net.model.GeneralResponse
import app.screen.FileUtils
import app.screen.Logger
import com.milelia.sdk.recorder.api.RecordApi
import com.milelia.sdk.recorder.api.client.http.Param
import com.milelia.sdk.recorder.api.client.http.batch.BatchItem
import sdk.core.internal.ServiceLocator
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Uploads on a worker thread: tracked events through RecordApi.uploadRecords and closed records
 * (frames and batch configuration) through RecordApi.submitBatch. Uploaded files are deleted; the
 * files of a failed upload are kept and the upload is tried again by [retryFailed].
 */
class TaskQueueHandler {

    private val tag = TaskQueueHandler::class.java.simpleName
    /**
     * One thread, so uploads never overlap and start in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val restHandler by lazy { ServiceLocator.restHandler() }
    private val sessionHandler by lazy { ServiceLocator.sessionHandler() }
    /**
     * Keyed by session name; finished futures are pruned only on the next submit for the same
     * session.
     */
    private val queued = HashMap<String, MutableList<Future<*>>>()
    /**
     * Insertion-ordered, so retryFailed resubmits sessions in the order they first failed.
     */
    private val failed = LinkedHashMap<String, MutableList<Runnable>>()

    /**
     * Uploads [request]'s events for record [recordKey] of the current session, then deletes
     * [file] (a file or folder) and [files].
     */
    fun enqueue(file: File?, files: Array<File>?, request: EventsRequest, last: Boolean, recordKey: String) {
        // Read at enqueue time, so the task uploads to this session even if the current session
        // changes before it runs.
        val sessionName = sessionHandler.sessionName
        submit(sessionName, object : Runnable {
            override fun run() {
                val session = sessionHandler.getMemoryCachedSession(sessionName)
                // Without a server sid the task is parked in failed and waits for retryFailed.
                val sid = session.sid ?: return keep(sessionName, this)
                // The rid parameter is left out when the record has no rid yet.
                val params = recordParams(session.getRecord(recordKey)?.rid, recordKey, last)
                val task = this
                restHandler.uploadRecords(sid, request.events, params, object : RecordApi.Callback<GeneralResponse> {
                    override fun onResponse(code: Int, response: GeneralResponse?) {
                        // Needs both a 200 and ok=true: a 200 with ok false keeps the task and the
                        // files.
                        if (code == 200 && response?.ok == true) {
                            file?.let { FileUtils.delete(it) }
                            files?.forEach { FileUtils.delete(it) }
                        } else keep(sessionName, task)
                    }

                    override fun onFailure(e: Exception) = keep(sessionName, task)
                })
            }
        })
    }

    /** Uploads the frames and batch configuration of record [frameNumber] of session [sessionKey]. */
    fun uploadSession(sessionKey: String, last: Boolean, frameNumber: Int) {
        submit(sessionKey, object : Runnable {
            override fun run() {
                val session = sessionHandler.getMemoryCachedSession(sessionKey)
                val sid = session.sid ?: return keep(sessionKey, this)
                // The sdk_cache/video/<session>/<frameNumber> folder that holds the frames and the
                // config files.
                val folder = FileUtils.sessionFiles(true, false, sessionKey, frameNumber.toString())
                // Sorted by name as text, so "10.jpg" comes before "2.jpg".
                val items = (folder.listFiles() ?: emptyArray()).sortedBy { it.name }.map {
                    // Only .jpg files go as image/jpeg; config.txt and config.json go as
                    // text/plain.
                    BatchItem(it.name, it, if (it.name.endsWith(".jpg")) "image/jpeg" else "text/plain")
                }
                // An empty or missing folder sends nothing and is not kept for retry.
                if (items.isEmpty()) return
                val params = recordParams(session.getRecord(frameNumber.toString())?.rid, frameNumber.toString(), last)
                val task = this
                restHandler.submitBatch(sid, items, params, object : RecordApi.Callback<Void> {
                    override fun onResponse(code: Int, response: Void?) {
                        // Only a 200 deletes the whole record folder; any other code keeps it for
                        // retry.
                        if (code == 200) FileUtils.delete(folder) else keep(sessionKey, task)
                    }

                    override fun onFailure(e: Exception) = keep(sessionKey, task)
                })
            }
        })
    }

    /**
     * Throws NumberFormatException when frameNumber is not a number.
     */
    fun scheduleUpload(sessionKey: String, last: Boolean, frameNumber: String) =
        uploadSession(sessionKey, last, frameNumber.toInt())

    /** Drops the queued and failed uploads of session [sessionKey]. */
    @Synchronized
    fun cancelUpload(sessionKey: String) {
        // cancel(false) lets a running task finish, and its callback can still add it back to
        // failed afterwards.
        queued.remove(sessionKey)?.forEach { it.cancel(false) }
        failed.remove(sessionKey)
    }

    /** Tries every failed upload again. */
    @Synchronized
    fun retryFailed() {
        // Snapshots and clears failed before resubmitting, so tasks that fail again are re-added
        // to an empty map.
        val retries = failed.entries.flatMap { entry -> entry.value.map { entry.key to it } }
        failed.clear()
        retries.forEach { (sessionKey, task) -> submit(sessionKey, task) }
    }

    @Synchronized
    private fun submit(sessionKey: String, task: Runnable) {
        val futures = queued.getOrPut(sessionKey) { ArrayList() }
        futures.removeAll { it.isDone }
        futures.add(executor.submit(task))
    }

    @Synchronized
    private fun keep(sessionKey: String, task: Runnable) {
        // Logged under aspect -1.
        Logger.log(-1, tag, "Upload failed, files kept for session $sessionKey")
        failed.getOrPut(sessionKey) { ArrayList() }.add(task)
    }

    /**
     * rid "r1", key "0", last true gives rid=r1, record=0, last=true; a null rid gives only the
     * last two.
     */
    private fun recordParams(rid: String?, recordKey: String, last: Boolean): List<Param> =
        listOfNotNull(rid?.let { Param("rid", it) }, Param("record", recordKey), Param("last", last.toString()))
}
