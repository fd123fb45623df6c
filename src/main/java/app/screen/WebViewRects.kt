/*
 * Collects the on-screen rectangles of web page elements that a CSS selector picks in a WebView.
 * collectRects posts work to the view, runs a script whose result is a JSON array of [left, top,
 * width, height] arrays, and parses each entry into a BoundingClientRect. Each one becomes a Rect
 * that is scaled by density and shifted by the view offset. The calling thread blocks on a latch
 * until the callback or a failure path releases it.
 */
package app.screen

import android.graphics.Rect
import android.os.Build
import android.webkit.WebView
import app.screen.geometry.scale
import app.view.offsets.viewOffset
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException

internal object WebViewRects {
    data class BoundingClientRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double
    ) {
        /**
         * Coordinates are truncated toward zero, so a left of 10.7 becomes 10.
         */
        fun toRect() = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

        companion object {
            // Needs at least four numbers. For example, [10, 20, 30, 40] gives left 10, top 20,
            // right 40 and bottom 60.
            fun fromJsonArray(jsonArray: JSONArray) = jsonArray.run {
                val x = getDouble(0)
                val y = getDouble(1)
                val width = getDouble(2)
                val height = getDouble(3)
                BoundingClientRect(
                    x = x,
                    y = y,
                    width = width,
                    height = height,
                    left = x,
                    top = y,
                    right = x + width,
                    bottom = y + height
                )
            }
        }
    }

    private val TAG = this::class.java.simpleName

    private val density by lazy { ScreenInfo.density }

    fun collectRects(webView: WebView): List<Rect> {
        val getRectsLatch = CountDownLatch(1)
        var rects = emptyList<Rect>()
        webView.post {
            // evaluateJavascript needs API 19 and JavaScript enabled. Otherwise the latch is
            // released at once and the list stays empty.
            if (webView.settings.javaScriptEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val xyOffset = webView.viewOffset()
                try {
                    webView.evaluateJavascript(
                        JS_COLLECT_REDACTED_ELEMENTS
                    ) { boundsStr ->
                        if (boundsStr != null) {
                            // The result arrives JSON-encoded. Stripping escaped and plain quotes
                            // leaves bare array text such as [[1,2,3,4]].
                            val unquotedBounds = boundsStr
                                .replace("\\\"", "")
                                .replace("\"", "")
                            // A result that is no array, such as the text null, gives no rects.
                            val bounds = try {
                                JSONArray(unquotedBounds)
                            } catch (e: JSONException) {
                                ErrorLogger.logException(-1, TAG, e)
                                JSONArray()
                            }
                            val responseRects = ArrayList<BoundingClientRect>()
                            // One malformed entry stops parsing, but the rects read before it are
                            // kept.
                            try {
                                (0 until bounds.length())
                                    .map { bounds.getJSONArray(it) }
                                    .forEach { responseRects.add(BoundingClientRect.fromJsonArray(it)) }
                            } catch (e: Exception) {
                                ErrorLogger.logException(-1, TAG, e)
                            }
                            rects = responseRects
                                .map { it.toRect() }
                                .map {
                                    it.scale(density)
                                    it
                                }
                                .map {
                                    // Rect.offset changes the Rect in place, which is why each
                                    // lambda returns it.
                                    it.offset(xyOffset.x, xyOffset.y)
                                    it
                                }
                        }
                        // rects is set before countDown, so the waiting thread sees the write once
                        // await returns.
                        getRectsLatch.countDown()
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(-1, TAG, e)
                    // Releases the latch when evaluateJavascript itself throws, so await is not
                    // left waiting on this path.
                    getRectsLatch.countDown()
                }
            } else {
                getRectsLatch.countDown()
            }
        }
        getRectsLatch.await()
        return rects
    }

    /**
     * Matches elements with a hide class and inputs other than button or submit types and those
     * with a show class.
     */
    private const val JS_COLLECT_REDACTED_ELEMENTS =
        "var rectanglesToOverlay = new Array();\n" +
            "var elementsToHide = document.querySelectorAll('.smartlook-hide,input:not([type=\"button\"]):not([type=\"submit\"]):not(.smartlook-show)');\n" +
            "elementsToHide.forEach(function (elem, index) {\n" +
            "    var rect = elem.getBoundingClientRect();\n" +
            "    rectanglesToOverlay.push([rect.left, rect.top, rect.width, rect.height]);\n" +
            "});\n" +
            "rectanglesToOverlay;"
}
