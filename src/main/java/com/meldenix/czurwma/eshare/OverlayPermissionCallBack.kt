/*
 * Runs after EShareEmptyActivity's runtime permission request. If drawing overlays is still not
 * allowed, it opens the system overlay settings page for this package with a result code. In every
 * case it then finishes the empty activity.
 */
package com.meldenix.czurwma.eshare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.meldenix.czurwma.common.EshareConstants
import com.meldenix.czurwma.utils.PermissionCallBack

class OverlayPermissionCallBack(private val context: Context, private val activity: EShareEmptyActivity) : PermissionCallBack {
    override fun execute() {
        //检测是否有悬浮窗权限
        if (!Settings.canDrawOverlays(context)) {
            LogUtils.i("${activity.TAG}.checkPermission.当前无权限，请授权")
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            ActivityUtils.startActivityForResult(
                activity,
                intent,
                EshareConstants.RESULT_CHECK_OVERLAYS_CODE
            )
        }
        // Reached whether or not the settings page was opened.
        activity.finish()
    }
}
