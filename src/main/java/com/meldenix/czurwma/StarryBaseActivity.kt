/*
 * Base screen that sets a white light status bar, loads the shared layout, makes the back image
 * finish the activity, and sets a default title. exitApp and backToHome share exitTime, so a press
 * in either opens a 2000 ms window for the next press in either.
 */
package com.meldenix.czurwma

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.EventBus

open class StarryBaseActivity : BaseActivity(), View.OnClickListener {
    protected var imgBack: ImageView? = null
    private var exitTime: Long = 0
    open fun onNetConnected() {

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.white)
        BarUtils.setStatusBarLightMode(this, true)
        setContentView(R.layout.starry_activity_base)
        imgBack = findViewById(R.id.user_back_btn)
        imgBack?.setOnClickListener(this)
        setPageTitle(R.string.eshare_title)
    }

    /**
     * The current layout must hold a user_title TextView, or setText fails on null.
     */
    protected fun setPageTitle(strId: Int) {
        val titleView = findViewById<TextView>(R.id.user_title)
        titleView.setText(strId)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.user_back_btn) {
            ActivityUtils.finishActivity(this)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases subclasses that registered with EventBus and skips those that never did.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    protected fun exitApp() {
        // exitTime starts at 0, so the first press shows the toast. For example, a press at 10000
        // ms sets exitTime, and one at 11500 ms (a 1500 ms gap) finishes all activities.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(R.string.confirm_exit)
            exitTime = System.currentTimeMillis()
        } else {
            ActivityUtils.finishAllActivities()
        }
    }

    protected fun backToHome() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(R.string.back_to_home)
            exitTime = System.currentTimeMillis()
        } else {
            moveTaskToBack(true)
        }
    }
}
