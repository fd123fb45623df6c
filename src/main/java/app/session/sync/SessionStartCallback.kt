package app.session.sync

import app.net.model.GeneralResponse
import app.screen.SdkState
import com.milelia.sdk.recorder.api.ResponseAdapter

internal class SessionStartCallback : ResponseAdapter.Listener<GeneralResponse> {

    override fun onSuccess(response: GeneralResponse) {
        // Once marked done, shouldSkipIdentify returns true and later identify calls are skipped.
        SdkState.setIdentifyAlreadyDone(true)
        SdkState.setIdentifySent(true)
    }

    /**
     * The flags stay unset, so the next syncNewSession sends again.
     */
    override fun onFailure() { // intentional no-op
    }
}
