/*
 * Debounced click handler that builds a File for test.mp4 in the public Downloads directory. It
 * passes that File to EShareMediaToggleRunnable on a new thread, and shares lastClickTime with the
 * other listeners.
 */
package com.meldenix.czurwma.eshare

import android.os.Environment
import android.view.View
import android.widget.Checkable
import com.blankj.utilcode.util.FileUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class VideoSingleClickListener(private val time:Long, private val clickedView: View, private val activity: EShareActivity): View.OnClickListener{

    override fun onClick(v: View?) {
        val nowTime = System.currentTimeMillis()
        if (nowTime - lastClickTime > time || clickedView is Checkable) {
            lastClickTime = nowTime
            logI("eshare_main_bottom_vdo_ll.singleClick")
            // The path is fixed as the Downloads absolute path plus /test.mp4, and the file is not
            // checked for existence here before it is passed on.
            val file = FileUtils.getFileByPath(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/test.mp4")
            logI("EShareActivity.eshare_main_bottom_vdo_ll.name=$file")
            Thread(EShareMediaToggleRunnable(activity, file)).start()
        }
    }
}
