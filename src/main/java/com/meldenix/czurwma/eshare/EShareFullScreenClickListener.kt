/*
 * Toggles full screen on a debounced tap, running the work in a coroutine on Dispatchers.IO
 * through the activity's launch helper.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.lastClickTime
import kotlinx.coroutines.Dispatchers

class EShareFullScreenClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            activity.launch(Dispatchers.IO) {
                // Exiting is handled fully here: it tells the device manager, updates the UI and
                // clears isFullScreenState. Entering only shows a toast and sends a cast request,
                // so the flag is not set here.
                if (activity.isFullScreenState) {
                    activity.mDeviceManager.exitFullScreen()
                    activity.updateFullUI(false)
                    activity.isFullScreenState = false
                } else {
                    ToastUtils.showShort(R.string.eshare_fullscreen_requst)
                    activity.mDeviceManager.sendCastRequest(8)
                }
            }
        }
    }
}
