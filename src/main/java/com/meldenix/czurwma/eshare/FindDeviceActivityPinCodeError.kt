/*
 * Emits a ShowPinCodeErrorToast event into the activity's UI event flow.
 */
package com.meldenix.czurwma.eshare

suspend fun FindDeviceActivity.emitPinCodeError() {
    _uiEventFlow.emit(UIEvent.ShowPinCodeErrorToast)
}
