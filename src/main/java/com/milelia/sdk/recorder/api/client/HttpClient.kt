/*
 * Queues every request on one shared single-thread executor, so requests run one at a time in the
 * order sent, and posts each outcome to the main looper. execute joins baseUrl, the path and the
 * URL-encoded params, POSTs the body with a 10 s connect and 30 s read timeout, and returns the
 * code and body text. Any thrown exception, a missing baseUrl included, reaches onFailure.
 */
package com.milelia.sdk.recorder.api.client

import android.os.Handler
import android.os.Looper
import com.milelia.sdk.recorder.api.client.http.HttpResponse
import com.milelia.sdk.recorder.api.client.http.request.HttpRequest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Sends requests with HttpURLConnection on a worker thread and reports on the main thread.
 */
class HttpClient {

    interface Callback {
        fun onSuccess(response: HttpResponse)
        fun onFailure(e: Exception)
    }

    companion object {
        /** The server the SDK talks to, e.g. "http://127.0.0.1:8080/"; a setting of the app. */
        @JvmStatic
        @Volatile
        var baseUrl: String? = null

        private val executor = Executors.newSingleThreadExecutor()
    }

    fun send(request: HttpRequest, callback: Callback) {
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val response = execute(request)
                mainHandler.post { callback.onSuccess(response) }
            } catch (e: Exception) {
                mainHandler.post { callback.onFailure(e) }
            }
        }
    }

    private fun execute(request: HttpRequest): HttpResponse {
        val base = baseUrl ?: throw IllegalStateException("No server base URL is set")
        val query = request.params.joinToString("&") {
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = URL(base.trimEnd('/') + "/" + request.path + if (query.isEmpty()) "" else "?$query")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", request.contentType)
            connection.outputStream.use { it.write(request.body) }
            val code = connection.responseCode
            // Codes of 400 and up are returned, not thrown, so they reach onSuccess; their body
            // comes from errorStream and is null when that stream is null.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return HttpResponse(code, body)
        } finally {
            connection.disconnect()
        }
    }
}
