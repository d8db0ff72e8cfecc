package com.zenriria.flutter_plugin.epressNativeView

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Lets an ad report its full natural height even when the parent offers less.
 */
class ExpressAdContainer(context: Context) : FrameLayout(context) {
    // Measure children without a height limit, then fit the result to the given spec
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // An AT_MOST spec smaller than the content clamps the height and sets
        // MEASURED_STATE_TOO_SMALL.
        setMeasuredDimension(
            getMeasuredWidthAndState(),
            View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0)
        )
    }
}
