/*
 * A ScrollView without a vertical scroll bar whose height is capped at maxHeightPx; a cap of zero
 * or less leaves measurement to the parent's spec.
 */
package com.zalrofen.viewer

import android.content.Context
import android.view.View
import android.widget.ScrollView

class MaxHeightScrollView(context: Context, private val maxHeightPx: Int) : ScrollView(context) {

    init {
        isVerticalScrollBarEnabled = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a cap, the spec becomes AT_MOST the smaller of parent size and cap, or the cap
        // alone when the parent is unspecified; e.g. parent 800 and cap 500 give AT_MOST 500.
        val measureSpec = if (maxHeightPx > 0)
            View.MeasureSpec.makeMeasureSpec(
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
                    maxHeightPx
                else
                    Math.min(View.MeasureSpec.getSize(heightMeasureSpec), maxHeightPx),
                View.MeasureSpec.AT_MOST)
        else
            heightMeasureSpec
        super.onMeasure(widthMeasureSpec, measureSpec)
    }
}
