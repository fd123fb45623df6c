package com.milelia.sdk.recorder.api.client.http

/** The status code and body text of an answer. */
class HttpResponse(val code: Int, val body: String?)
