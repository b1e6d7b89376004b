/*
 * Reacts to play-status values from a flow: 1 starts mirroring, and any other value shows a
 * refusal toast whose text depends on the view model's esharePlayStatus flag.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurwma.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class BeatPlayStatusCollector(private val scope: CoroutineScope,private val activity: EShareActivity) :
    FlowCollector<Int> {
    override suspend fun emit(status: Int) {
        // 1 means the device is ready to start mirroring
        if (status == 1) {
            // Each branch launches a separate coroutine on the given scope, so emit does not wait
            // for the mirror start or toast to run.
            scope.launch {
                activity.startMirror()
            }
        } else if(activity.applicationViewModel.esharePlayStatus){
            scope.launch {
                ToastUtils.showLong(R.string.eshare_fullscreen_refuse)
            }
        }else{
            scope.launch {
                ToastUtils.showLong(R.string.eshare_mid_refuse)
                activity.showPlayBtnStatus(false)
            }
        }
    }
}
