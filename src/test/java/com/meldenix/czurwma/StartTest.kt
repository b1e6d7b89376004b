/*
 * startProcess gives each test a fresh process state. launchSplash builds the splash screen and
 * returns it with the privacy popup, or with null when none shows. The popup answer lasts across
 * launches within one test: after agreeing no popup comes back, and after declining it is asked
 * again.
 */
package com.meldenix.czurwma

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.widget.PrivacyPopup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun startProcess() = startManifestProviders()

    private fun launchSplash(): Pair<SplashActivity, PrivacyPopup?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Null when the newest dialog is not a PrivacyPopup or has already closed.
        return splash to (ShadowDialog.getLatestDialog() as? PrivacyPopup)?.takeIf { it.isShowing }
    }

    @Test
    fun agreeingGoesOnToTheCastScreen() {
        val (splash, popup) = launchSplash()
        popup!!.findViewById<TextView>(R.id.positive_button).performClick()
        // Two seconds of looper time let work posted after the click run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(splash.isFinishing)

        // The cast screen is then looked for among the intents started through the application.
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        val cast = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(EShareActivity::class.java.name, cast.component!!.className)
        // Later launches skip the popup.
        assertEquals(null, launchSplash().second)
    }

    @Test
    fun decliningClosesTheSplashAndAsksAgainNextTime() {
        val (splash, popup) = launchSplash()
        popup!!.findViewById<TextView>(R.id.negative_button).performClick()
        assertTrue(splash.isFinishing)
        // The back arrow shows, dark on the white popup, and declines too.
        val (again, popupAgain) = launchSplash()
        val back = popupAgain!!.findViewById<ImageView>(R.id.add_tag_back_btn)
        assertTrue(back.isShown)
        assertEquals(0xFF222222.toInt(), back.imageTintList!!.defaultColor)
        back.performClick()
        assertTrue(again.isFinishing)
        // Declined twice, the next launch still shows the popup.
        assertTrue(launchSplash().second != null)
    }
}
