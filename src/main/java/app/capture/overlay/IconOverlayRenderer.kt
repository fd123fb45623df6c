/*
 * Draws a wireframe of each window's views: every visible view rect gets a fill and a stroke, and
 * when showIcons is set, widgets of recognized kinds also get a white icon centered in their rect.
 * OverlayRenderer.render calls drawLayer once per window with that window's index and the views it
 * collected through the filter from createViewFilter. The filter's acceptsIcon and the icon check
 * in drawLayer both use shouldShowIcon. The three paints are lazy, so SdkConfig.Dimens is read on
 * first use and then kept.
 */
package app.capture.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.design.chip.Chip
import android.support.design.chip.ChipGroup
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.VideoView
import app.json.util.DrawableUtils
import app.json.util.ViewTreeUtils
import app.ui.view.model.RenderingListItem
import app.ui.view.model.ViewFilter
import sdk.core.SdkConfig

/**
 * showIcons gates only the icon drawing in drawLayer, and the filter's acceptsIcon does not
 * consult it.
 */
class IconOverlayRenderer(private val showIcons: Boolean) : OverlayRenderer() {

    private val viewStrokePaint by lazy {
        Paint().apply {
            color = SdkConfig.Dimens.strokeColor
            style = Paint.Style.STROKE
            strokeWidth = SdkConfig.Dimens.strokeWidth
        }
    }

    private val viewFillPaint by lazy {
        Paint().apply {
            color = SdkConfig.Dimens.overlayColor
            style = Paint.Style.FILL
        }
    }

    private val viewFillShadowPaint by lazy {
        Paint().apply {
            color = SdkConfig.Dimens.overlayColor
            style = Paint.Style.FILL
            // Same fill as viewFillPaint plus a black shadow of shadowRadius with no offset, cast
            // onto whatever earlier windows drew beneath.
            setShadowLayer(SdkConfig.Dimens.shadowRadius, 0f, 0f, Color.BLACK)
        }
    }

    override fun createViewFilter(): ViewFilter = object : ViewFilter {

        override fun acceptsIcon(view: View): Boolean = shouldShowIcon(view)

        // Only android.widget.Space instances are reported as spacers.
        override fun isSpacer(view: View): Boolean {
            return view is Space
        }
    }

    override fun drawLayer(bitmap: Bitmap, canvas: Canvas, baseWindowIndex: Int, visitedViews: List<RenderingListItem>) {
        // draw highlighted base layer
        val baseRect = visitedViews.first().visibleViewRect
        // Example: the first root node (index 0) gets a plain fill, and every later window, index
        // 1 and up, gets the shadowed fill.
        val basePaint = if (baseWindowIndex == 0) viewFillPaint else viewFillShadowPaint
        canvas.drawRect(baseRect, basePaint)

        // iterate on views, forwards
        visitedViews.forEach {
            // Views are painted in list order, fill then stroke, so later items cover earlier ones
            // where their rects overlap.
            canvas.drawRect(it.visibleViewRect, viewFillPaint)

            // Draw rect on view
            canvas.drawRect(it.visibleViewRect, viewStrokePaint)

            if (showIcons && shouldShowIcon(it.view)) {
                // draw icon
                val iconBounds = Rect()
                val iconSize = SdkConfig.Dimens.iconSize.toInt()
                // Centers an iconSize square in the view rect. Example: rect (0,0,200,100) with
                // iconSize 48 gives bounds (76,26,124,74).
                Gravity.apply(Gravity.CENTER, iconSize, iconSize, it.visibleViewRect, iconBounds)
                // When iconFor returns null, no icon is drawn for this view, but its fill and
                // stroke stay.
                val icon = ViewTreeUtils.iconFor(it.view)
                icon?.let {
                    icon.bounds = iconBounds
                    DrawableUtils.tint(icon, Color.WHITE)
                    icon.draw(canvas)
                }
            }
        }
    }

    /**
     * The type checks use instanceof, so subclasses match too, and any TextView subclass returns
     * true through isTextView. Views outside these types still match when their class simple name
     * contains AdView or MapView, for example a class named BannerAdView.
     */
    private fun shouldShowIcon(view: View): Boolean {

        val isButton = view is Button
        val isWebView = view is WebView
        val isTextView = view is TextView
        val isImageView = view is ImageView
        val isSwitchView = view is Switch
        val isDatePickerView = view is DatePicker
        val isTimePickerView = view is TimePicker
        val isProgressBarView = view is ProgressBar
        val isVideoView = view is VideoView
        val isTextureView = view is TextureView
        val isSurfaceView = view is SurfaceView
        val isCalendarView = view is CalendarView
        val isRatingBarView = view is RatingBar
        val isFloatingActionButton = view is FloatingActionButton
        val isChip = view is Chip

        return (isWebView ||
                isButton ||
                isTextView ||
                isImageView ||
                view is ChipGroup ||
                view is EditText ||
                isSwitchView ||
                isDatePickerView ||
                isTimePickerView ||
                isProgressBarView ||
                isVideoView ||
                isTextureView ||
                isSurfaceView ||
                isCalendarView ||
                isRatingBarView ||
                isFloatingActionButton ||
                isChip ||
                view is ImageButton ||
                view is Spinner ||
                view.javaClass.simpleName.contains("AdView") ||
                view.javaClass.simpleName.contains("MapView") || isWebView)
    }
}
