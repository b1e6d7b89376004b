/*
 * Handles taps on the connect button: it throttles them, hides the keyboard and sorts the typed
 * code into an error toast, a connect by address or a connect by pin code. The throttle uses the
 * shared lastClickTime that MoreButtonClickListener also sets, so a tap on either button restarts
 * the window for both.
 */
package com.meldenix.czurwma.eshare

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Checkable
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.utils.Tools
import com.meldenix.czurwma.utils.lastClickTime

class ConnectButtonClickListener(
    private val time: Long,
    private val singleClickView: View,
    private val activity: FindDeviceActivity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val currentTime = System.currentTimeMillis()
        // Checkable views skip the time check, so every tap on them runs.
        if (currentTime - lastClickTime > time || singleClickView is Checkable) {
            lastClickTime = currentTime
            logI("eshare_connect.singleClick")

            val code = activity.eshare_pincode?.text.toString()
            // Empty input returns before the keyboard is hidden; whitespace-only input gets past
            // here and is caught below.
            if (TextUtils.isEmpty(code)) return

            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                activity.eshare_connect?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )

            if (code.trim().isEmpty()) {
                ToastUtils.showLong(R.string.eshare_input_address)
                return
            }

            if (code.length < 8) {
                ToastUtils.showLong(R.string.eshare_input_error)
                return
            }

            //判断IP地址
            if (code.length > 8 && code.indexOf(".") > 0) {
                Tools.setViewButtonEnable(activity.eshare_connect, false)
                activity.showProgressDialogEShare()
                activity.connectDeviceByAddress(code)
                return
            }

            //判断Pin
            if (code.length == 8) {
                Tools.setViewButtonEnable(activity.eshare_connect, false)
                activity.showProgressDialogEShare()
                activity.pincodeConnectDevice(code)
                return
            } else {
                ToastUtils.showLong(R.string.eshare_input_error)
                return
            }
        }
    }
}
