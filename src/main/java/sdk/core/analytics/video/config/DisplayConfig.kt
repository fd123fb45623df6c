package sdk.core.analytics.video.config

import app.screen.SdkState

object DisplayConfig {

    /**
     * Stores [maximumVideoFps] as the frame rate of the capture; null keeps the stored rate.
     */
    fun setMaxSize(maximumVideoFps: Int?) {
        // Only the frame rate is stored, whatever the method's name.
        maximumVideoFps?.let { SdkState.setSdkFrameRate(it) }
    }
}
