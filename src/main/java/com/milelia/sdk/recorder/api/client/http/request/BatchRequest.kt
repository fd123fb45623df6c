/*
 * Builds the whole multipart body in memory before sending: for each BatchItem a part header with
 * its name, file name and content type, then the file bytes, and finally the closing boundary. The
 * request posts to rec/batch/<sessionId>/.
 */
package com.milelia.sdk.recorder.api.client.http.request

import com.milelia.sdk.recorder.api.client.http.Param
import com.milelia.sdk.recorder.api.client.http.batch.BatchItem
import java.io.ByteArrayOutputStream

/**
 * A multipart/form-data upload of the files of one record of session [sessionId].
 */
class BatchRequest private constructor(path: String, params: List<Param>, boundary: String, body: ByteArray) :
    HttpRequest(path, params, "multipart/form-data; boundary=$boundary", body) {

    companion object {
        fun create(sessionId: String, items: List<BatchItem>, params: List<Param>): BatchRequest {
            val boundary = "----batch" + System.nanoTime()
            val out = ByteArrayOutputStream()
            for (item in items) {
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"${item.name}\"; " +
                        "filename=\"${item.file.name}\"\r\nContent-Type: ${item.contentType}\r\n\r\n").toByteArray())
                // The file is read inside create, so a missing or unreadable file throws here,
                // before any request exists.
                out.write(item.file.readBytes())
                out.write("\r\n".toByteArray())
            }
            out.write("--$boundary--\r\n".toByteArray())
            return BatchRequest("rec/batch/$sessionId/", params, boundary, out.toByteArray())
        }
    }
}
