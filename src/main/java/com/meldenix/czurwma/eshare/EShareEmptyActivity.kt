/*
 * A blank pass-through screen that checks the permissions screen sharing needs, then either opens
 * EShareActivity or asks the user to grant them. onCreate reads the eshareEmptyType extra and
 * passes it to checkESharePermission. When all permissions are held, that method forwards the type
 * unchanged to EShareActivity. Otherwise a dialog explains the need. Confirming requests audio
 * (and Bluetooth connect) at runtime, with OverlayPermissionCallBack as the follow-up, and
 * cancelling just closes this screen.
 */
package com.meldenix.czurwma.eshare

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.utils.PermissionUtil

class EShareEmptyActivity : AppCompatActivity() {
    val TAG = "EShareEmptyActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.starry_activity_blank)
        logI("$TAG.onCreate")
        initData(intent)
    }

    fun initData(intent: Intent?) {
        ActivityUtils.getActivityList()
        // A missing intent or extra falls back to the normal type, so type is never null.
        val type = intent?.getStringExtra("eshareEmptyType")
                ?: "ESHARE_EMPTY_TYPE_NORMAL"
        logI("initData.type=$type")
        checkESharePermission(type)
    }

    /**
     * 检查悬浮窗、录音（及蓝牙连接）权限
     */
    private fun checkPermissions(): Boolean {
        val hasOverlayPermission = Settings.canDrawOverlays(applicationContext)
        val canRecord = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)
        // Android 12 (API 31, S) and later also need BLUETOOTH_CONNECT; older versions check only
        // the overlay permission and RECORD_AUDIO.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val canBlueTooth = PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_CONNECT)
            hasOverlayPermission && canRecord && canBlueTooth
        } else hasOverlayPermission && canRecord
    }

    /**
     * ESHARE 屏幕共享服务
     */
    private fun checkESharePermission(type: String) {
        val context = this.applicationContext
        if (checkPermissions()) {
            // Both buttons are set hidden in the stored preferences before EShareActivity is
            // started from this path.
            ESharePreferences.getInstance().setMoreBtnVisible(false)
            ESharePreferences.getInstance().setBackBtnVisible(false)
            val intent = Intent(this, EShareActivity::class.java)
            intent.putExtra("eshareEmptyType", type)
            startActivity(intent)
            // Finishing right after the start keeps this blank screen out of the back stack.
            finish()
        } else {
            // The explanation text follows the same version split as checkPermissions.
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.getString(R.string.eshare_mic_overlay_bt_permission_explain) else
                context.getString(R.string.eshare_mic_overlay_permission_explain)
            val hint = context.getString(R.string.starry_popupwindow_title)
            val ok = context.getString(R.string.go_setting)
            val cancel = context.getString(R.string.starry_background_start_msg_cancel)
            PermissionUtil.checkPermissionWithDialog(
                context,
                hint,
                message,
                ok,
                cancel
            ) { view ->
                if (view != null) {
                    //申请录音（及蓝牙连接）权限
                    PermissionUtil.useToolsRequestPermission(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            arrayOf(
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.BLUETOOTH_CONNECT
                            )
                        else
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                        OverlayPermissionCallBack(
                            context,
                            this
                        )
                    )
                } else {
                    // A null view from the dialog leads here and closes the screen without
                    // requesting anything.
                    finish()
                }
            }
        }
    }

}
