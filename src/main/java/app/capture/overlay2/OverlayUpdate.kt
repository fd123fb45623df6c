package app.capture.overlay2

import android.widget.PopupWindow
import app.session.data.TimedPoint
import app.session.data.TouchEvent
import app.view.offsets.viewOffset

/**
 * Shows [event] and [point] on the overlay once the popup is attached, corrected by the popup's
 * own offset on the screen.
 */
internal class OverlayUpdate(
    private val popupWindow: PopupWindow,
    private val overlayView: TouchOverlay.OverlayView,
    private val event: TouchEvent,
    private val point: TimedPoint
) : Runnable {

    override fun run() {
        // Read when the runnable runs, after the popup is attached. Both updates get the same
        // vertical correction.
        val screenCorrection = popupWindow.contentView.viewOffset().y
        overlayView.updateHighlight(event, screenCorrection)
        overlayView.updateTouchPoint(point, screenCorrection)
    }
}
