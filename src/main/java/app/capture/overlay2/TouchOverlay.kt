/*
 * Builds TouchEvent records for clicks and focus changes on an activity's views, logging each one
 * at debug level, and can draw an event's view frame and touch point in a full-screen popup.
 * trackClick finds the view under a point through ViewOffsets, while trackEvent and the focus
 * helpers take the view directly. All of them return null when the weak activity reference is null
 * or cleared, and all of them build the event in createEvent. The overlay path shows a popup over
 * the activity's root view, then posts an OverlayUpdate to the popup's content view so the drawing
 * update runs after the popup is shown.
 */
package app.capture.overlay2

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.PopupWindow
import app.screen.ErrorLogger
import app.screen.Logger
import app.session.data.TimedPoint
import app.session.data.TouchEvent
import java.lang.ref.WeakReference

object TouchOverlay {

    private val tag = TouchOverlay::class.java.simpleName
    private var popupWindow: PopupWindow? = null

    /**
     * Returns null when the reference is missing or cleared, or when ViewOffsets finds no view at
     * the point's coordinates. Clicks are recorded with -1 as time spent.
     */
    internal fun trackClick(activityRefForClick: WeakReference<Activity?>?, root: View, point: TimedPoint): TouchEvent? {
        val activity = activityRefForClick?.get() ?: return null

        return ViewOffsets.findViewAt(root, point.x, point.y)?.let { view ->

            val event = createEvent(activity, view, "click", -1L)

            Logger.d(7, tag, ErrorLogger.format("click", event))

            event
        }
    }

    fun trackFocusExit(view: View, activityRefForEvent: WeakReference<Activity?>?): TouchEvent? {
        return trackEvent(activityRefForEvent, view, "focus_exit", -1L)
    }

    fun trackFocusStart(view: View, activityRefForEvent: WeakReference<Activity?>?): TouchEvent? {
        return trackEvent(activityRefForEvent, view, "focus_start", -1L)
    }

    /**
     * timeSpent must be non-null, because createEvent unwraps it with !!. Both focus helpers pass
     * -1.
     */
    fun trackEvent(
        activityRefForEvent: WeakReference<Activity?>?,
        target: View,
        gesture: String,
        timeSpent: Long?
    ): TouchEvent? = activityRefForEvent?.get()?.let { activity ->

        val event = createEvent(activity, target, gesture, timeSpent)

        Logger.d(7, tag, ErrorLogger.format(gesture, event))

        event
    }

    /**
     * The frame rect and id come from ViewOffsets, the names are the simple class names of the
     * activity and the view, and the time is wall-clock milliseconds.
     */
    private fun createEvent(activity: Activity, target: View, gesture: String, timeSpent: Long?): TouchEvent {
        val rect = ViewOffsets.rectOf(target)
        val id = ViewOffsets.idOf(target)
        val activityName = activity.javaClass.simpleName
        val viewName = target.javaClass.simpleName
        val time = System.currentTimeMillis()
        val spent = timeSpent!!

        return TouchEvent(rect, id, activityName, viewName, gesture, time, spent)
    }

    private fun showOverlay(activity: Activity, event: TouchEvent, point: TimedPoint) {
        // A fresh OverlayView is created on each call, so no highlight or touch point carries over
        // from an earlier overlay.
        val overlayView = OverlayView(activity)
        val popupWindow = ViewOffsets.rootOf(activity).let { rootView ->
            showPopup(overlayView, rootView)
        }
        popupWindow.contentView.post(
            OverlayUpdate(
                popupWindow,
                overlayView,
                event,
                point
            )
        )
    }

    private fun showPopup(overlayView: OverlayView, rootView: View): PopupWindow {
        // Dismisses whatever window the field holds. If dismissing throws, the field is cleared so
        // that window is not tried again.
        popupWindow?.apply {
            try {
                dismiss()
            } catch (e: Exception) {
                popupWindow = null
            }
        }
        return PopupWindow(
            overlayView,
            MATCH_PARENT,
            MATCH_PARENT,
            true
        ).apply {
            // A non-touchable popup lets touches reach the windows behind it, so the overlay only
            // draws and does not block input.
            isTouchable = false
            isFocusable = false
            isOutsideTouchable = true
            // Gravity 0 with zero offsets places the popup at the top-left of the window that
            // holds rootView.
            showAtLocation(rootView, 0, 0, 0)
        }
    }

    /**
     * The three constructors mirror the standard View constructors, so the view can be created in
     * code or inflated with attributes.
     */
    class OverlayView : View {

        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        /**
         * Both fields stay null until updated, and onDraw skips any that is null.
         */
        private var highlightRect: Rect? = null
        private var touchPoint: Point? = null

        /**
         * Both paints are stroke-only and 5 px wide, and each is created on first use.
         */
        private val selectorPaint: Paint by lazy {
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 5f
                color = 0xff00ff00.toInt()
            }
        }

        private val touchPaint: Paint by lazy {
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 5f
                color = 0xffFF00ff.toInt()
            }
        }

        /**
         * Shifts the frame up by screenCorrection to move from screen to overlay coordinates; for
         * example, a top of 200 with a correction of 60 draws at 140. It also invalidates, which
         * schedules a redraw.
         */
        fun updateHighlight(event: TouchEvent, screenCorrection: Int) {
            highlightRect = event.viewFrame.getRectangle().apply {
                offset(0, -screenCorrection)
            }
            invalidate()
        }

        /**
         * Does not invalidate, so the circle appears only on the next redraw. Calling this before
         * updateHighlight lets one redraw show both; for example, y 500 with a correction of 60
         * draws at 440.
         */
        fun updateTouchPoint(point: TimedPoint, screenCorrection: Int) {
            touchPoint = Point(point.x, point.y - screenCorrection)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            highlightRect?.let {
                canvas.drawRect(it, selectorPaint)
            }
            touchPoint?.let {
                // Draws a circle with a radius of 30 around the touch point.
                canvas.drawCircle(it.x.toFloat(), it.y.toFloat(), 30f, touchPaint)
            }
        }
    }

}
