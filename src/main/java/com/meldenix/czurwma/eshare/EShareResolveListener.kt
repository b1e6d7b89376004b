/*
 * Logs the result of resolving a network service through NsdManager: a failure logs the error
 * code, and a success logs the resolved service info under the activity's class name.
 */
package com.meldenix.czurwma.eshare

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.InetAddress

class EShareResolveListener : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e(EShareActivity::class.java.simpleName, "Resolve failed: $errorCode")
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        Log.e(EShareActivity::class.java.simpleName, "Resolve Succeeded. $serviceInfo")

        val port: Int = serviceInfo.port
        val host: InetAddress = serviceInfo.host
    }
}
