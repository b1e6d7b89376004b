/*
 * Picks the first screen. If FirstPreferences marks a first entry, it shows a privacy popup;
 * otherwise it calls init directly. Accepting the popup clears the flag and runs init. Declining
 * keeps the flag and closes, so the popup returns on the next launch. init runs app
 * initialization, pauses, then opens MainActivity.
 */
package com.meldenix.czurwma

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.preferences.FirstPreferences
import com.meldenix.czurwma.utils.initializeInit
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.meldenix.czurwma.widget.PrivacyPopup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : Activity() {

    var firstPreferences: FirstPreferences? = null
    var privacyPopup: PrivacyPopup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        firstPreferences = FirstPreferences.getInstance(this)
        // A null preferences object is not equal to true, so it falls through to init.
        if (firstPreferences?.isFirstEnterApp() == true) {
            showPrivacyDialog()
        } else {
            init()
        }
    }

    private fun init() {
        CoroutineScope(Dispatchers.Main).launch {
            initializeInit(this@SplashActivity.application)
            // Holds the splash for 1300 ms after initializeInit returns, then replaces this
            // activity with MainActivity.
            delay(1300)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    private fun showPrivacyDialog() {
        val builder = PrivacyPopup.Builder(this, CloudCommonPopupConstants.CONFIRM_ONE_BUTTON)
        builder.setOnNegativeListener { di, i ->
            logI("negative_button click!")
            firstPreferences?.setIsFirstEnterApp(true)
            finish()
            di.dismiss()
        }
        builder.setOnPositiveListener { di, i ->
            logI("positive_button click!")
            di.dismiss()
            firstPreferences?.setIsFirstEnterApp(false)
            init()
        }

        // Any earlier popup is dismissed first, so only one is shown.
        privacyPopup?.dismiss()
        privacyPopup = null

        privacyPopup = builder.create()
        privacyPopup?.show()
    }

}
