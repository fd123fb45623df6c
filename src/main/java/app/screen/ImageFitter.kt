/*
 * Computes where a bitmap is actually drawn inside an ImageView by redoing the view's scale-type
 * placement. It takes the content area as outerRect minus padding and builds a matrix for the
 * scale type. It maps the bitmap bounds through that matrix, shifts them by the padding and the
 * outerRect origin, and clips the result to innerRect. Unknown bitmap sizes and FIT_XY skip the
 * matrix and use the whole content area.
 */
package app.screen

import android.graphics.Matrix.ScaleToFit
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import app.json.util.RectMapper
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Answers the question, "What is the actual position and size of the image drawn inside the specified image view?".
 */
internal object ImageFitter
{

    // The order must match scaleTypeToIndex values 1 to 4, FIT_XY through FIT_END.
    private val SCALE_TO_FIT_MODES = arrayOf(ScaleToFit.FILL, ScaleToFit.START, ScaleToFit.CENTER, ScaleToFit.END)

    private fun getScaleToFit(type: ScaleType): ScaleToFit
    {
        // This is only reached for FIT_START, FIT_CENTER and FIT_END, giving indices 1 to 3
        // (START, CENTER, END). MATRIX would give index -1 here.
        return SCALE_TO_FIT_MODES[scaleTypeToIndex(type) - 1]
    }

    fun computeFitRect(bitmapWidth: Int, bitmapHeight: Int, outerRect: Rect, innerRect: Rect, imageView: ImageView): Rect?
    {
        val scaleType = imageView.scaleType
        var drawMatrix = imageView.imageMatrix

        val drawableWidth = outerRect.width() - imageView.paddingLeft - imageView.paddingRight
        val drawableHeight = outerRect.height() - imageView.paddingTop - imageView.paddingBottom

        // True when every non-negative bitmap dimension equals the content size. For example, a
        // 100x100 bitmap in a 100x100 area needs no transform, while a negative dimension never
        // breaks the match.
        val fixedPosition = !(bitmapWidth >= 0 && drawableWidth != bitmapWidth || bitmapHeight >= 0 && drawableHeight != bitmapHeight)

        val image: Rect
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || ScaleType.FIT_XY == scaleType)
        {
            image = Rect(0, 0, drawableWidth, drawableHeight)
        }
        else
        {
            image = Rect(0, 0, bitmapWidth, bitmapHeight)

            val dSrc = RectF()
            val dDst = RectF()

            if (ScaleType.MATRIX == scaleType)
            {
                // An identity matrix is dropped, leaving the bitmap bounds unmapped.
                if (drawMatrix.isIdentity)
                {
                    drawMatrix = null
                }
            }
            else if (!fixedPosition)
            {
                if (ScaleType.CENTER == scaleType)
                {

                    // CENTER never scales. For example, a 200x100 bitmap in a 100x100 area gets
                    // translated by (-50, 0).
                    drawMatrix.setTranslate(((drawableWidth - bitmapWidth) * 0.5f).roundToInt().toFloat(), ((drawableHeight - bitmapHeight) * 0.5f).roundToInt().toFloat())
                }
                else if (ScaleType.CENTER_CROP == scaleType)
                {
                    var scale = 0f
                    var dx = 0f
                    var dy = 0f

                    // Cross-multiplying compares aspect ratios without dividing. For a 200x100
                    // bitmap in 100x100, 20000 > 10000, so scale = 1 and dx = -50, giving
                    // (-50,0,150,100) before clipping.
                    if (bitmapWidth * drawableHeight > drawableWidth * bitmapHeight)
                    {
                        scale = drawableHeight.toFloat() / bitmapHeight.toFloat()
                        dx = (drawableWidth - bitmapWidth * scale) * 0.5f
                    }
                    else
                    {
                        scale = drawableWidth.toFloat() / bitmapWidth.toFloat()
                        dy = (drawableHeight - bitmapHeight * scale) * 0.5f
                    }

                    drawMatrix.setScale(scale, scale)
                    drawMatrix.postTranslate(dx.roundToInt().toFloat(), dy.roundToInt().toFloat())

                }
                else if (ScaleType.CENTER_INSIDE == scaleType)
                {

                    val scale: Float
                    val dx: Float
                    val dy: Float

                    // CENTER_INSIDE only shrinks. For a 200x100 bitmap in 100x100, scale =
                    // min(0.5, 1) = 0.5 and dy = 25, giving (0,25,100,75).
                    if (bitmapWidth <= drawableWidth && bitmapHeight <= drawableHeight)
                    {
                        scale = 1.0f
                    }
                    else
                    {
                        scale = min(drawableWidth.toFloat() / bitmapWidth.toFloat(),
                                drawableHeight.toFloat() / bitmapHeight.toFloat())
                    }

                    dx = ((drawableWidth - bitmapWidth * scale) * 0.5f).roundToInt().toFloat()
                    dy = ((drawableHeight - bitmapHeight * scale) * 0.5f).roundToInt().toFloat()

                    drawMatrix.setScale(scale, scale)
                    drawMatrix.postTranslate(dx, dy)

                }
                else
                {
                    // Generate the required transform.
                    dSrc.set(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
                    dDst.set(0f, 0f, drawableWidth.toFloat(), drawableHeight.toFloat())

                    drawMatrix.setRectToRect(dSrc, dDst, getScaleToFit(scaleType))
                }
            }
            else
            {
                // The bitmap already fits the drawable area, no transform needed.
                drawMatrix = null
            }

            // mapRect replaces the rect with the bounding box of the mapped corners, and round
            // writes it back into image.
            val mappedBitmapSize = RectMapper.toRectF(image)
            drawMatrix?.mapRect(mappedBitmapSize)
            mappedBitmapSize.round(image)
        }

        // Mapped bounds are relative to the content area; these offsets move them into the
        // coordinates of outerRect.
        image.offset(imageView.paddingLeft, imageView.paddingTop)
        image.offset(outerRect.left, outerRect.top)

        // The nullable result is whatever RectMapper.intersect returns for the drawn area clipped
        // to innerRect.
        return RectMapper.intersect(image, innerRect)
    }

    private fun scaleTypeToIndex(type: ScaleType): Int
    {
        return when (type)
        {
            ScaleType.MATRIX -> 0
            ScaleType.FIT_XY -> 1
            ScaleType.FIT_START -> 2
            ScaleType.FIT_CENTER -> 3
            ScaleType.FIT_END -> 4
            ScaleType.CENTER -> 5
            ScaleType.CENTER_CROP -> 6
            ScaleType.CENTER_INSIDE -> 7
        }
    }
}
