package com.meldenix.czurwma.utils

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView

import com.blankj.utilcode.util.PermissionUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.widget.CloudCommonDialog
import com.meldenix.czurwma.widget.CloudCommonPopupConstants

interface PermissionCallBack {
    fun execute()
}

object PermissionUtil {

    /**
     * Explains why permissions are needed. [callback] gets the dialog when the user confirms and
     * null when the user cancels.
     */
    fun checkPermissionWithDialog(
        context: Context,
        title: String,
        content: String,
        confirm: String,
        cancel: String,
        callback: (DialogInterface?) -> Unit
    ) {
        val dialog = CloudCommonDialog.Builder(context, CloudCommonPopupConstants.COMMON_TWO_BUTTON)
            .setTitle(title)
            .setMessage(content)
            .setOnPositiveListener { dialog, _ ->
                dialog.dismiss()
                callback(dialog)
            }
            .setOnNegativeListener { dialog, _ ->
                dialog.dismiss()
                callback(null)
            }
            .create()
        dialog.findViewById<TextView>(R.id.positive_button).text = confirm
        dialog.findViewById<TextView>(R.id.negative_button).text = cancel
        dialog.show()
    }

    /**
     * Asks Android for [permissions]; [callback] runs once they are granted.
     */
    fun useToolsRequestPermission(permissions: Array<String>, callback: PermissionCallBack) {
        PermissionUtils.permission(*permissions)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() = callback.execute()

                override fun onDenied() {}
            })
            .request()
    }
}
