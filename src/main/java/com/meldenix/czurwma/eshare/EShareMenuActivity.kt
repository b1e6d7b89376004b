/*
 * Builds the "more" menu screen: onCreate sets a white, light-mode status bar, inflates the
 * layout, registers with the default EventBus and wires the menu rows to other screens. A
 * new-version badge follows EventBusEvent values: it is read once from the stored sticky event
 * during setup, then updated by events delivered on the main thread while the activity lives.
 * onDestroy removes the registration.
 */
package com.meldenix.czurwma.eshare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.meldenix.czurwma.AboutActivity
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.WebViewActivity
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.widget.CloudCommonDialog
import com.meldenix.czurwma.widget.MediumBoldTextView
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EShareMenuActivity : StarryBaseActivity(), View.OnClickListener {
    private var commonPopup: CloudCommonDialog? = null

    /**
     * These lazy lookups resolve on first access, so they must not be read before setContentView
     * in onCreate has inflated the layout.
     */
    private val user_title by lazy { findViewById<MediumBoldTextView>(R.id.user_title) }
    private val user_back_btn by lazy { findViewById<ImageView>(R.id.user_back_btn) }

    private val user_menu_about_rl by lazy { findViewById<RelativeLayout>(R.id.user_menu_about_rl) }
    private val user_menu_privacy_rl by lazy { findViewById<RelativeLayout>(R.id.user_menu_privacy_rl) }
    private val user_menu_privacy_rl_privacy by lazy { findViewById<RelativeLayout>(R.id.user_menu_privacy_rl_privacy) }
    private val user_menu_privacy_rl_info by lazy { findViewById<RelativeLayout>(R.id.user_menu_privacy_rl_info) }
    private val user_menu_privacy_rl_share by lazy { findViewById<RelativeLayout>(R.id.user_menu_privacy_rl_share) }
    private val update_new_version_tv by lazy { findViewById<TextView>(R.id.update_new_version_tv) }
    private val feedback_rl by lazy { findViewById<RelativeLayout>(R.id.feedback_rl) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarColor(this, resources.getColor(R.color.white), true)
        BarUtils.setStatusBarLightMode(window, true)

        // The layout must be set before initComponent, which reads the lazy views.
        setContentView(R.layout.eshare_activity_menu_home)
        EventBus.getDefault().register(this)
        initComponent()
    }

    private fun initComponent() {
        user_title?.setText(R.string.title_more)

        user_back_btn?.singleClick {
            ActivityUtils.finishActivity(this)
        }

        user_menu_about_rl?.singleClick {
            ActivityUtils.startActivity(Intent(this, AboutActivity::class.java))
        }

        // Both policy rows open WebViewActivity, passing the page heading and address through the
        // "title" and "url" extras.
        user_menu_privacy_rl?.singleClick {
            val it = Intent(this, WebViewActivity::class.java)
            it.putExtra("title", getString(R.string.user_privacy_user))
            val timeInMillis = Calendar.getInstance().timeInMillis
            it.putExtra("url", "https://privacy.vendor.example/terms")
            ActivityUtils.startActivity(it)
        }
        user_menu_privacy_rl_privacy?.singleClick {
            val it = Intent(this, WebViewActivity::class.java)
            it.putExtra("title", getString(R.string.user_privacy_privacy))
            val timeInMillis = Calendar.getInstance().timeInMillis
            it.putExtra("url", "https://privacy.vendor.example/privacy")
            ActivityUtils.startActivity(it)
        }
        user_menu_privacy_rl_info?.singleClick {

        }
        user_menu_privacy_rl_share?.singleClick {

        }
        feedback_rl?.singleClick {
            ActivityUtils.startActivity(UserFeedbackActivity::class.java)
        }

        // onEvent is not marked sticky, so a sticky event posted before registration is not
        // delivered on its own. It is fetched here and passed to onEvent by hand. If none is
        // stored, the badge is hidden.
        val obj = EventBus.getDefault().getStickyEvent(EventBusEvent::class.java)
        if(obj != null)
            onEvent(obj)
        else
            update_new_version_tv.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: EventBusEvent) {
        // Only these two event names change the badge. Any other name leaves it as the layout or
        // an earlier event set it.
        when (updateEvent.event) {
            "APP_UPDATE_HAS_UPDATE_INFO" -> {
                update_new_version_tv.visibility = View.VISIBLE
            }
            "APP_UPDATE_NO_UPDATE_INFO" -> {
                update_new_version_tv.visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {

        super.onDestroy()
        // Unregistering stops delivery to this destroyed activity. The check makes the call only
        // when a registration is actually present.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

}
