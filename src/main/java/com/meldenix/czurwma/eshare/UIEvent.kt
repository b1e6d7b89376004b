/*
 * Closed set of one-off UI actions that UIEventCollector maps to toasts, dialogs, disconnects and
 * list refreshes.
 */
package com.meldenix.czurwma.eshare

sealed class UIEvent {
    object ShowInputDialog : UIEvent()
    object ShowInputAlertToast : UIEvent()
    object DisconnectDevice : UIEvent()
    object ShowInputErrorToast : UIEvent()
    object ShowPinCodeErrorToast : UIEvent()
    object ReconnectDevice : UIEvent()
}
