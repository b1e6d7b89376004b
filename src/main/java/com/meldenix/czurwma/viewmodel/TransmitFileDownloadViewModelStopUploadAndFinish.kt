package com.meldenix.czurwma.viewmodel

import android.app.Activity

import com.meldenix.czurwma.R
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.meldenix.czurwma.widget.TransmitFileDialogManager

fun waitForDownloadsThenFinish(activity: Activity, model: TransmitFileDownloadViewModel) {
    TransmitFileDialogManager.finishUploadActivityDialog(CloudCommonPopupConstants.DOWNLOAD_FILE_TWO_BUTTON, R.string.transmit_cancel_download_dialog, activity) { isTwoButton, dialog ->
        if (isTwoButton) {
            // This branch only closes the dialog, and the download keeps running.
            dialog?.dismiss()

        } else {
            model.stopDownload()
            dialog?.dismiss()
            // The result must be set before finish(), or the caller never receives RESULT_OK.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }
    }
}
