/*
 * Confirms an entered pin code behind a progress dialog, then stores it and opens the main screen,
 * closes the input dialog, or clears it and signals an error.
 */
package com.meldenix.czurwma.eshare

import androidx.lifecycle.lifecycleScope
import com.meldenix.czurutils.log.logI
import kotlinx.coroutines.launch

suspend fun FindDeviceActivity.yesClick() {
    try {
        showProgressDialogEShare(true)
        val authPwd = eShareAuthPwd()
        logI("EShareActivity.authPwd=$authPwd")
        if (authPwd) {
            viewModel.savePinCode(currentDevice?.ipAddress ?: "", currentPinCode.uppercase())
            dismissInputDialog()
            enterEShareMain()
        }
        else if (!mDeviceManager.isDeviceConnect()) {
            dismissInputDialog()
        } else {
            viewModel.savePinCode(currentDevice?.ipAddress ?: "", "")
            // Launched separately so the finally block need not wait for the event to be
            // collected.
            lifecycleScope.launch { emitPinCodeError() }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }finally {
        hideProgressDialogEShare(true)
    }
}
