/*
 * Drives the session handshake with the record API. createSession sends a check request, and its
 * result decides whether the session is only saved, activated or handled by a fallback. Activation
 * saves the check response, may send an identify call, saves the session and then requests an init
 * record, whose response is stored. Every step writes to the cache handler or the session handler,
 * picked by the useCache flag passed along each call. Failed or incomplete responses clear the
 * cache on the cache path; on the other path they schedule a delayed retry through the session
 * handler.
 */
package app.session.sync

import com.milelia.sdk.recorder.analytics.AppState
import com.milelia.sdk.recorder.api.client.http.Param
import app.net.model.CheckRequest
import app.net.model.CheckResponse
import app.net.model.InitRequest
import app.net.model.InitResponse
import app.net.model.IdentifyRequest
import app.net.model.UpdateRequest
import sdk.core.internal.ServiceLocator
import app.screen.Logger
import app.screen.SdkState
import android.os.Handler
import com.milelia.sdk.recorder.api.RecordApi
import com.milelia.sdk.recorder.api.ResponseAdapter
import java.util.concurrent.TimeUnit

class SessionSync : SessionAccess() {

    private val restHandlerLazy: Lazy<RecordApi> = lazy { ServiceLocator.restHandler() }
    private val restHandler get() = restHandlerLazy.value

    fun createSession(useCache: Boolean) {
        val sdkSettingVid = SdkState.getSdkSettingVid()
        val req = CheckRequest(
            SdkState.getSettingKey(),
            sdkSettingVid,
            SdkState.getSessionCustomUserId(),
            SdkState.getSessionCustomUserProps()
        )
        restHandler.checkRecord(req, ResponseAdapter(object : ResponseAdapter.Listener<CheckResponse> {
            override fun onSuccess(response: CheckResponse) {
                // A null vid with recording disallowed only stores the response; a null vid with
                // recording allowed is handled as a failure; any non-null vid activates the
                // session.
                if (response.vid == null && !response.isRecordingAllowed) {
                    persistSession(response, useCache)
                } else if (response.vid == null) {
                    fallbackAfterCheckFailure(useCache)
                } else {
                    activateSession(useCache, response)
                }
            }

            override fun onFailure() {
                fallbackAfterCheckFailure(useCache)
            }
        }))
    }

    fun syncSession(useCache: Boolean) {
        // Passes the fixed rectype "0", the same value the check-failure retry passes to
        // requestRefresh.
        requestSession(useCache, "0")
    }

    /**
     * Returns null, so nothing is sent, when findSession finds no session or SdkState has no vid.
     * On the cache path the sid comes from the cache handler; otherwise from currentSid, falling
     * back to the sid of the init response that applyRecord stored in SdkState.
     */
    private fun buildSessionRequest(useCache: Boolean): Pair<InitRequest, List<Param>>? {
        val session = findSession(useCache)
        if (session != null) {
            val sid =
                if (useCache) cacheHandler.sid else (sessionHandler.currentSid ?: SdkState.getSdkInitResponse()?.sid)
            val key = SdkState.getSettingKey()
            val vid = SdkState.getSdkSettingVid()
            if (vid != null) {
                val init = InitRequest(key, vid, session.recording?.writerHost)
                val reqParams = listOf(Param("lookup", "find"), Param("sid", sid ?: ""))
                return init to reqParams
            }
        }
        return null
    }

    fun requestSession(useCache: Boolean, rectype: String) {
        val req = buildSessionRequest(useCache)
        if (req != null) {
            restHandler.initRecord(req.first, req.second, ResponseAdapter(object :
                ResponseAdapter.Listener<InitResponse> {
                override fun onSuccess(response: InitResponse) {
                    // A response missing either rid or sid is handled like an init failure, which
                    // may schedule a retry with the same rectype.
                    if (response.rid != null && response.sid != null) {
                        // Reads back the sid that was sent, so applyRecord can log when the server
                        // answers with a different one.
                        val lastSid = req.second.firstOrNull { it.name == "sid" }?.value
                        applyRecord(useCache, rectype, response, lastSid)
                    } else {
                        fallbackAfterInitFailure(useCache, rectype)
                    }
                }

                override fun onFailure() {
                    fallbackAfterCheckFailure(useCache)
                }
            }))
        }
    }

    fun syncNewSession() {
        if (shouldSkipIdentify()) {
            return
        }

        // Non-null here, because shouldSkipIdentify returns false only for a non-empty vid.
        val sdkSettingVid = SdkState.getSdkSettingVid()
        val req = IdentifyRequest(
            sdkSettingVid!!, SdkState.getSessionCustomUserId(), SdkState.getSessionCustomUserProps()
        )
        restHandler.identifyUser(req, ResponseAdapter(SessionStartCallback()))
    }

    fun refreshSession() {
        val appState = sessionHandler.currentAppState
        if (shouldSkipUpdate(appState)) {
            return
        }
        // Non-null here, because shouldSkipUpdate returned false.
        val req = buildRequest(appState!!)
        // buildRequest returns null when the sid or vid is null or empty; no request is sent then,
        // and the forced flag stays set.
        if (req != null) {
            restHandler.updateRecord(req, ResponseAdapter(SessionSettleCallback()))
        }
    }

