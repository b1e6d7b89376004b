package com.meldenix.czurwma.web

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.meldenix.czurutils.log.CZURLogConfig
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.AboutActivity
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.SplashActivity
import com.meldenix.czurwma.WebViewActivity
import com.meldenix.czurwma.common.CZURConstants
import com.meldenix.czurwma.eshare.EShareMenuActivity
import com.meldenix.czurwma.eshare.UserFeedbackActivity
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.latestToast
import com.meldenix.czurwma.startManifestProviders
import com.meldenix.czurwma.utils.downloadapk.DownloadApkService
import com.meldenix.czurwma.utils.initializeInit
import com.meldenix.czurwma.waitUntil
import java.io.File
import kotlin.random.Random
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import web.WebServices

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ShadowNumericAddresses::class])
class WebServicesTest {
    private val app get() = RuntimeEnvironment.getApplication() as CzurWMAApplication
    private val folder = kotlin.io.path.createTempDirectory("web").toFile()
    private val apk = Random(5).nextBytes(4096)
    private lateinit var server: WebServices
    private var earlier: android.app.Dialog? = null

    private fun offer(version: String, force: Boolean = false, cdn: Boolean = false, clients: String = "YOUR_CLIENT_ID") =
        File(folder, "versions.properties").writeText(
            "seriesId=cast\nversion=$version\napk=MeetingCast.apk\nforce=$force\ncdn=$cdn\nreleaseDate=2026-12-01\nclients=$clients\n")

    @Before
    fun start() {
        startManifestProviders()
        initializeInit(app) // as the splash does once the user agreed
        // A fresh install has no earlier download on record (the preferences object outlives tests).
        com.meldenix.czurwma.preferences.VersionPreferences.getInstance().saveDownloadInfo(-1L, "", "")
        File(folder, "MeetingCast.apk").writeBytes(apk)
        offer("2.6.0")
        server = WebServices(folder).start("127.0.0.1", File("target/web/keystore.p12"), "changeit")
        earlier = ShadowDialog.getLatestDialog()
    }

