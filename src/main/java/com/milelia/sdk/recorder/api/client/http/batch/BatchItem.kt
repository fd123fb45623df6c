package com.milelia.sdk.recorder.api.client.http.batch

import java.io.File

/** One file of a batch upload, sent as the multipart part [name]. */
data class BatchItem(val name: String, val file: File, val contentType: String)
