/*
 * A settings screen with one switch that turns paint display on or off and keeps that choice
 * across launches. The saved value is read from the "brush" preferences under "isShow" when the
 * screen opens; each toggle both emits the new state to PaintController.isOpenPaint and writes it
 * back. The screen also watches EShareHeartBeatService.castStatusChanged and closes itself when
 * the status becomes 5.
 */
package com.meldenix.czurwma.eshare

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.eshare.view.PaintController
import com.meldenix.czurwma.eshare.view.SwitchView
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.widget.MediumBoldTextView

class EShareOpenPainActivity : StarryBaseActivity(), View.OnClickListener {

    private val user_title: MediumBoldTextView? by lazy {
        findViewById(R.id.user_title)
    }
    private val user_back_btn: ImageView? by lazy {
        findViewById(R.id.user_back_btn)
    }
    private val eshare_paint_switch: SwitchView? by lazy {
        findViewById(R.id.eshare_paint_switch)
    }

    private var sp: SharedPreferences? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.white)
        BarUtils.setStatusBarLightMode(this, true)
        setContentView(R.layout.eshare_open_paint_fragment)

        // initComponent reads the preferences with sp!!, so they must be loaded before it runs.
        if (sp == null) {
            sp = getSharedPreferences("brush", MODE_PRIVATE)
        }

        initComponent()
    }

    private fun initComponent() {

        user_title?.setText(R.string.settings)
        user_back_btn?.singleClick {
            ActivityUtils.finishActivity(this)
        }

        // With no saved value yet, the switch starts on, because the default here is true.
        eshare_paint_switch?.setDefaultSwitchState(sp!!.getBoolean("isShow", true))

        // The new state is published on a coroutine while the preference is written at once with
        // commit, so the stored value always equals isOn, whichever branch runs.
        eshare_paint_switch?.setOnSwitchChange { isOn, _ ->
            launch {
                PaintController.isOpenPaint.emit(isOn)
            }
            val edit = sp!!.edit()
            if (isOn) {
                edit.putBoolean("isShow", true)
                edit.commit()
            } else {
                edit.putBoolean("isShow", false)
                edit.commit()
            }
        }

        launch {
            // Any status other than 5 is ignored; only 5 closes the screen.
            EShareHeartBeatService.castStatusChanged.collect { status ->
                if (status == 5) finish()
            }
        }
    }


}
