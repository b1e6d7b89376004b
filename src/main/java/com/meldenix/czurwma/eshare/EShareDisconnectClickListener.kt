package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

/**
 * Eshare:断开连接按钮
 */
class EShareDisconnectClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as ConstraintLayout).let {
                logI("eshare_disconnect_ll.singleClick")
                // The disconnect call has returned before the find-device screen is started.
                // Disconnects first, then clears the cached application state and turns the brush
                // flag off.
                activity.disConnectDevice()
                activity.applicationViewModel.clearApplicationCache()
                Starry.setBrushStatus(false)
                activity.intentToFindDeviceActivity()
            }
        }
    }
}
