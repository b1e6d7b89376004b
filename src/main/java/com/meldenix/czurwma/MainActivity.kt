/*
 * Shows a device-finding screen that hands off to EShareActivity. onCreate starts that activity at
 * once, wires the scan button and pull-to-refresh to checkPermission, then finishes itself.
 * checkPermission is shared by scan, refresh and onResume, and on success it opens EShareActivity
 * and closes this screen.
 */
package com.meldenix.czurwma

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import androidx.core.view.isVisible
import com.blankj.utilcode.util.ActivityUtils
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.utils.AppClearUtils
import com.meldenix.czurwma.utils.singleClick
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MainActivity : StarryBaseActivity() {
    private val user_back_btn: ImageView? by lazy { findViewById(R.id.user_back_btn) }
    private val scan_btn: ImageView? by lazy { findViewById(R.id.scan_btn) }
    private val refresh_layout: SmartRefreshLayout? by lazy { findViewById(R.id.refresh_layout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.eshare_activity_find_device)
        ActivityUtils.startActivity(EShareActivity::class.java)
        // Both views are read with !!, so the layout set above must contain user_back_btn and
        // scan_btn or this throws.
        user_back_btn!!.isVisible = false
        scan_btn!!.isVisible = true
        scan_btn?.singleClick {
            checkPermission()
        }
        refresh_layout?.run {
            setEnableOverScrollDrag(false)
            setEnableOverScrollBounce(false)
            setEnableRefresh(true)
            setEnableNestedScroll(false)
            setOnRefreshListener {
                checkPermission()
                // Refresh ends right away with success and does not wait for the permission
                // result.
                it.finishRefresh(true)
            }
        }

        finish()
    }

    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    override fun onBackPressed() {

        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so exitApp alone decides between the confirm toast
        // and closing all activities.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun checkPermission() {
        AppClearUtils.checkESharePermission(this, this, true) {
            if (it) {
                ActivityUtils.startActivity(EShareActivity::class.java)
                finish()
            }
        }
    }
}
