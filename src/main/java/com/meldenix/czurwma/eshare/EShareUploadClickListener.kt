/*
 * Starts an upload transfer through the view model on a debounced tap, passing the activity, its
 * file-picker launcher, the current device's IP address and UPLOAD_TYPE.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout
import com.meldenix.czurwma.utils.lastClickTime
import com.meldenix.czurwma.viewmodel.EShareViewModel

class EShareUploadClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        // A tap counts when more than clickInterval ms have passed since lastClickTime or the view
        // is Checkable. For example, with interval 500, last 1000 and now 1600, the tap passes.
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as ConstraintLayout).let {
                activity.viewModel.wantToTransmitFile(
                    activity,
                    activity.selectFileResultLauncher,
                    activity.applicationViewModel.currentDevice?.ipAddress ?: "",
                    EShareViewModel.TransmitType.UPLOAD_TYPE
                )
            }

        }
    }
}
