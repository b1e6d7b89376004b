/*
 * Opens a fixed test.docx from the public Downloads directory through the media manager when a
 * debounced tap is accepted. A tap passes when more than clickInterval milliseconds have elapsed
 * since the top-level lastClickTime, or when clickedView is Checkable. It then records the time,
 * builds the file path and starts a background thread for the open call.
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

class EShareDocClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        // With clickInterval 500, a tap at 1400 ms after one at 1000 is ignored because 400 is not
        // above 500, while a tap at 1600 passes.
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as LinearLayout).let {
                logI("eshare_main_bottom_doc_ll.singleClick")
                val file: File = FileUtils.getFileByPath(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).absolutePath + "/test.docx"
                )

                logI("EShareActivity.eshare_main_bottom_doc_ll.name=$file")
                // Socket operations can't run on the main thread
                object : Thread() {
                    override fun run() {
                        try {
                            // Any exception from openFile is printed and dropped, so the tap gives
                            // no visible error.
                            activity.mMediaManager.openFile(file)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
            }
        }

    }
}
