/*
 * Starts a download transfer through the view model on a debounced tap, passing the activity, its
 * file-picker launcher and the current device's IP address.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout
import com.meldenix.czurwma.utils.lastClickTime
import com.meldenix.czurwma.viewmodel.EShareViewModel

class EShareDownloadClickListener(
    private val clickInterval: Long,
    private val clickedView: View,
    private val activity: EShareActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        // lastClickTime is one top-level variable that the other click listeners also write, so a
        // tap on another button can suppress a quick tap here.
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as ConstraintLayout).let {
                // With no current device the address passed is an empty string, not null.
                activity.viewModel.wantToTransmitFile(
                    activity,
                    activity.selectFileResultLauncher,
                    activity.applicationViewModel.currentDevice?.ipAddress ?: "",
                    EShareViewModel.TransmitType.DOWNLOAD_TYPE
                )
            }
        }
    }
}
