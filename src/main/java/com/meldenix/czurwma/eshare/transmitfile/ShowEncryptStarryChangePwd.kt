/*
 * Shows the dialog through showEncryptStarryChangePwdDialog, always passing true.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.widget.TransmitFileDialogManager

fun showEncryptStarryChangePwd() {
    TransmitFileDialogManager.showEncryptStarryChangePwdDialog(true)
}
