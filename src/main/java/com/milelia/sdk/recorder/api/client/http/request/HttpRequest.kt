package com.milelia.sdk.recorder.api.client.http.request

import com.milelia.sdk.recorder.api.client.http.Param

/**
 * A POST to [path] (relative to the client's base URL) with its query [params] and body.
 */
open class HttpRequest(
    val path: String,
    val params: List<Param>,
    val contentType: String,
    val body: ByteArray
) {
    companion object {
        /**
         * toByteArray encodes as UTF-8, matching the declared charset.
         */
        fun create(path: String, json: String, params: List<Param> = emptyList()): HttpRequest =
            HttpRequest(path, params, "application/json; charset=utf-8", json.toByteArray())

        /** The events of session [sessionId], as one JSON array. */
        fun createWithEvents(sessionId: String, json: String, params: List<Param> = emptyList()): HttpRequest =
            create("rec/events/$sessionId/", json, params)
    }
}