    @After
    fun stop() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        server.stop()
        EventBus.getDefault().removeAllStickyEvents()
    }

    private fun stickyUpdateEvent() = EventBus.getDefault().getStickyEvent(EventBusEvent::class.java)?.event

    /** The service the app starts, run as Android would run it, until it hands the APK on. */
    private fun downloadedApk(): Intent {
        waitUntil(10000) { shadowOf(app).peekNextStartedService() != null }
        val request = shadowOf(app).nextStartedService
        Robolectric.buildService(DownloadApkService::class.java, request).create().startCommand(0, 1)
        waitUntil(10000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return shadowOf(app).nextStartedActivity
    }

    private fun apkBytes(install: Intent) =
        File(CZURConstants.DOWNLOAD_PATH, install.data!!.lastPathSegment!!).readBytes()

    /** Presses [button] on the next dialog shown after [previous]; returns that dialog. */
    private fun pressDialog(button: Int, previous: android.app.Dialog? = earlier): android.app.Dialog {
        waitUntil(10000) { ShadowDialog.getLatestDialog()?.let { it !== previous && it.isShowing } == true }
        return ShadowDialog.getLatestDialog().also { it.findViewById<View>(button).performClick() }
    }

    @Test
    fun aboutShowsTheVersionAndItsBannerDownloadsTheNewerApk() {
        // A kept download of build 12.6.0 is not taken for 2.6.0.
        val other = app.getString(R.string.app_name) + "_12.6.0.123456.apk"
        File(CZURConstants.DOWNLOAD_PATH, other).apply { parentFile!!.mkdirs(); writeText("build 12.6.0") }
        com.meldenix.czurwma.preferences.VersionPreferences.getInstance().saveDownloadInfo(7L, other, "")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("2.5.0", about.findViewById<TextView>(R.id.app_version).text.toString())
        val banner = about.findViewById<View>(R.id.about_update_bg)
        waitUntil(10000) { banner.visibility == View.VISIBLE }
        // The check on opening offers the update; not now.
        val offer = pressDialog(R.id.negative_button)
        Thread.sleep(400)
        banner.performClick()
        // Not on Wi-Fi: the app asks before downloading.
        pressDialog(R.id.positive_button, offer)
        val install = downloadedApk()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, apkBytes(install))
    }

    @Test
    fun noNewerVersionMeansNoUpdate() {
        offer("2.5.0")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        waitUntil(10000) { stickyUpdateEvent() == "APP_UPDATE_NO_UPDATE_INFO" }
        assertEquals(View.GONE, about.findViewById<View>(R.id.about_update_bg).visibility)
    }

    @Test
    fun forcedUpdateOffersOnlyUpdateOrQuit() {
        offer("3.0.0", force = true)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        waitUntil(10000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(about.getString(R.string.update_apk_force_msg), dialog.findViewById<TextView>(R.id.message).text.toString())
        dialog.findViewById<View>(R.id.negative_button).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun signedCdnAddressDownloads() {
        offer("2.6.0", cdn = true)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val offer = pressDialog(R.id.positive_button) // the update dialog
        // Off Wi-Fi the app asks first.
        waitUntil { shadowOf(app).peekNextStartedService() != null || ShadowDialog.getLatestDialog() !== offer }
        if (shadowOf(app).peekNextStartedService() == null) pressDialog(R.id.positive_button, offer)
        val install = downloadedApk()
        assertArrayEquals(apk, apkBytes(install))
        assertTrue(about.findViewById<View>(R.id.about_update_bg).visibility == View.VISIBLE)
    }

    @Test
    fun menuAndPrivacyPopupOpenTheirPagesAndShowTheUpdateBadge() {
        Robolectric.buildActivity(AboutActivity::class.java).setup()
        waitUntil(10000) { stickyUpdateEvent() == "APP_UPDATE_HAS_UPDATE_INFO" }
        val menu = Robolectric.buildActivity(EShareMenuActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.update_new_version_tv).visibility)
        Thread.sleep(400)
        menu.findViewById<View>(R.id.user_menu_privacy_rl_privacy).performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        assertEquals(app.getString(R.string.user_privacy_privacy), web.findViewById<TextView>(R.id.webview_title_tv).text.toString())
        Thread.sleep(400)
        menu.findViewById<View>(R.id.feedback_rl).performClick()
        assertEquals(UserFeedbackActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The user agreement link in the first-run popup.
        com.meldenix.czurwma.preferences.FirstPreferences.getInstance(app).setIsFirstEnterApp(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val text = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as TextView
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        spans.first().onClick(text)
        val terms = shadowOf(app).nextStartedActivity
        assertEquals(app.getString(R.string.user_privacy_user), terms.getStringExtra("title"))
        assertTrue(terms.getStringExtra("url")!!.startsWith("https://"))
    }

    @Test
    fun feedbackIsCheckedSentAndFollowedByTheLogs() {
        logI("feedback test log line")
        val screen = Robolectric.buildActivity(UserFeedbackActivity::class.java).setup().get()
        val commit = screen.findViewById<View>(R.id.commit_btn)
        commit.performClick()
        waitUntil { latestToast() == screen.getString(R.string.commit_empty) }
        screen.findViewById<EditText>(R.id.user_feedback_edt).setText("The screen flickers")
        screen.findViewById<EditText>(R.id.user_mail_edt).setText("not-a-mail")
        commit.performClick()
        waitUntil { latestToast() == screen.getString(R.string.login_alert_mail_error) }
        screen.findViewById<EditText>(R.id.user_mail_edt).setText("user@example.com")
        val refusing = File(folder, "feedback").apply { writeText("") } // the service answers 500
        commit.performClick()
        waitUntil(10000) { latestToast() == screen.getString(R.string.network_error) }
        assertTrue(!screen.isFinishing)
        refusing.delete()
        commit.performClick()
        waitUntil(10000) { screen.isFinishing }
        waitUntil { latestToast() == screen.getString(R.string.commit_success) }
        val sent = File(folder, "feedback").listFiles()!!.single().readText()
        assertTrue(sent.contains("The screen flickers") && sent.contains("user@example.com"))
        val logs = File(folder, "oss/changer-resource/logs/YOUR_CLIENT_ID")
        waitUntil(15000) { logs.list()?.any { it.startsWith("czurShare_log") } == true }
    }

    @Test
    fun refusedTokenUploadsNoLogs() {
        offer("2.6.0", clients = "")
        val screen = Robolectric.buildActivity(UserFeedbackActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.user_feedback_edt).setText("Hello")
        screen.findViewById<EditText>(R.id.user_mail_edt).setText("user@example.com")
        screen.findViewById<View>(R.id.commit_btn).performClick()
        waitUntil(10000) { File(folder, "feedback").list()?.size == 1 }
        Thread.sleep(2000)
        assertTrue(!File(folder, "oss").exists())
    }

    @Test
    fun logLinesGoToTheDatedFile() {
        val switch = CZURLogConfig.logOutputSwitch
        switch.consoleShowAll = false // the file's header is still made on the calling thread
        try { logI("J7 line to the file") } finally { switch.consoleShowAll = true }
        val dir = File(CZURConstants.MIRROR_PATH, "log")
        waitUntil { dir.listFiles()?.any { it.readText().contains("J7 line to the file") } == true }
        val today = dir.listFiles()!!.single { it.readText().contains("J7 line to the file") }
        assertTrue(today.name.matches(Regex("CZURLog_\\d{4}_\\d{2}_\\d{2}\\.log")))
        val header = today.readText().substringBefore("args[0] = J7 line to the file").trimEnd().substringAfterLast('\n')
        assertTrue(header, header.contains(Thread.currentThread().name + ", "))
        // An app still running after midnight: the next line goes to the new day's file.
        val yesterday = File(dir, "CZURLog_2000_01_01.log").apply { writeText("") }
        Class.forName("com.meldenix.czurutils.log.CZURLogUtilsKt").getDeclaredField("currentFile")
            .apply { isAccessible = true }.set(null, yesterday)
        logI("J7 line of a new day")
        waitUntil { today.readText().contains("J7 line of a new day") }
    }
}

/**
 * Robolectric answers InetAddresses.isNumericAddress by resolving the name, so with the hosts
 * file every host counts as numeric; Android only parses. The OSS SDK refuses numeric endpoints.
 */
@org.robolectric.annotation.Implements(android.net.InetAddresses::class)
class ShadowNumericAddresses {
    companion object {
        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun isNumericAddress(address: String): Boolean =
            address.matches(Regex("[0-9.]+")) || (address.contains(':') && address.matches(Regex("[0-9a-fA-F:.]+")))
    }
}
