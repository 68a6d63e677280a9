package com.zalrofen.viewer

import android.view.View

class MainActivityExternalSyntheticLambda74(
    private val flag: Boolean,
    private val activity: MainActivity,
    private val first: String,
    private val second: String,
    private val third: String
) : View.OnClickListener {

    /**
     * Forwards the captured values and the clicked view to MainActivity.onLambda74Click.
     */
    override fun onClick(view: View) {
        MainActivity.onLambda74Click(flag, activity, first, second, third, view)
    }
}
