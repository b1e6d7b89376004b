/*
 * Checks the runtime permissions that the screen-sharing and camera features need, and starts the
 * heartbeat service. The screen-sharing check needs overlay and microphone access, and from API 31
 * (S) also Bluetooth connect. If any of these is missing, it shows an explanation dialog and
 * requests the runtime permissions. It then opens the overlay settings page, whose result reaches
 * the calling activity under RESULT_CHECK_OVERLAYS_CODE. The camera check takes the same
 * dialog-and-request path for camera and vibrate. Overloads without isMoreBtn exist for Java
 * callers.
 */
package com.meldenix.czurwma.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ServiceUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.EshareConstants
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.service.EShareHeartBeatService

object AppClearUtils {
    private var context: Application? = null


    /**
     * Reports through allowPermission: true at once when everything is already granted, and true
     * after the runtime request if overlay is already allowed. It reports false when the dialog
     * callback receives null. When the overlay settings page is opened instead, no callback runs
     * here, and the answer comes from the activity result.
     */
    @JvmStatic
    fun checkESharePermission(
        context: Context,
        activity: Activity,
        isMoreBtn: Boolean = false,
        allowPermission: (Boolean) -> Unit,
    ) {
        if (checkPermissions(context)) {
            logI("EShareWidgetProvider.checkPermission.权限已开启")
            // Only the already-granted path stores the button visibility flags; the other paths
            // leave these preferences unchanged.
            ESharePreferences.getInstance().moreBtnVisible = isMoreBtn
            ESharePreferences.getInstance().backBtnVisible = true
            allowPermission.invoke(true)
        } else {
            // From API 31 the explanation text also covers Bluetooth, which matches the extra
            // permission checked and requested there.
            val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getString(R.string.eshare_mic_overlay_bt_permission_explain)
            } else {
                context.getString(R.string.eshare_mic_overlay_permission_explain)
            }
            logI("EShareWidgetProvider.checkPermission.权限未开启")
            val title = context.getString(R.string.starry_popupwindow_title)
            val confirm = context.getString(R.string.go_setting)
            val cancel = context.getString(R.string.starry_background_start_msg_cancel)
            // A non-null dialog in the callback leads to the runtime request, and a null one
            // reports false to the caller.
            PermissionUtil.checkPermissionWithDialog(
                context, title, content, confirm, cancel
            ) { dialog ->
                if (dialog != null) {
                    // Keep this list in step with checkPermissions; otherwise the pre-check and
                    // the request would cover different permissions.
                    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        arrayOf(
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.BLUETOOTH_CONNECT,
                        )
                    } else {
                        arrayOf(android.Manifest.permission.RECORD_AUDIO)
                    }
                    PermissionUtil.useToolsRequestPermission(permissions, object :
                        PermissionCallBack {
                        override fun execute() {
                            // Overlay permission cannot be requested at runtime, so the system
                            // settings page is opened instead, and its outcome arrives as an
                            // activity result with RESULT_CHECK_OVERLAYS_CODE. With overlay already
                            // allowed, the grant is the answer.
                            if (Settings.canDrawOverlays(context)) {
                                allowPermission.invoke(true)
                            } else {
                                LogUtils.i("EShareWidgetProvider.checkPermission.当前无权限，请授权")
                                // The package URI opens the overlay toggle for this app instead of
                                // the list of all apps.
                                val uri: Uri = Uri.parse("package:${context.packageName}")
                                ActivityUtils.startActivityForResult(
                                    activity, Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri
                                    ), EshareConstants.RESULT_CHECK_OVERLAYS_CODE
                                )
                            }
                        }
                    })
                } else {
                    allowPermission.invoke(false)
                }
            }
        }
    }

    /**
     * allow runs only when camera and vibrate are both already granted. Otherwise the
     * dialog-and-request path is taken, and this method does not invoke allow.
     */
    @JvmStatic
    fun checkCameraPermission(
        context: Context,
        activity: Activity,
        isMoreBtn: Boolean = false,
        allow: () -> Unit,
    ) {

        val permissions =  arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.VIBRATE)
        if (PermissionUtils.isGranted(*permissions)) {
            logI("EShareWidgetProvider.checkPermission.权限已开启")
            allow.invoke()
        } else {

            logI("EShareWidgetProvider.checkPermission.权限未开启")
            val title = context.getString(R.string.starry_popupwindow_title)
            val content = context.getString(R.string.eshare_camera_permission_explain)
            val confirm = context.getString(R.string.go_setting)
            val cancel = context.getString(R.string.starry_background_start_msg_cancel)
            PermissionUtil.checkPermissionWithDialog(
                context, title, content, confirm, cancel
            ) { dialog ->
                if (dialog != null) {
                    PermissionUtil.useToolsRequestPermission(permissions, object :
                        PermissionCallBack {
                        override fun execute() {

                        }
                    })
                }
            }
        }
    }

    /**
     * 判断权限是否已同意
     */
    private fun checkPermissions(context: Context): Boolean {
        // All grants must hold at once. On API 31 and above these are overlay, RECORD_AUDIO and
        // BLUETOOTH_CONNECT; below that, only overlay and RECORD_AUDIO. Any single missing grant
        // gives false.
        val mra = PermissionUtils.isGranted(
            android.Manifest.permission.RECORD_AUDIO
        )
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isConnected = PermissionUtils.isGranted(
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
            Settings.canDrawOverlays(context) && mra && isConnected
        } else {
            Settings.canDrawOverlays(context) && mra
        }
        return result
    }

    @JvmStatic
    fun startScreenNotify() {
        logI("EShareWidgetProvider.startScreenNotify()")
        // Starts the heartbeat service only if it is not already running, so repeated calls do not
        // start it twice; the topmost activity serves as the context.
        if (!ServiceUtils.isServiceRunning(EShareHeartBeatService::class.java)) {
            EShareHeartBeatService.startService(ActivityUtils.getTopActivity())
        }
    }

    /**
     * Overload that passes isMoreBtn as false, because Java cannot use Kotlin default arguments
     * without JvmOverloads.
     */
    @JvmStatic
    fun checkCameraPermission(context: Context, activity: Activity, allow: () -> Unit) {
        checkCameraPermission(context, activity, false, allow)
    }

    /**
     * Same Java-facing overload pattern for the screen-sharing check, with isMoreBtn set to false.
     */
    @JvmStatic
    fun checkESharePermission(
        context: Context,
        activity: Activity,
        allowPermission: (Boolean) -> Unit,
    ) {
        checkESharePermission(context, activity, false, allowPermission)
    }
}
