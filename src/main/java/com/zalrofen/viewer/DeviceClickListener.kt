package com.zalrofen.viewer

import android.view.View

class DeviceClickListener(
    private val showTools: Boolean,
    private val activity: MainActivity,
    private val deviceName: String,
    private val target: String,
    private val password: String
) : View.OnClickListener {

    /**
     * Forwards the captured values and the clicked view to MainActivity.onDeviceClick.
     */
    override fun onClick(view: View) {
        MainActivity.onDeviceClick(showTools, activity, deviceName, target, password, view)
    }
}
