/*
 * Serves as a Boolean callback for a connect attempt. On success it waits 300 ms on the given
 * scope, then reconnects by address with an empty pin code. Failure is only logged.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurutils.log.logI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WifiConnectResultHandler(private val scope : CoroutineScope,
                               private val activity : FindDeviceActivity,
                               private val address :String): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {

        if (success) {
            logI("connectDeviceWifi.连接成功")

            scope.launch {
                delay(300)
                activity.connectDeviceByNameAndAddress(address, "")
            }

        } else {
            logI("connectDeviceWifi.连接失败")
        }
    }
}
