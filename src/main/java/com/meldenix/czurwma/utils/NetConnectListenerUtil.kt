package com.meldenix.czurwma.utils

import com.blankj.utilcode.util.NetworkUtils

/**
 * Tells its listeners when the phone's network comes or goes. A new listener is told the current
 * state at once.
 */
object NetConnectListenerUtil : NetworkUtils.OnNetworkStatusChangedListener {

    interface NetStateListener {
        fun onNetConnectedChange(isConnect: Boolean)
    }

    private val listeners = LinkedHashSet<NetStateListener>()
    private var registered = false

    fun init() {
        if (!registered) {
            registered = true
            NetworkUtils.registerNetworkStatusChangedListener(this)
        }
    }

    fun addNetListener(listener: NetStateListener) {
        listeners.add(listener)
        listener.onNetConnectedChange(NetworkUtils.isConnected())
    }

    fun removeNetListener(listener: NetStateListener) {
        listeners.remove(listener)
    }

    override fun onDisconnected() {
        listeners.toList().forEach { it.onNetConnectedChange(false) }
    }

    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        listeners.toList().forEach { it.onNetConnectedChange(true) }
    }
}