    private fun scheduleDelayed(r: Runnable) {
        // Handler() binds to the Looper of the calling thread, so this must run on a thread that
        // has one; the runnable runs 4000 ms later on that thread.
        Handler().postDelayed(r, FALLBACK_DELAY_MILLIS)
    }

    private fun buildRequest(appState: AppState): UpdateRequest? {
        val sid = appState.sid
        val vid = appState.session?.vid
        if (sid == null || sid.isEmpty() || vid == null || vid.isEmpty()) {
            return null
        }
        return UpdateRequest(vid, sid, SdkState.getReferrerValue(), SdkState.getReferrerSource())
    }

    /**
     * Skips unless the referrer update is forced and the app state has a session; this is the
     * check that the !! in refreshSession relies on.
     */
    private fun shouldSkipUpdate(appState: AppState?) =
        !SdkState.isReferrerUpdateForced() || appState == null || appState.session == null

    /**
     * The cache path clears the cache at once. The other path retries requestRefresh with the same
     * rectype after the delay, but only when an app state exists and no refresh is running.
     */
    private fun fallbackAfterInitFailure(useCache: Boolean, rectype: String) {
        Logger.log(-1, TAG, "Init rest call failed and trying to fallback!")
        if (useCache) {
            cacheHandler.clear()
        } else {
            if (sessionHandler.currentAppState != null) {
                if (!sessionHandler.isRefreshing) {
                    scheduleDelayed(createFallbackRetry(rectype))
                }
            }
        }
    }

    /**
     * Works like fallbackAfterInitFailure, except that the retry uses the fixed rectype "0"
     * through createFallbackTask.
     */
    private fun fallbackAfterCheckFailure(useCache: Boolean) {
        Logger.log(-1, TAG, "Check rest call failed and trying to fallback!")
        if (useCache) {
            cacheHandler.clear()
        } else {
            if (sessionHandler.currentAppState != null) {
                if (!sessionHandler.isRefreshing) {
                    scheduleDelayed(createFallbackTask())
                }
            }
        }
    }

    private fun createFallbackTask(): Runnable {
        return object : Runnable {
            override fun run() {
                // Rechecks the app state and refresh status when the task runs, since either can
                // change during the delay.
                if (sessionHandler.currentAppState != null) {
                    if (!sessionHandler.isRefreshing) {
                        sessionHandler.requestRefresh("0")
                    }
                }
            }
        }
    }

    private fun createFallbackRetry(rectType: String): Runnable {
        return object : Runnable {
            override fun run() {
                if (sessionHandler.currentAppState != null) {
                    if (!sessionHandler.isRefreshing) {
                        sessionHandler.requestRefresh(rectType)
                    }
                }
            }
        }
    }

    /**
     * Returns true, which skips identify, when the vid or custom user id is null or empty,
     * identify is already done, or consent has api set to true; with all four checks passing it
     * returns false.
     */
    private fun shouldSkipIdentify(): Boolean {
        val sdkSettingVid = SdkState.getSdkSettingVid()
        if (sdkSettingVid == null || sdkSettingVid.isEmpty()) {
            return true
        }
        val customUserId = SdkState.getSessionCustomUserId()
        return customUserId == null || customUserId.isEmpty() || SdkState.isIdentifyAlreadyDone() || SdkState.getConsent()?.api == true
    }

    /**
     * Runs when the check returns no vid and recording is disallowed: the response is stored
     * without setting options, identifying or requesting an init record.
     */
    private fun persistSession(response: CheckResponse, useCache: Boolean) {
        SdkState.saveCheckResponse(response)
        if (!useCache) {
            sessionHandler.saveSession(response)
        } else {
            cacheHandler.saveSession(response)
        }
    }

    /**
     * syncSession runs last, after the session is saved, because buildSessionRequest sends nothing
     * while findSession returns null; options are set and identify may be sent before saving.
     */
    private fun activateSession(useCache: Boolean, response: CheckResponse) {
        SdkState.saveCheckResponse(response)
        SdkState.setOptions(response.options)
        syncNewSession()
        if (!useCache) {
            sessionHandler.saveSession(response)
        } else {
            cacheHandler.saveSession(response)
        }
        syncSession(useCache)
    }

    private fun applyRecord(
        useCache: Boolean, rectype: String, response: InitResponse, lastSid: String?
    ) {
        // A different sid is only logged; the record is still saved below.
        if (lastSid != response.sid) {
            Logger.log(
                1,
                TAG,
                "Server returned different SID: lastSid=[" + (lastSid ?: "null") + "] newSid=[" + response.sid + "]"
            )
        }
        if (!useCache) {
            // Only the non-cache path stores the init response in SdkState, where
            // buildSessionRequest reads its sid as a fallback.
            SdkState.setSdkInitResponse(response)
            sessionHandler.saveRecord(response, rectype)
        } else {
            cacheHandler.saveRecord(response, rectype)
        }
    }

    companion object {
        private val TAG = SessionSync::class.java.simpleName
        private val FALLBACK_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(4)
    }
}
