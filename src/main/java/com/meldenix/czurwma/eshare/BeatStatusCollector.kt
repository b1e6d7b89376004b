/*
 * Maps cast-status integers from a flow onto EShareActivity state and UI. Each value first decides
 * the heartbeat service: any value except 5 sets callBack, cancels the activity's job and starts
 * the service, while 5 stops it. The when then handles 1 as playing, 0 as stopped, 2 as full
 * screen, 3 and 4 as full-screen control visibility and 5 as connection failure. Other values only
 * affect the heartbeat service.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.service.EShareHeartBeatService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class BeatStatusCollector(private val activity: EShareActivity, private val scope: CoroutineScope) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        logI("EShareActivity.收到回调initBeatListener.castStatusChanged=$value")
        // Any status other than 5 (connection failed) keeps the heartbeat service running
        if (value != 5) {
            activity.callBack = true
            // A null job is skipped, so the cancel only acts on a job the activity has already
            // stored.
            activity.job?.cancel()
            EShareHeartBeatService.startService(activity)

        } else {
            EShareHeartBeatService.stopService(activity)
        }
        when (value) {
            1 -> {
                scope.launch {
                    activity.applicationViewModel.esharePlayStatus = true
                    EShareActivity.eshareIsRunning = true
                    activity.showPlayBtnStatus(true)
                    // The paint controller starts only when the full-screen flag is false, and the
                    // flag is then cleared. For example, 1 after 0 calls startPaintController, but
                    // 1 after 2 skips it.
                    if(!activity.isFullScreenState){
                        activity.startPaintController()
                    }
                    activity.isFullScreenState = false
                }
            }
            2 -> {
                // Unlike 1 and 0, this branch sets state and updates the UI directly inside emit,
                // not in a launched coroutine.
                activity.isFullScreenState = true
                activity.updateFullUI(true)

            }
            0 -> {
                scope.launch {
                    activity.applicationViewModel.esharePlayStatus = false
                    EShareActivity.eshareIsRunning = false
                    activity.showPlayBtnStatus(false)
                    activity.stopPaintController()
                    // The stop steps clear the play flags and button, stop painting, then call
                    // countDownTimer before stopMirror.
                    activity.countDownTimer()
                    activity.stopMirror()
                }
            }
            3 -> {
                // 3 hides and 4 shows the full-screen control, storing the value in
                // screenFullVisible before passing it on.
                activity.screenFullVisible = false
                activity.isVisibleAllScreen(activity.screenFullVisible)
            }
            4 -> {
                activity.screenFullVisible = true
                activity.isVisibleAllScreen(activity.screenFullVisible)
            }
            5 -> {
                scope.launch {
                    // The failure is handled here only when this activity is on top and the app is
                    // in the foreground; otherwise the companion flag needIntentToFindDeviceAty is
                    // set instead.
                    if (ActivityUtils.getTopActivity().localClassName == activity.localClassName && AppUtils.isAppForeground()) {
                        //链接失败，刷新设备列表
                        activity.disConnectDevice()
                        ToastUtils.showLong(R.string.eshare_connect_fail)
                        activity.intentToFindDeviceActivity()
                    }else{
                        EShareActivity.needIntentToFindDeviceAty = true
                    }
                }
            }

        }

    }
}
