/*
 * Keeps a heartbeat loop running against an EShare device while the service is started. Each check
 * sends a numbered host heartbeat and reads the reply as newline-separated JSON objects, which
 * become cast-state and reply events emitted on the companion SharedFlows. onStartCommand launches
 * the loop, which only starts when isRunning is false; start resets the counters, and check then
 * relaunches itself after each answer, at most once per second. Empty replies trigger a reconnect
 * to the view model's current IP. Ten misses, or twelve seconds since the first unanswered one,
 * emit state 5 and stop the service.
 */
package com.meldenix.czurwma.service

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import com.blankj.utilcode.util.ServiceUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logStackTrace
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import com.eshare.api.EShareAPI
import com.eshare.api.IDevice
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EShareHeartBeatService : Service() {
    companion object {
        fun startService(activity: Activity) {
            val intent = Intent(activity, EShareHeartBeatService::class.java)
            activity.startService(intent)
        }

        fun stopService(activity: Activity) {
            val intent = Intent(activity, EShareHeartBeatService::class.java)
            activity.stopService(intent)
        }

        private var mContext: Context? = null
        private var mDeviceManager: IDevice? = null
        /**
         * With no replay or buffer, an emit while nothing collects is dropped, and with collectors
         * it suspends until each has taken the value.
         */
        val castStatusChanged: MutableSharedFlow<Int> = MutableSharedFlow()
        private var hostHeartbeatCount = 0
        var isRunning = false
        /**
         * The -2 sentinel makes the first castState reported after start count as a change, unless
         * it is itself -2.
         */
        private var lastCastStatus = -2
        var lastCastStatusChanged = 0
        val replyCastState: MutableSharedFlow<Int> = MutableSharedFlow()
    }
    var hasRetriedFirst = false
    var hasRetriedSecond = false

    private val TAG = "EShareHeartBeatService"

    private val applicationViewModel: EShareApplicationViewModel by lazy {
        (application as CzurWMAApplication).getEshareViewModel()
    }

    /**
     * Inside the class this lazy instance property is the one check uses, not the companion's
     * nullable field of the same name.
     */
    private val mDeviceManager: IDevice by lazy {
        EShareAPI.init(this).device()
    }

    override fun onBind(intent: Intent?): IBinder? {
        logI("KeepAliveService onBind")
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command launches this, but startHeartBeatThread returns at once while
        // isRunning is set, so repeated starts do not add a second loop.
        CoroutineScope(Dispatchers.IO).launch {
            startHeartBeatThread()
        }
        logI("KeepAliveService onStartCommand")
        hasRetriedFirst = false
        hasRetriedSecond = false
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared flag makes any queued check coroutine return at its first test.
        isRunning = false
        applicationViewModel.isReconnecting = false
        logStackTrace()
        logI("KeepAliveService onDestroy")
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    override fun onCreate() {
        super.onCreate()
    }

    private suspend fun startHeartBeatThread() {
        withContext(Dispatchers.IO) {
            if (isRunning) {
                return@withContext
            }
            isRunning = true
            start()
        }
    }

    private fun stopHeartBeatThread() {
        isRunning = false
        ServiceUtils.stopService(EShareHeartBeatService::class.java)
    }

    /**
     * Setting lastCastStatusChanged to -1 means the first multiScreen value always emits: a count
     * of 0 or 1 gives 3, and 2 or more gives 4.
     */
    private suspend fun start() {
        withContext(Dispatchers.IO) {
            lastCheckTime = 0
            timeoutCount = 0
            timeoutTime = 0
            hostHeartbeatCount = 0
            lastCastStatus = -2
            lastCastStatusChanged = -1
            check()
        }
    }

    /**
     * The time the last heartbeat was sent, which check uses to space heartbeats at least 1000 ms
     * apart.
     */
    var lastCheckTime: Long = 0
    /**
     * Drives the heartbeat loop. Every path that does not stop the service runs check() again in a
     * new coroutine, so no chain of waiting calls builds up while the box answers, and it returns
     * once isRunning is false.
     */
    suspend fun check() {
        if (!isRunning) {
            return
        } else if ((System.currentTimeMillis() - lastCheckTime) < 1000) {
            try {
                delay(100)
                CoroutineScope(Dispatchers.IO).launch {
                    check()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return
        }
        lastCheckTime = System.currentTimeMillis()
        // Wraps to 0 instead of overflowing, so after Int.MAX_VALUE the next heartbeat is numbered
        // 0, then 1.
        if (hostHeartbeatCount < Int.MAX_VALUE) {
            hostHeartbeatCount++
        } else {
            hostHeartbeatCount = 0
        }
        val result = mDeviceManager.hostHeartBeat(hostHeartbeatCount)
        // A null result is only logged here and then falls into the timeout branch, since
        // TextUtils.isEmpty treats null as empty.
        if (result == null) {
            logTagD(TAG, "hostHeartBeat=====result====null")
        }
        if (!TextUtils.isEmpty(result)) {
            // Any non-empty reply clears both timeout measures, even if parsing it then fails.
            timeoutCount = 0
            timeoutTime = 0
            try {
                // A malformed line (bad JSON, not an object, a missing field) skips the rest of this
                // reply, but the loop still continues.
                dealResult(result)
                logTagD(TAG, "hostHeartBeat=====result--->$result")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            CoroutineScope(Dispatchers.IO).launch {
                check()
            }
        } else {
            timeoutCount++
            if (timeoutTime == 0L) {
                timeoutTime = System.currentTimeMillis()
            }
            val hasOutTime = System.currentTimeMillis() - timeoutTime

            logTagD(TAG, "hostHeartBeat=====timeoutCount--->$timeoutCount hasOutTime->$hasOutTime")

            // Either limit ends the loop. For example, a first miss at 0 s sets timeoutTime, and a
            // miss at 12 s stops the service even if only five have been counted.
            if (timeoutCount >= 10 || hasOutTime >= 12000) {
                logTagD(TAG, "hostHeartBeat=====result--->彻底断开连接")
                setCastState(5)
                isRunning = false
                ServiceUtils.stopService(EShareHeartBeatService::class.java)
                return
            }
            logTagD(TAG, "hostHeartBeat=====result--->等待心跳连接")
            // With no address to reconnect to, the service gives up at once with the same state 5
            // as a full timeout.
            if (applicationViewModel.currentIP.isNullOrEmpty()) {
                logTagD(TAG, "hostHeartBeat=====result--->currentIP为空，停止重连")
                setCastState(5)
                isRunning = false
                ServiceUtils.stopService(EShareHeartBeatService::class.java)
                return
            }
            // The loop is only relaunched from this callback, so no heartbeat is sent while a
            // reconnect is in progress.
            applicationViewModel.connectDeviceByAddress(applicationViewModel.currentIP.toString()) { success ->
                if (!isRunning) {
                    logTagD(TAG, "hostHeartBeat=====result--->服务已停止，忽略重连回调")
                    return@connectDeviceByAddress
                }
                if (success) {
                    hasRetriedFirst = false
                    // Only the count is reset; timeoutTime keeps its first-miss value until a real
                    // heartbeat reply arrives, so the 12-second window keeps running across
                    // reconnects.
                    timeoutCount = 0
                    logTagD(TAG, "hostHeartBeat=====result--->重新连接成功")
                } else {
                    logTagD(TAG, "hostHeartBeat=====result--->重新连接失败 ${applicationViewModel.currentDevice?.name}")
                    logTagD(TAG, "hostHeartBeat=====result--->重新连接失败")
                }
                CoroutineScope(Dispatchers.IO).launch {
                    check()
                }
            }
            logTagD(TAG, "hostHeartBeat=====result--->重新连接isDeviceConnect ${mDeviceManager.isDeviceConnect}")
        }
    }

    private fun dealResult(result: String) {
        // Encoding to UTF-8 and decoding back leaves ordinary text unchanged; each non-blank line
        // is then parsed as its own JSON object.
        val encodedBytes = result.toByteArray(StandardCharsets.UTF_8)
        val jString = String(encodedBytes, StandardCharsets.UTF_8)
        val json = jString.split(System.lineSeparator())
        for (jsonStr in json) {
            if (jsonStr.trim().isNotEmpty()) {
                val jsonObj = JsonParser().parse(jsonStr.trim()).asJsonObject
                // 投屏状态
                if (jsonObj.has("castState")) {
                    jsonObj["castState"].asInt.let {
                        jsonObj["replyHeartbeat"].asInt.run {//1是对于heartbeat回复
                            // A castState is emitted only when it changes, and 0 is held back when
                            // replyHeartbeat is 1, though lastCastStatus still becomes 0. Going
                            // from 2 to {castState 0, replyHeartbeat 1} therefore emits nothing,
                            // and a following 0 with replyHeartbeat 0 is also not emitted because
                            // it no longer counts as a change.
                            if (lastCastStatus != it) {
                                lastCastStatus = it
                                if (this != 1 || it != 0) {
                                    setCastState(it)
                                }
                            }
                        }
                    }
                }
                if (jsonObj.has("replyCastRequest")) {
                    setReplyCastState(jsonObj["replyCastRequest"].asInt)
                }
                if (jsonObj.has("multiScreen")) {//多端投屏回调
                    val num = jsonObj["multiScreen"].asInt
                    // An emit happens on every change of count, not only across the 1/2 boundary;
                    // the sequence 0, 1, 2, 3 emits 3, 3, 4, 4.
                    if (num > 1 && lastCastStatusChanged != num) {
                        setCastState(4)
                        lastCastStatusChanged = num
                    } else if (num <= 1 && lastCastStatusChanged != num) {
                        setCastState(3)
                        lastCastStatusChanged = num
                    }
                }
            }
        }
    }
    private fun setCastState(castState: Int) {
        // The emit runs in a new main-thread coroutine, so the IO loop never waits for the
        // collectors.
        MainScope().launch {
            castStatusChanged.emit(castState)
        }
    }

    private fun setReplyCastState(castState: Int) {
        MainScope().launch {
            replyCastState.emit(castState)
        }
    }

    /**
     * These are per-instance timeout measures, reset by start and by every non-empty heartbeat
     * reply.
     */
    var timeoutCount = 0
    var timeoutTime: Long = 0
}
