/*
 * Turns RecordApi callbacks into a two-outcome listener: success needs HTTP 200, a parsed body and
 * its ok flag.
 */
package com.milelia.sdk.recorder.api

import app.net.model.BaseResponse

/**
 * RESTful Callback Adapter
 * Implementera adaptern för att lyssna efter onSuccess | onFailure
 */
class ResponseAdapter<T : BaseResponse>(
        private val listener: ResponseAdapter.Listener<T>)
    : RecordApi.Callback<T> {

    interface Listener<T> {
        fun onSuccess(response: T)
        fun onFailure()
    }

    companion object Defaults

    override fun onResponse(code: Int, response: T?) {
        // A 200 whose body has ok false still counts as failure.
        if (code == 200 && response != null && response.ok) {
            listener.onSuccess(response)
        } else {
            listener.onFailure()
        }
    }

    /**
     * The exception is dropped; listeners get no cause.
     */
    override fun onFailure(e: Exception) {
        listener.onFailure()
    }

}
