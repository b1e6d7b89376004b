/*
 * Starts or stops casting on a debounced tap, choosing by the application view model's
 * esharePlayStatus. While playing, it sets hasStop, stops the paint controller, runs
 * countDownTimer() and stops mirroring. Otherwise it puts the screen into a waiting state and
 * sends the cast request from an IO coroutine.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import com.meldenix.czurutils.log.logD
import com.meldenix.czurwma.R
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.lastClickTime
import kotlinx.coroutines.Dispatchers

/**
 * EShare投屏播放/停止
 */
class ESharePlayClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as ImageView).let { it ->
                logD("eshare_mid_btn_play.singleClick" + activity.applicationViewModel.esharePlayStatus)
                if (activity.applicationViewModel.esharePlayStatus) {
                    activity.hasStop = true
                    activity.stopPaintController()
                    activity.countDownTimer()
                    activity.stopMirror()
                } else {
                    // The waiting state gives the play button the connecting look and greys both
                    // transfer buttons. It then disables those buttons, the play button and the
                    // disconnect control, so no second request or transfer can start while this
                    // one is pending.
                    activity.eshare_mid_btn_play?.let {
                        it.background =
                            activity.getDrawable(R.drawable.eshare_circle_with_7ss)
                    }
                    activity.eshare_mid_btn_play?.let { it.setImageResource(R.mipmap.ic_connectting) }
                    activity.eshare_transmit_upload_file_cl?.let {
                        it.background =
                            activity.getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
                    }
                    activity.eshare_transmit_upload_file_cl.isEnabled = false
                    activity.eshare_transmit_download_file_cl?.let {
                        it.background =
                            activity.getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
                    }
                    activity.eshare_transmit_download_file_cl.isEnabled = false
                    activity.eshare_mid_btn_play.isEnabled = false
                    activity.setViewDisable(activity.eshare_disconnect_ll as View, false)
                    activity.eshare_mid_play_name?.let { it.text = activity.getString(R.string.eshare_mid_starting_request_text) }
                    // countDownTimer(true) runs before sendCastRequest(7) in the same coroutine,
                    // on Dispatchers.IO rather than the main thread.
                    activity.launch(Dispatchers.IO) {
                        activity.countDownTimer(true)
                        activity.mDeviceManager.sendCastRequest(7)
                    }
                }
            }
        }
    }
}
