/*
 * Shows the app version and an update banner, and lets the user close the screen or start an
 * update check. The activity registers with EventBus in onCreate and unregisters in onDestroy. A
 * check runs when the screen is created, and tapping the banner calls
 * UpdateUtil.checkUpdate(true). onEvent shows the banner on "APP_UPDATE_HAS_UPDATE_INFO" and hides
 * it on "APP_UPDATE_NO_UPDATE_INFO", whichever code posts them.
 */
package com.meldenix.czurwma

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.utils.downloadapk.UpdateUtil
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AboutActivity : StarryBaseActivity(), View.OnClickListener {
    private val about_back_btn by lazy { findViewById<ImageView?>(R.id.about_back_btn) }
    private val app_version by lazy { findViewById<TextView>(R.id.app_version) }
    private val about_update_bg by lazy { findViewById<RelativeLayout>(R.id.about_update_bg) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.gray_f8f8f8)
        BarUtils.setStatusBarLightMode(this, true)
        setContentView(R.layout.activity_about)
        // Registration comes before initComponent and the first launched check, so an event posted
        // by that check can reach onEvent.
        EventBus.getDefault().register(this)
        initComponent()
        launch {
            UpdateUtil.checkUpdate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered guard means unregister is only called for a registered instance.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * MAIN thread mode is used because the handler changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: EventBusEvent){
        val event = updateEvent.event
        if(event == "APP_UPDATE_HAS_UPDATE_INFO"){
            about_update_bg.visibility = View.VISIBLE
        }else if(event == "APP_UPDATE_NO_UPDATE_INFO"){
            about_update_bg.visibility = View.GONE
        }
    }

    private fun initComponent(){
        about_back_btn?.singleClick {
            ActivityUtils.finishActivity(this@AboutActivity)
        }
        val appVersion = AppUtils.getAppVersionName()
        app_version.text = appVersion
        // The banner starts hidden, and only a matching event shows it.
        about_update_bg.visibility = View.GONE
        about_update_bg?.singleClick {
            launch {
                UpdateUtil.checkUpdate(true)
            }
        }
    }
}
