package com.milelia.sdk.recorder.api

import com.milelia.sdk.recorder.api.client.HttpClient
import com.milelia.sdk.recorder.api.client.http.HttpResponse
import com.milelia.sdk.recorder.api.client.http.Param
import com.milelia.sdk.recorder.api.client.http.batch.BatchItem
import com.milelia.sdk.recorder.api.client.http.request.BatchRequest
import com.milelia.sdk.recorder.api.client.http.request.HttpRequest
import app.net.model.CheckRequest
import app.net.model.CheckResponse
import app.net.model.GeneralResponse
import app.net.model.IdentifyRequest
import app.net.model.InitRequest
import app.net.model.InitResponse
import app.net.model.UpdateRequest
import app.json.JsonSerializer
import app.tracking.event.Event

/**
 * - Skickar och Tar emot Metadata till API
 * - RESTful API service layer
 */
class RecordApi {

    /**
     * onResponse is called for any status the client reports, with a body that may be null.
     * onFailure is used only when the client raises an exception.
     */
    interface Callback<T> {
        fun onResponse(code: Int, response: T?)
        fun onFailure(e: Exception)
    }

    /**
     * The client is built on the first send and then shared by every call on this RecordApi
     * instance.
     */
    private val httpClient: HttpClient by lazy { HttpClient() }

    private val jsonConversionHandler: JsonSerializer by lazy { JsonSerializer.getInstance() }

    companion object Defaults

    /**
     * Hämta status på inspelning från Api Server
     */
    fun checkRecord(
            request: CheckRequest,
            callback: Callback<CheckResponse>) {

        // Konstruera json data
        val json = jsonConversionHandler.toJson(request)

        // Konstruera http förfrågan och skicka till web server med json data
        val r = HttpRequest.create("rec/check/mobile/", json)

        httpClient.send(r, object: HttpClient.Callback {
            override fun onSuccess(response: HttpResponse) {
                // Konstruera Model Object av json data från server
                val checkResponse = CheckResponse.fromJson(response.body)
                // The status code is not checked here. An error status is still passed on with
                // whatever fromJson returns, and the callback decides if it counts as success.
                callback.onResponse(response.code, checkResponse)
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })

    }

    /**
     * Ladda upp inspelning till API Server
     */
    fun uploadRecords(
            sessionId: String,
            events: List<Event>,
            params: List<Param>,
            callback: Callback<GeneralResponse>) {

        // Konstruera json data
        val json = jsonConversionHandler.toJson(events)

        // Konstruera http förfrågan och skicka till web server med json data
        val r = HttpRequest.createWithEvents(sessionId, json, params = params)

        // The whole event list is sent as one JSON array in a single request for the given
        // session.
        httpClient.send(r, object: HttpClient.Callback {
            override fun onSuccess(response: HttpResponse) {
                // Konstruera Model Object av json data från server
                val generalResponse = GeneralResponse.fromJson(response.body)
                callback.onResponse(response.code, generalResponse)
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Initiera Inspelning mot servern
     */
    fun initRecord(
            request: InitRequest,
            params: List<Param>,
            callback: Callback<InitResponse>) {

        // Konstruera json data
        val json = jsonConversionHandler.toJson(request)

        // Konstruera http förfrågan och skicka till web server med json data
        val r = HttpRequest.create("rec/init/mobile/", json, params = params)

        // Only init, upload and batch pass caller params. Check, identify and update send just the
        // JSON body.
        httpClient.send(r, object : HttpClient.Callback {
            override fun onSuccess(response: HttpResponse) {
                val initResponse = InitResponse.fromJson(response.body)
                callback.onResponse(response.code, initResponse)
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Informera apiServern om applikationens aktiv användare
     */
    fun identifyUser(
            request: IdentifyRequest,
            callback: Callback<GeneralResponse>) {

        // Konstruera json data
        val json = jsonConversionHandler.toJson(request)

        // Konstruera http förfrågan och skicka till web server med json data
        val r = HttpRequest.create("rec/identify/", json)

        httpClient.send(r, object : HttpClient.Callback {

            override fun onSuccess(response: HttpResponse) {

                // The body is parsed whatever the status code is. Error responses still go through
                // fromJson.
                val generalResponse = GeneralResponse.fromJson(response.body)

                callback.onResponse(response.code, generalResponse)
            }

            override fun onFailure(e: Exception) {

                callback.onFailure(e)

            }
        })
    }

    /**
     * Informera api Server om pågående inspelning
     */
    fun updateRecord(
            request: UpdateRequest,
            callback: Callback<GeneralResponse>) {

        // Konstruera json data
        val json = jsonConversionHandler.toJson(request)

        // Konstruera http förfrågan och skicka till web server med json data
        val r = HttpRequest.create("rec/update/", json)

        httpClient.send(r, object : HttpClient.Callback {
            override fun onSuccess(response: HttpResponse) {
                // The parsed response goes to the caller with its status. It may be null or not
                // ok, so it needs the same checks as the other calls.
                val generalResponse = GeneralResponse.fromJson(response.body)
                callback.onResponse(response.code, generalResponse)
            }
            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * Skicka batch-förfrågan till API Server
     */
    fun submitBatch(
            sessionId: String,
            items: List<BatchItem>,
            params: List<Param>,
            callback: Callback<Void>) {

        // Konstruera http förfrågan och skicka till web server
        val r = BatchRequest.create(sessionId, items, params)

        httpClient.send(r, object : HttpClient.Callback {

            override fun onSuccess(response: HttpResponse) {
                // This request never parses the body, so the callback always gets null as its
                // response. Only the status code tells the caller how the batch went.
                callback.onResponse(response.code, null)
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

}
