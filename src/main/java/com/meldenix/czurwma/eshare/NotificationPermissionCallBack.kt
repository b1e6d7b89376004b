/*
 * Implements PermissionCallBack with an execute body that takes no action when called.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurwma.utils.PermissionCallBack

class NotificationPermissionCallBack : PermissionCallBack {
    override fun execute() {
    }
}
