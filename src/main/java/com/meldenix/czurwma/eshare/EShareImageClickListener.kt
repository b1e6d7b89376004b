/*
 * Toggles display of a fixed ic_launcher.png from the public Downloads directory on a debounced
 * tap. The activity's btnStatusFlag picks the step: false opens the image and sets the flag, true
 * closes it and clears the flag. The camera and media runnables read and flip this same field, so
 * their toggles affect one another.
 */
package com.meldenix.czurwma.eshare

import android.os.Environment
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout
import com.blankj.utilcode.util.FileUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime
import java.io.File

class EShareImageClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as LinearLayout).let {
                logI("eshare_main_bottom_pic_ll.singleClick")
                val file: File = FileUtils.getFileByPath(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).absolutePath + "/ic_launcher.png"
                )

                logI("EShareActivity.eshare_main_bottom_pic_ll.name=$file")
                // Socket operations can't run on the main thread
                object : Thread() {
                    override fun run() {
                        try {
                            if (!activity.btnStatusFlag) {
                                activity.mMediaManager.openImage(file)
                                activity.btnStatusFlag = true
                            } else {
                                activity.mMediaManager.closeImage()
                                activity.btnStatusFlag = false
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()

            }
        }

    }
}
