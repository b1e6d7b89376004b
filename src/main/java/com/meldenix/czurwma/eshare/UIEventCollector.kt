/*
 * Collects UIEvent values one at a time and performs each on the given FindDeviceActivity: showing
 * the input dialog, showing error toasts, disconnecting the device, or refreshing the device list.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurwma.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class UIEventCollector(private val activity: FindDeviceActivity) : FlowCollector<UIEvent> {
    override suspend fun emit(value: UIEvent) {
        when (value) {
            UIEvent.ShowInputDialog -> {
                activity.showInputDialog("")
                activity.hideProgressDialogEShare()
            }
            UIEvent.ShowInputAlertToast -> {
                activity.hideProgressDialogEShare()
                ToastUtils.showLong(R.string.eshare_input_error)
            }
            UIEvent.DisconnectDevice -> {
                activity.mDeviceManager.disconnectDevice(activity.deviceName)
            }
            // Shows the same message as ShowInputAlertToast but leaves the progress dialog as it
            // is.
            UIEvent.ShowInputErrorToast -> {
                ToastUtils.showLong(R.string.eshare_input_error)
            }
            UIEvent.ShowPinCodeErrorToast -> {
                ToastUtils.showLong(R.string.eshare_pincode_error)
            }
            // The delay suspends this collector, so any events that follow wait behind it.
            UIEvent.ReconnectDevice -> {
                // Give the device a moment before refreshing the list
                delay(1000)
                activity.refresh_layout.autoRefresh()
            }
        }
    }
}
