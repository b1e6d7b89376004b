/*
 * Switches EShareActivity's controls between projecting and idle. While projecting, the play
 * button shows the stop image, the upload and download file buttons are grayed and disabled, and
 * the status text shows the starting message. The fullscreen and paint controls follow
 * screenFullVisible. When not projecting, the idle look comes back only if
 * EShareActivity.eshareIsRunning is false.
 */
package com.meldenix.czurwma.eshare

import android.view.View

import com.meldenix.czurwma.R

fun EShareActivity.applyPlayBtnStatus(isProjection: Boolean) {
    if (isProjection) {
        eshare_mid_btn_play?.setImageResource(R.mipmap.eshare_btn_stop_with_bg)
        //上传文件按钮设置灰色且不可用
        eshare_transmit_upload_file_cl?.background = getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
        eshare_transmit_upload_file_cl.isEnabled = false
        //下载文件按钮设置灰色且不可用
        eshare_transmit_download_file_cl?.background = getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
        eshare_transmit_download_file_cl.isEnabled = false
        //更新提示语
        eshare_mid_play_name?.text = getString(R.string.eshare_mid_starting_text)
        // Fullscreen and paint controls show only while screenFullVisible is set.
        if (screenFullVisible) {
            eshare_fullscreen_ll.visibility = View.VISIBLE
            eshare_paint_cl.visibility = View.VISIBLE
        } else {
            eshare_fullscreen_ll.visibility = View.GONE
            eshare_paint_cl.visibility = View.GONE
        }
        // Called with false on every entry into the projecting state, whatever screenFullVisible
        // is.
        updateFullUI(false)
    } else {
        if (!EShareActivity.eshareIsRunning) {
            eshare_mid_btn_play?.setImageResource(R.mipmap.eshare_btn_play_with_bg)
            eshare_transmit_upload_file_cl?.background = getDrawable(R.drawable.eshare_circle_color_white_5dp)
            eshare_transmit_upload_file_cl.isEnabled= true
            //下载文件按钮恢复可用
            eshare_transmit_download_file_cl?.background = getDrawable(R.drawable.eshare_circle_color_white_5dp)
            eshare_transmit_download_file_cl.isEnabled = true
            //更新提示语
            eshare_mid_play_name?.text = getString(R.string.eshare_mid_start_text)
            eshare_fullscreen_ll.visibility = View.GONE
            eshare_paint_cl.visibility = View.GONE
        }
    }
    // Runs in both branches, including when eshareIsRunning left the idle views untouched.
    setViewDisable(eshare_mid_btn_play, true)
    setViewDisable(eshare_disconnect_ll, true)

}
