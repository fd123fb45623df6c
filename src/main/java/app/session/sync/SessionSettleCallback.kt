/*
 * Clears the forced referrer-update flag once an update succeeds, so refreshSession skips later
 * updates; a failure leaves the flag set.
 */
package app.session.sync

import app.net.model.GeneralResponse
import app.screen.SdkState
import com.milelia.sdk.recorder.api.ResponseAdapter

internal class SessionSettleCallback : ResponseAdapter.Listener<GeneralResponse> {

    override fun onSuccess(response: GeneralResponse) {
        SdkState.setReferrerUpdateForced(false)
    }

    override fun onFailure() { // intentional no-op
    }
}
