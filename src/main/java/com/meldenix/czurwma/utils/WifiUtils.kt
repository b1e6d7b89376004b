/*
 * Joins a named Wi-Fi network with a passphrase and reports the outcome through one Boolean
 * callback, choosing a path by API level. Below Q it reuses or adds a saved WifiConfiguration,
 * enables it and arms a ten-second handler timeout. From Q on it asks ConnectivityManager for a
 * network that matches a WifiNetworkSpecifier. On both paths the singleton first registers itself
 * as a broadcast receiver, and success is decided in onReceive when a CONNECTED broadcast names
 * the requested SSID. connectWiFi also records the network in use beforehand, so reConnectWifi can
 * return to it later.
 */
package com.meldenix.czurwma.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog

import com.meldenix.czurutils.log.logTagD

/**
 * Built only through getInstance, so all callers share one receiver and its fields; the stored
 * context is the one passed on the first call, and contexts passed later are ignored.
 */
class WifiUtils private constructor(
    var context: Context
) : BroadcastReceiver() {
    private val mWifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var wifiList: List<ScanResult>? = null
    /**
     * A snapshot of the connection taken at construction and never refreshed; connectWiFi reads a
     * fresh connectionInfo instead.
     */
    private val mWifiInfo = mWifiManager.connectionInfo
    /**
     * Also a construction-time snapshot; getConfiguration returns it as is, while
     * findExistingConfig queries the manager again.
     */
    private val configuration: List<WifiConfiguration> = mWifiManager.configuredNetworks
    var filter: IntentFilter? = null
    /**
     * Set by connectWiFi; called with true from onReceive on a matching connection, or with false
     * from the timeout or onUnavailable.
     */
    var listen: ((loadStatus: Boolean) -> Unit)? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that built the singleton, so the
     * timeout runs on that thread.
     */
    val handler = Handler()
    /**
     * The target name without quotes; onReceive strips quotes from the live SSID before comparing.
     */
    var SSID = ""
    var lastWifiInfo: WifiInfo? = null
    /**
     * -1 means no network id has been recorded; reConnectWiFiForP skips it in that case.
     */
    var lastNetWorkId = -1
    var lastSSID = ""

    var isDeviceOnline: Boolean = true

    companion object {
        @Volatile
        var instance: WifiUtils? = null
        fun getInstance(context: Context): WifiUtils {
            return instance ?: synchronized(WifiUtils::class) {
                instance ?: WifiUtils(context).also { instance = it }
            }
        }
    }

    fun getWifiList() = wifiList

    /**
     * The receiver is registered before the connection starts, so a CONNECTED broadcast that
     * arrives quickly is not missed.
     */
    fun connectWiFi(SSID: String, password: String, mListen: (loadStatus: Boolean) -> Unit) {
        this.SSID = SSID
        listen = mListen
        filter = IntentFilter()
        filter?.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter?.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // From Tiramisu the registration can be marked not exported, so only the system and this
        // app can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            context.registerReceiver(this, filter)
        // The current network is captured before switching, which gives reConnectWifi a place to
        // return to.
        val wifiInfo = mWifiManager.connectionInfo
        lastWifiInfo = wifiInfo
        lastSSID = wifiInfo.ssid
        lastNetWorkId = wifiInfo.networkId
        println("lastWifiInfo=$lastWifiInfo")
        println("lastSSID=$lastSSID")
        println("lastNetWorkId=$lastNetWorkId")
        // On Q and later no timeout is posted: listen hears success through onReceive, and
        // failure from the network callback's onUnavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWiFiForQ(SSID, password, mListen)
        } else {
            // After 10000 ms this reports false and unregisters; onReceive cancels it on success
            // through removeCallbacksAndMessages(null), which clears every pending message on this
            // handler.
            handler.postDelayed({
                listen?.invoke(false)
                context.unregisterReceiver(this)
                handler.removeCallbacksAndMessages(null)
            }, 10000) //10秒
            connectWiFiForP(SSID, password, mListen)
        }
    }

    /**
     * A saved configuration for the SSID is reused, otherwise a new one is added; enableNetwork
     * with true as the second argument disables the other saved networks, so the device moves to
     * this one.
     */
    private fun connectWiFiForP(
        ssid: String,
        password: String,
        mListen: (loadStatus: Boolean) -> Unit
    ) {
        //连接需要密码的WiFi
        val existingConfig = findExistingConfig(ssid)
        println("existingConfig=$existingConfig")
        if (existingConfig == null) {
            val newWifiConfig =
                setWifiParamsPassword(ssid, password)
            println("newWifiConfig=$newWifiConfig")
            println("newWifiConfig.SSID=${newWifiConfig.SSID}")
            //将配置好的特定WIFI密码信息添加
            val networkId = mWifiManager.addNetwork(newWifiConfig)
            println("networkId=$networkId")
            mWifiManager.enableNetwork(networkId, true)
        } else {
            println("existingConfig.networkId=${existingConfig.networkId}")
            mWifiManager.enableNetwork(existingConfig.networkId, true)
        }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.P)
    private fun connectWiFiForQ(
        ssid: String,
        password: String,
        mListen: (loadStatus: Boolean) -> Unit
    ) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(
                password
            )
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier)
            .build()
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Success is only logged here; the true result still comes from onReceive. onUnavailable
        // fires when no match is found or the request is declined.
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                println("onAvailable.连接建立成功.network=$network")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                println("onUnavailable.连接建立失败")
                mListen(false)
                // this@WifiUtils is needed because a plain this would be the NetworkCallback.
                context.unregisterReceiver(this@WifiUtils)
            }
        })
    }

    /**
     * 查看以前是否也配置过这个网络
     */
    private fun findExistingConfig(SSID: String): WifiConfiguration? {
        val existingConfigs = mWifiManager.configuredNetworks
        for (existingConfig in existingConfigs) {
            // Saved SSIDs are stored in quotes, so Home matches the stored value "Home" including
            // its quote marks.
            if (existingConfig.SSID == "\"" + SSID + "\"") return existingConfig
        }
        return null
    }

    /**
     * 密码
     */
    private fun setWifiParamsPassword(SSID: String, password: String): WifiConfiguration {
        val config = WifiConfiguration()
        // Quoted to match the stored form that findExistingConfig compares against.
        config.SSID = "\"" + SSID + "\""
        config.preSharedKey = "\"" + password + "\""
        // A hidden flag makes the device probe for the SSID directly rather than wait to see it in
        // a scan.
        config.hiddenSSID = true
        config.status = WifiConfiguration.Status.ENABLED
        // Together with the WPA_PSK, TKIP/CCMP and RSN bits below, this describes a WPA2-personal
        // network.
        config.allowedAuthAlgorithms.clear()
        config.allowedAuthAlgorithms[WifiConfiguration.AuthAlgorithm.OPEN] = true
        config.allowedGroupCiphers[WifiConfiguration.GroupCipher.TKIP] = true
        config.allowedGroupCiphers[WifiConfiguration.GroupCipher.CCMP] = true
        config.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK] = true
        config.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.TKIP] = true
        config.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.CCMP] = true
        config.allowedProtocols[WifiConfiguration.Protocol.RSN] = true
        return config
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
            val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            // A DISCONNECTED state is ignored; failure is left to the timeout or onUnavailable.
            if (info?.state == NetworkInfo.State.DISCONNECTED) {
                // do nothing
            } else if (info?.state == NetworkInfo.State.CONNECTED) {
                val wifiManager =
                    context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                logTagD("WY+", "wifiInfo: $wifiInfo")
                logTagD("WY+", "连接到网络: ${wifiInfo.ssid}")

                // Example: with SSID Office, connectionInfo gives "Office" in quotes, and
                // stripping the quotes makes it equal, so the callback fires; another network's
                // CONNECTED broadcast is ignored.
                if (wifiInfo.ssid.replace("\"","") == SSID) {
                    listen?.invoke(true)
                    handler.removeCallbacksAndMessages(null)
                    // This unregister matches the registration in connectWiFi.
                    context.unregisterReceiver(this)
                }
            }

        } else if (intent?.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
            // A missing extra defaults to DISABLED; these branches only log.
            when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)) {
                WifiManager.WIFI_STATE_ENABLED -> {
                    logTagD("WY+", "系统开启wifi ")
                }

                WifiManager.WIFI_STATE_DISABLED -> {
                    logTagD("WY+", "系统关闭wifi ")
                }
            }
        }
    }

    /**
     * 得到配置好的网络
     */
    fun getConfiguration(): List<WifiConfiguration> {
        return configuration
    }

    /**
     * 得到网络列表
     */
    fun loadWifiList() {
        // Takes the results of the last scan without starting a new one.
        wifiList = mWifiManager.scanResults
        logScanResult()
    }

    private fun getScanResults(): List<ScanResult> {
        // Drops blank SSIDs and keeps the first result for each SSID; for example, two Lab entries
        // and one blank entry give a single Lab entry.
        val resultMap = mWifiManager.scanResults?.filter { !it.SSID.isNullOrBlank() }?.groupBy { it.SSID }
        val results = java.util.ArrayList<ScanResult>()
        if (resultMap != null && resultMap.isNotEmpty()) {
            logTagD("WY+", "resultMap：$resultMap")
            resultMap.forEach { (ssid, sameSsidResults) ->
                sameSsidResults.firstOrNull()?.let { results.add(it) }
            }
        }
        return results
    }

    private fun logScanResult() {
        wifiList?.forEach {
            // From Tiramisu the wifiSsid form is logged instead of the SSID string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                logTagD("WY+","(api 33)ssid:${it.wifiSsid},it=$it")
            } else {
                logTagD("WY+","ssid:${it.SSID},it=$it")
            }
        }
    }

    /**
     * Uses values recorded by the last connectWiFi; before any connectWiFi call, lastSSID is empty
     * and lastNetWorkId is -1.
     */
    fun reConnectWifi() {
        println("reConnectWifi")
        println("lastWifiInfo=$lastWifiInfo")
        println("lastNetWorkId=$lastNetWorkId")
        println("lastSSID=$lastSSID")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            reConnectWiFiForQ()
        } else {
            reConnectWiFiForP()
        }
    }

    fun reConnectWiFiForP() {
        // lastWifiInfo and lastNetWorkId come from the same connectionInfo in connectWiFi, so both
        // calls name the same network id.
        if (lastWifiInfo != null) mWifiManager.enableNetwork(lastWifiInfo!!.networkId, true)
        if (lastNetWorkId != -1) mWifiManager.enableNetwork(lastNetWorkId, true)
    }

    @RequiresApi(android.os.Build.VERSION_CODES.Q)
    private fun reConnectWiFiForQNew(activity: Activity) {
        AlertDialog.Builder(context).apply {
            setTitle("打开 Wi-Fi 设置")
            setMessage("在 Wi-Fi 设置中查找可用网络")
            setPositiveButton(android.R.string.ok) { di, i ->
                activity.startActivityForResult(
                    Intent(Settings.Panel.ACTION_WIFI),
                    100
                )
                di.dismiss()
            }
            setCancelable(false)
        }.create().show()
    }

    @RequiresApi(android.os.Build.VERSION_CODES.P)
    private fun reConnectWiFiForQ() {
        // Only the SSID is set, so this request carries no passphrase. connectionInfo gave it in
        // quotes, which the request must not have.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(lastSSID.removeSurrounding("\""))
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier)
            .build()
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both outcomes are only logged, and listen is not called.
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                println("onAvailable.连接建立成功.network=$network")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                println("onUnavailable.连接建立失败")
            }
        })

    }

}
