/*
 * Emits a DisconnectDevice event into the activity's UI event flow.
 */
package com.meldenix.czurwma.eshare

suspend fun FindDeviceActivity.noClick() {
    _uiEventFlow.emit(UIEvent.DisconnectDevice)
}
