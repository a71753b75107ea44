package com.dorsara.player.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A FrameLayout that keeps the aspect ratio (width / height) it is given, shrinking one side of
 * the space it gets; without a ratio it measures as a FrameLayout.
 */
class AspectFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var targetAspect = -1.0

    /**
     * Ignores ratios that are not positive and finite (e.g. a size with zero height).
     */
    fun setAspectRatio(aspectRatio: Double) {
        if (aspectRatio.isNaN() || aspectRatio.isInfinite() || aspectRatio <= 0.0) {
            return
        }
        if (targetAspect != aspectRatio) {
            targetAspect = aspectRatio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        if (targetAspect > 0) {
            var width = View.MeasureSpec.getSize(widthSpec) - paddingLeft - paddingRight
            var height = View.MeasureSpec.getSize(heightSpec) - paddingTop - paddingBottom
            if (width > 0 && height > 0) {
                val viewAspect = width.toDouble() / height
                val diff = targetAspect / viewAspect - 1.0
                // within 1% counts as the same shape
                if (abs(diff) >= 0.01) {
                    if (diff > 0) {
                        // wider than the view: keep the width, reduce the height
                        height = (width / targetAspect).toInt()
                    } else {
                        // taller than the view: keep the height, reduce the width
                        width = (height * targetAspect).toInt()
                    }
                    widthSpec = View.MeasureSpec.makeMeasureSpec(
                        width + paddingLeft + paddingRight, View.MeasureSpec.EXACTLY
                    )
                    heightSpec = View.MeasureSpec.makeMeasureSpec(
                        height + paddingTop + paddingBottom, View.MeasureSpec.EXACTLY
                    )
                }
            }
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
