package com.meldenix.czurwma.viewmodel

import android.app.Activity
import com.meldenix.czurwma.R
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TransmitFileUploadViewModel {

    /**
     * 显示断开连接上传窗口
     */
    suspend fun stopUploadAndFinish(activity: Activity) {
        // Dialogs must be shown on the main thread, so this switch lets callers invoke it from a
        // background coroutine.
        withContext(Dispatchers.Main) {
            TransmitFileDialogManager.finishUploadActivityDialog(CloudCommonPopupConstants.UPLOAD_FILE_TWO_BUTTON, R.string.transmit_cancel_upload_dialog, activity) { isCanceled, dialog ->
                if (isCanceled) {
                    dialog.dismiss()
                } else {
                    stopUpload()
                    dialog.dismiss()
                    // The result must be set before finish() for the caller to receive RESULT_OK.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }
    }

}
