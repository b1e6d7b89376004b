/*
 * A QR-code scanning screen that reads a device code and returns the device's details to the
 * screen that opened it. On creation it requests the camera permission if it is missing. Scanning
 * is started when the screen becomes visible and the camera is stopped when it is hidden. On a
 * decode it vibrates and then asks AppClearUtils.checkESharePermission. If that passes and the
 * text looks like a device code, the address, name, pincode, SSID and password go back under
 * result code 30. If it passes but the text does not fit, an error toast is shown. In both of
 * these cases the screen closes 300 ms later. If the check fails, scanning starts again.
 */
package com.meldenix.czurwma.eshare

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.utils.AppClearUtils
import com.meldenix.czurwma.utils.UrlParamsUtils
import java.util.Timer
import java.util.TimerTask

/**
 * 扫一扫
 *
 */
class EShareScanActivity : StarryBaseActivity(), QRCodeView.Delegate {
    /**
     * Set to the time of the last camera-open error, and changed at most once in any 1000 ms
     * window.
     */
    var showTime: Long = 0
    internal val zxingview: ZXingView? by lazy {
        findViewById(R.id.zxingview)
    }
    private val user_back_btn: ImageView? by lazy {
        findViewById(R.id.user_back_btn)
    }
    private val user_more_btn: ImageView? by lazy {
        findViewById(R.id.user_more_btn)
    }
    /**
     * Passed to requestPermissions when the camera has not yet been granted.
     */
    private val PERMISSIONS_CAMERA = arrayOf<String>(Manifest.permission.CAMERA)




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.activity_scan_zxing)
        zxingview?.setDelegate(this)
        user_back_btn?.setOnClickListener { finish() }
        user_more_btn?.visibility = View.GONE
        verifyCameraPermissions()
    }


    /**
     * 检查摄像机权限
     */
    private fun verifyCameraPermissions() {
        val permissionCamera =
            ActivityCompat.checkSelfPermission(this@EShareScanActivity, Manifest.permission.CAMERA)
        // Request code 1 is what a permission result for this request would carry.
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            // 如果没有相机权限，就申请
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_CAMERA,
                1
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Scanning starts when the screen becomes visible and is matched by stopCamera in onStop.
        zxingview?.startCamera()
        zxingview?.startSpotAndShowRect()
    }

    override fun onResume() {
        super.onResume()
        zxingview?.startCamera()
        zxingview?.startSpotAndShowRect()
    }

    override fun onStop() {
        // The camera is released before the base class stops the activity.
        zxingview?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        zxingview?.onDestroy()
        super.onDestroy()
    }

    /**
     * 震动
     */
    internal fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 200 ms.
        vibrator.vibrate(200)
    }


    override fun onScanQRCodeSuccess(result: String) {
        logI("onScanQRCodeSuccess.result:$result")

        // Runs for any decoded text, so a valid device code vibrates twice, here and again after
        // parsing.
        vibrate()

        AppClearUtils.checkESharePermission(this, this, true) {
            // it is the result of the permission check; true lets the decoded text be handled.
            if (it) {
                // Only text containing both "pincode" and "iplist", with the address after a "?",
                // is treated as a device code; anything else gets an error toast.
                if (result.contains("pincode") && result.contains("iplist") && result.contains("?")) {

                    val urlParams = UrlParamsUtils.getUrlParams(result)
                    logI("getUrlParams=$urlParams")
                    // Missing parameters become empty strings rather than nulls, so every extra is
                    // always set.
                    val pincode = urlParams["pincode"] ?: ""
                    val deviceName = urlParams["devicename"] ?: ""
                    val deviceAddress = result.split("?")[1].split(":")[0]
                    val ssid = urlParams["ssid"] ?: ""
                    val password = urlParams["password"] ?: ""
                    logI("pincode=$pincode,device_name=$deviceName,ssid=$ssid,password=***,")
                    vibrate()
                    val data = Intent()
                    data.putExtra("DEVICE_ADRESS", deviceAddress)
                    data.putExtra("DEVICE_NAME", deviceName)
                    data.putExtra("DEVICE_PINCODE", pincode)
                    data.putExtra("DEVICE_SSID", ssid)
                    data.putExtra("DEVICE_PASSWORD", password)
                    // The caller must read code 30 and these exact extra keys.
                    setResult(30, data)
                } else {
                    ToastUtils.showLong(R.string.eshare_scan_error)
                }
                // The delay runs in both branches, so the screen closes whether a result was set
                // or the error toast was shown.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        finish()
                    }

                }, 300)


            } else {
                // When the check fails, scanning restarts so the user can try again.
                zxingview?.startCamera()
                zxingview?.startSpotAndShowRect()
            }
        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
    }


    override fun onScanQRCodeOpenCameraError() {
        val currentTimeMillis = System.currentTimeMillis()
        // Only errors more than one second after the last recorded one update showTime.
        if (currentTimeMillis - showTime > 1000) {
            showTime = currentTimeMillis
        }
    }

    companion object {
        private val SUCCESS_CODE = "successStr"

        private val ERROR_CODE = "errorStr"


    }
}
