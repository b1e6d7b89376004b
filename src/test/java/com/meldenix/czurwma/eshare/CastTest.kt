/*
 * Drives the connected cast screen against a box described by the EShareAPI.BOXES_PROPERTY system
 * property. box() rewrites that property and clearing it makes the box vanish, so a test can
 * change the box while the app runs. Before each test the process state is reset, cast permissions
 * are granted, the running flag is cleared and the default box is set. Afterwards the heartbeat
 * service and the screen are torn down and the property is cleared. Results are awaited with
 * waitUntil because the app works on its own threads, and each click follows 850 ms of real time.
 */
package com.meldenix.czurwma.eshare

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.eshare.api.EShareAPI
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.eshare.transmitfile.TransmitFileUpLoadActivity
import com.meldenix.czurwma.eshare.view.AndroidMirrorPaintView
import com.meldenix.czurwma.eshare.view.SwitchView
import com.meldenix.czurwma.connectedCastScreen
import com.meldenix.czurwma.latestToast
import com.meldenix.czurwma.grantCastPermissions
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.startManifestProviders
import com.meldenix.czurwma.waitUntil
import com.meldenix.czurwma.windowViews
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CastTest {
    /**
     * Getters, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CzurWMAApplication
    private val model get() = app.getEshareViewModel()
    private lateinit var cast: ActivityController<EShareActivity>
    /**
     * Null until connected, so tearing down a test that failed earlier skips it.
     */
    private var heartbeat: ServiceController<EShareHeartBeatService>? = null

    /**
     * Only the last two fields vary. As the tests below show, castReply 1 lets play through, 0
     * refuses and none gives no answer, while otherSenders 1 has the box report another phone
     * casting.
     */
    private fun box(castReply: String = "1", otherSenders: Int = 0) =
        System.setProperty(EShareAPI.BOXES_PROPERTY, "Room 1|127.0.0.2|AB12CD34||true|$castReply|$otherSenders")

    @Before
    fun start() {
        startManifestProviders()
        grantCastPermissions()
        // A static flag, cleared before each test so the screen does not start out as already
        // running.
        EShareActivity.eshareIsRunning = false
        box()
    }

    @After
    fun stop() {
        heartbeat?.destroy()
        // Torn down only when connected() got far enough to set it.
        if (::cast.isInitialized) cast.pause().stop().destroy()
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
    }

    private fun connected(): EShareActivity {
        // Both controllers are kept for stop().
        val (screen, service) = connectedCastScreen("127.0.0.2")
        cast = screen
        heartbeat = service
        return screen.get()
    }

    private fun EShareActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Play, the box's answer, then Android's capture consent. */
    private fun EShareActivity.play(consent: Int = Activity.RESULT_OK) {
        Thread.sleep(850)
        findViewById<View>(R.id.eshare_mid_btn_play).performClick()
        // The screen asks for capture consent with request code 100 once the box has agreed.
        waitUntil { shadowOf(this).peekNextStartedActivityForResult()?.requestCode == 100 }
        val capture = shadowOf(this).nextStartedActivityForResult
        // The consent result is delivered with an empty intent; passing RESULT_CANCELED plays a
        // refusal.
        shadowOf(this).receiveResult(capture.intent, consent, Intent())
    }

    @Test
    fun connectingShowsTheBoxAndALostBoxReturnsToTheFinder() {
        val screen = connected()
        assertEquals("Room 1", screen.text(R.id.eshare_device_name_tv))
        assertEquals("127.0.0.2", model.currentIP)
        // Back on the connected screen asks once, then goes home without leaving the screen.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null)
        // The first back press only shows this toast.
        waitUntil { latestToast() == app.getString(R.string.back_to_home) }
        assertFalse(screen.isFinishing)
        // The box goes away and comes back before the heartbeat gives up: the service reconnects.
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
        // The box is gone for 2.5 s, short of the heartbeat giving up.
        Thread.sleep(2500)
        box()
        // The device must be connected again with no reconnect still in progress.
        waitUntil { EShareAPI.init(app).device().isDeviceConnect && !model.isReconnecting }
        // A further 1.5 s shows that the reconnection holds.
        Thread.sleep(1500)
        assertEquals("127.0.0.2", model.currentIP)
        // Gone for good: the screen disconnects and opens the finder.
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
        // Up to 20 s is allowed for the heartbeat to give up.
        waitUntil(20000) { latestToast() == app.getString(R.string.eshare_connect_fail) }
        assertEquals(FindDeviceActivity::class.java.name,
            shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        // The model's address is emptied on disconnect.
        assertEquals("", model.currentIP)
    }

    @Test
    fun playMirrorsAfterTheBoxAgreesAndPlayAgainStops() {
        val screen = connected()
        screen.play()
        // Both the playing state and the starting label must be seen before the pen controller is
        // checked.
        waitUntil { model.esharePlayStatus && screen.text(R.id.eshare_mid_play_name) == app.getString(R.string.eshare_mid_starting_text) }
        // The pen controller exists while mirroring.
        assertNotNull(EShareActivity.mPaintController)
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_mid_btn_play).performClick()
        waitUntil { !model.esharePlayStatus }
        // The box no longer shows this phone.
        assertTrue(EShareAPI.init(app).device().hostHeartBeat(0).startsWith("{\"castState\":0"))
        // Play and disconnect come back well before the 8 s countdown, and play works again.
        waitUntil(5000) { screen.findViewById<View>(R.id.eshare_mid_btn_play).isEnabled &&
            screen.findViewById<View>(R.id.eshare_disconnect_cl).isEnabled &&
            screen.text(R.id.eshare_mid_play_name) == app.getString(R.string.eshare_mid_start_text) }
        screen.play()
        waitUntil { model.esharePlayStatus }
        // Turned while mirroring, the screen is made anew and still shows the running session.
        cast.configurationChange(android.content.res.Configuration(app.resources.configuration).apply {
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE })
        val turned = cast.get()
        assertTrue(turned !== screen)
        waitUntil { model.esharePlayStatus && turned.text(R.id.eshare_mid_play_name) == app.getString(R.string.eshare_mid_starting_text) }
    }

    @Test
    fun refusalNoAnswerAndRefusedConsentResetPlay() {
        // With a refusing box, play ends in the refusal toast and never starts.
        box(castReply = "0")
        var screen = connected()
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_mid_btn_play).performClick()
        waitUntil { latestToast() == app.getString(R.string.eshare_mid_refuse) }
        assertFalse(model.esharePlayStatus)

        // With a box that gives no answer, the failure toast may take up to 12 s, and then the
        // label returns to start.
        box(castReply = "none")
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_mid_btn_play).performClick()
        waitUntil(12000) { latestToast() == app.getString(R.string.eshare_connect_mirror_fail) }
        waitUntil { screen.text(R.id.eshare_mid_play_name) == app.getString(R.string.eshare_mid_start_text) }

        box()
        // Here the box agrees but Android's consent is refused: play is enabled again and never
        // starts.
        screen.play(consent = Activity.RESULT_CANCELED)
        waitUntil { screen.findViewById<View>(R.id.eshare_mid_btn_play).isEnabled }
        assertFalse(model.esharePlayStatus)
    }

    @Test
    fun fullScreenFollowsTheBox() {
        val screen = connected()
        screen.play()
        waitUntil { model.esharePlayStatus }
        Thread.sleep(850)
        // The same control switches the label one way, and the next click switches it back.
        screen.findViewById<View>(R.id.eshare_fullscreen_iv).performClick()
        waitUntil { screen.text(R.id.eshare_fullscreen_tv) == app.getString(R.string.eshare_fullscreen_no_text) }
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_fullscreen_iv).performClick()
        waitUntil { screen.text(R.id.eshare_fullscreen_tv) == app.getString(R.string.eshare_fullscreen_text) }
    }

    @Test
    fun otherSendersShowTheFullScreenControls() {
        box(otherSenders = 1)
        val screen = connected()
        screen.play()
        // Two phones now cast to the box (state 4): the full-screen and paint controls show.
        waitUntil { screen.findViewById<View>(R.id.eshare_fullscreen_ll).visibility == View.VISIBLE }
        // The property changes while the phone stays connected, with no reconnect in the test.
        box(otherSenders = 0)
        // This phone alone again (state 3): they hide.
        waitUntil { screen.findViewById<View>(R.id.eshare_fullscreen_ll).visibility == View.GONE }
    }

    @Test
    fun penDrawsInItsColourAndTheSettingSwitchesItOff() {
        val screen = connected()
        screen.play()
        waitUntil { model.esharePlayStatus && EShareActivity.mPaintController?.isPenShow == true }
        // The pen menu and the paint view live in windows of their own, so both are found among
        // the window roots.
        val windows = windowViews()
        val menu = windows.first { it.findViewById<View>(R.id.pen_layout) != null }
        menu.findViewById<View>(R.id.pen_layout).performClick()
        menu.findViewById<View>(R.id.red).performClick()
        val paint = windows.firstNotNullOf { it.findViewById<AndroidMirrorPaintView>(R.id.paint_view) }
        // Laid out larger than 50 px each way, so the stroke and the pixel at 25,25 lie inside the
        // view.
        waitUntil { paint.visibility == View.VISIBLE && paint.width > 50 && paint.height > 50 }
        val t = SystemClock.uptimeMillis()
        // A stroke from 10,10 to 40,40 passes through 25,25, whose pixel must then be the red
        // picked from the menu.
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40f, 40f, 0))
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40f, 40f, 0))
        val bitmap = Bitmap.createBitmap(paint.width, paint.height, Bitmap.Config.ARGB_8888)
        paint.draw(Canvas(bitmap))
        assertEquals(app.getColor(R.color.red_d54146), bitmap.getPixel(25, 25))
        // Turned to landscape, the pen menu moves to the new screen's right side, 3/5 down.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land")
        val landscape = app.resources.displayMetrics
        val menuParams = { menu.layoutParams as android.view.WindowManager.LayoutParams }
        // For example, on an 800 x 480 landscape screen with a 100 px wide menu, x = 700 and y =
        // 480 * 3 / 5 = 288; integer division rounds y down.
        waitUntil { menuParams().y == landscape.heightPixels * 3 / 5 && menuParams().x == landscape.widthPixels - menu.measuredWidth }
        // The paint button closes the pen that mirroring opened, then opens it again.
        val paintButton = screen.findViewById<View>(R.id.eshare_paint_iv)
        Thread.sleep(850)
        paintButton.performClick()
        // The first click removes the controller and the pen menu window at once, with no waiting.
        assertTrue(EShareActivity.mPaintController == null && windowViews().none { it.findViewById<View>(R.id.pen_layout) != null })
        Thread.sleep(850)
        paintButton.performClick()
        waitUntil { EShareActivity.mPaintController?.isPenShow == true }

        // The settings screen is built directly; its switch acts on the pen that is already
        // showing.
        val setting = Robolectric.buildActivity(EShareOpenPainActivity::class.java).setup().get()
        setting.findViewById<SwitchView>(R.id.eshare_paint_switch).performClick()
        waitUntil { EShareActivity.mPaintController?.isPenShow == false }
        // The choice is kept as isShow false in the brush preferences.
        assertFalse(app.getSharedPreferences("brush", 0).getBoolean("isShow", true))
    }

    @Test
    fun pickedFilesGoToTheUploadScreen() {
        val screen = connected()
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_main_bottom_doc_ll).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = android.net.Uri.parse("content://files/report.pdf")
        // One picked document becomes a one-item fileList for the upload screen.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        val upload = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TransmitFileUpLoadActivity::class.java.name, upload.intent.component!!.className)
        assertEquals(listOf(file), upload.intent.getParcelableArrayListExtra<android.net.Uri>("fileList"))

        // The camera saves its photo where it is asked to, and answers with no data.
        val folder = kotlin.io.path.createTempDirectory("box").toFile()
        // The server on the box's address receives uploads into folder.
        val server = box.fileserver.BoxFileServer(folder, "", "").start("127.0.0.2")
        try {
            Thread.sleep(850)
            screen.findViewById<View>(R.id.eshare_main_bottom_cam_ll).performClick()
            val camera = shadowOf(screen).nextStartedActivityForResult
            // The camera is asked to write its photo to an output URI the app chose.
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            val photo = camera.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            // Seeded, so the same 2000 bytes are written on every run and compared byte for byte.
            val bytes = kotlin.random.Random(5).nextBytes(2000)
            app.contentResolver.openOutputStream(photo)!!.use { it.write(bytes) }
            shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
            val photoUpload = shadowOf(screen).nextStartedActivityForResult
            assertEquals(listOf(photo), photoUpload.intent.getParcelableArrayListExtra<android.net.Uri>("fileList"))
            val uploader = Robolectric.buildActivity(TransmitFileUpLoadActivity::class.java, photoUpload.intent).setup()
            // The photo must reach Root-Share under its URI's last segment with identical bytes,
            // within 20 s.
            waitUntil(20000) { File(folder, "Root-Share/${photo.lastPathSegment}").let { it.exists() && it.readBytes().contentEquals(bytes) } }
            // The upload screen is torn down before the server is stopped in finally.
            uploader.pause().stop().destroy()
        } finally {
            // Stopped even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun disconnectStopsEverythingAndOpensTheFinder() {
        val screen = connected()
        screen.play()
        waitUntil { model.esharePlayStatus }
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_disconnect_cl).performClick()
        // Both playing off and no current device are needed before the screen's requests are
        // checked.
        waitUntil { !model.esharePlayStatus && model.currentDevice == null }
        assertFalse(EShareAPI.init(app).device().isDeviceConnect)
        assertEquals(FindDeviceActivity::class.java.name,
            shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        // Robolectric records the heartbeat service's stop as the next stopped service.
        assertTrue(shadowOf(app).nextStoppedService.component!!.className == EShareHeartBeatService::class.java.name)
    }

    @Test
    fun castBroadcastsAndTheNetworkChangeTheScreen() {
        val screen = connected()
        screen.play()
        waitUntil { model.esharePlayStatus && EShareActivity.mPaintController != null }
        // Sent to the app's own package; disconnected ends playing and takes the pen away.
        app.sendBroadcast(Intent("com.eshare.action.mirror.disconnected").setPackage(app.packageName))
        waitUntil { !model.esharePlayStatus && EShareActivity.mPaintController == null }
        // Resume brings the pen back without pressing play.
        app.sendBroadcast(Intent("com.eshare.mirror.resumemirror").setPackage(app.packageName))
        waitUntil { EShareActivity.mPaintController != null }
        // Paused after a stop: the pen goes.
        app.sendBroadcast(Intent("com.eshare.mirror.pausemirror").setPackage(app.packageName))
        waitUntil { EShareActivity.mPaintController == null }
        // Losing the network disables the upload control, and regaining it enables the control
        // again.
        screen.onNetConnectedChange(false)
        waitUntil { !screen.findViewById<View>(R.id.eshare_transmit_upload_file_cl).isEnabled }
        screen.onNetConnectedChange(true)
        waitUntil { screen.findViewById<View>(R.id.eshare_transmit_upload_file_cl).isEnabled }
    }

}
