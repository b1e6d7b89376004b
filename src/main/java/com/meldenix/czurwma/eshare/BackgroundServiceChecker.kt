/*
 * Polls every 20 seconds on a Timer thread whether the keep-alive service class appears among
 * running services, and calls AppClearUtils.startScreenNotify when it does not. startChecking
 * schedules the task and stopChecking cancels the shared timer.
 */
package com.meldenix.czurwma.eshare

import android.app.ActivityManager
import android.content.Context
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.AppClearUtils
import java.util.Timer
import java.util.TimerTask

class BackgroundServiceChecker(private val context: Context) {
    private val timer = Timer()


    /**
     * 开始每隔一定时间检查前台服务是否在运行，若服务已挂断，重新启动服务
     */
    fun startChecking() {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val isServiceRunning = isForegroundServiceRunning()
               logI("BackgroundServiceChecker.isServiceRunning=$isServiceRunning")
                if(!isServiceRunning){
                    AppClearUtils.startScreenNotify()
                }
            }
        }, 0, 20000) // 每20秒检查一次
    }


    /**
     * 停止检查
     */
    fun stopChecking() {
        // Once cancelled, this Timer accepts no new tasks, so startChecking cannot run again after
        // stopChecking.
        timer.cancel()
    }

    /**
     * 检查前台服务是否在运行
     * @return 前台服务是否在运行
     */
    private fun isForegroundServiceRunning(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no cap on the services listed, and the check below matches only
        // the exact class name.
        val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)

        for (runningService in runningServices) {
            if (runningService.service.className == "com.meldenix.czurwma.service.KeepConnectionAliveService") {
                return true
            }
        }
        return false
    }
}
