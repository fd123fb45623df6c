package com.milelia.sdk.recorder.api.client.http

/** One query parameter of a request. */
data class Param(val name: String, val value: String)
