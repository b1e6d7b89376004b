/*
 * Drives the device finder screen under Robolectric, with the box list supplied through the
 * EShareAPI boxes system property, which is set before each test and cleared after it. Each test
 * opens a fresh finder through finder(), which also starts a search. It then acts through row
 * taps, typed codes, PIN dialogs or a scanned QR result, and checks the outcome through
 * connected(), toasts or started activities. connected() waits for result code 20 and then checks
 * both the result intent and the application's view model, so a connection counts only when both
 * name the same box.
 */
package com.meldenix.czurwma.eshare

import android.Manifest
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.eshare.api.EShareAPI
import com.eshare.api.bean.Device
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.latestToast
import com.meldenix.czurwma.grantCastPermissions
import com.meldenix.czurwma.startManifestProviders
import com.meldenix.czurwma.waitUntil
import com.meldenix.czurwma.widget.MyInputDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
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
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FindDeviceTest {
    private val app get() = RuntimeEnvironment.getApplication() as CzurWMAApplication

    /**
     * Runs before every test, so the manifest providers exist and every search finds the two boxes
     * below.
     */
    @Before
    fun boxes() {
        startManifestProviders()
        // Entries are split by ';' and fields by '|'. The tests rely on 123456 being Room 1's
        // password, on Room 2's empty field meaning it has no password, and on CD34EF56 being a
        // code the finder accepts when typed.
        System.setProperty(
            EShareAPI.BOXES_PROPERTY,
            "Room 1|127.0.0.2|AB12CD34|123456|true;Room 2|127.0.0.3|CD34EF56||false"
        )
    }

    @After
    fun noBoxes() {
        // System properties last for the whole JVM, so clearing here keeps these boxes out of
        // every later test.
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
    }

    /** The finder as EShareActivity opens it, after a search. */
    private fun finder(): FindDeviceActivity {
        val finder = Robolectric.buildActivity(
            FindDeviceActivity::class.java, Intent(app, FindDeviceActivity::class.java)
        ).setup().get()
        // autoRefresh starts the SmartRefreshLayout refresh as a pull gesture would, so the search
        // runs without a touch.
        finder.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        return finder
    }

    private fun FindDeviceActivity.list() = findViewById<ListView>(R.id.lv_devices_list)

    private fun FindDeviceActivity.connected(name: String) {
        // The connection finishes asynchronously, so this waits first. It then checks both the
        // result intent and the view model, so the screen must report the box and the app must
        // keep it as current.
        waitUntil { shadowOf(this).resultCode == 20 }
        assertEquals(name, shadowOf(this).resultIntent.getStringExtra("DEVICE_NAME"))
        assertEquals(name, app.getEshareViewModel().currentDevice!!.name)
    }

    private fun FindDeviceActivity.typeCode(code: String) {
        Thread.sleep(850) // the connect button takes one tap per 800 ms
        findViewById<EditText>(R.id.eshare_pincode).setText(code)
        findViewById<android.view.View>(R.id.eshare_connect).performClick()
    }

    /**
     * Null when no dialog has been shown yet, or when the latest one is another kind, such as the
     * permission explanation.
     */
    private fun pinDialog() = ShadowDialog.getLatestDialog() as? MyInputDialog

    /**
     * Types into the dialog's own field and confirms, leaving the finder's typed-code field
     * untouched.
     */
    private fun MyInputDialog.enter(pin: String) {
        findViewById<EditText>(R.id.eshare_pincode)!!.setText(pin)
        findViewById<android.view.View>(R.id.button_yes)!!.performClick()
    }

    @Test
    fun searchListsTheConfiguredBoxes() {
        val list = finder().list()
        // The boxes arrive asynchronously. Position 1 is Room 2, the second entry of the property.
        waitUntil { list.adapter.count == 2 }
        val row = list.adapter.getView(1, null, list)
        assertEquals("Room 2", row.findViewById<TextView>(R.id.device_name).text.toString())
        assertEquals("127.0.0.3", row.findViewById<TextView>(R.id.device_ip).text.toString())
        // Long after the user's refresh, a box found right after a redraw still reaches the list:
        // laid out again (here one pixel lower) without a notification, ListView would throw.
        val adapter = list.adapter as DeviceAdapter
        adapter.userFreshListTime = 0
        // The first call repeats a listed box and the second brings a new one. The count of 3
        // below means Room 3 was added to Room 1 and Room 2, not put in their place.
        adapter.setDevices(listOf(Device("Room 1", "127.0.0.2")))
        adapter.setDevices(listOf(Device("Room 3", "127.0.0.4")))
        list.layout(list.left, list.top + 1, list.right, list.bottom + 1)
        assertEquals(3, list.count)
    }

    @Test
    fun searchWithoutBoxesOffersTheRetryRow() {
        // Cleared before the finder opens, so its search finds nothing. The wait passes only once
        // the scanning text switches to the second message.
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
        val finder = finder()
        val scanning = finder.findViewById<TextView>(R.id.eshare_scaning)
        waitUntil { scanning.text == finder.getString(R.string.eshare_scaning_msg2) }
    }

    @Test
    fun permissionGateExplainsThenAnswersTheTap() {
        val finder = finder()
        waitUntil { finder.list().adapter.count == 2 }
        // "Not now" leaves the user on the finder, not connected.
        finder.list().performItemClick(null, 1, 1)
        // The negative button is the "Not now" answer.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.negative_button).performClick()
        // runCatching turns the wait's failure into a value, so the assertion holds only if
        // neither a connection result nor a PIN dialog appears within 1500 ms.
        assertTrue(runCatching { waitUntil(1500) { shadowOf(finder).resultCode == 20 || pinDialog() != null } }.isFailure)
        // Nothing was granted, so a second tap on the same row shows the explanation again.
        finder.list().performItemClick(null, 1, 1)
        val explain = ShadowDialog.getLatestDialog()
        assertEquals(finder.getString(R.string.eshare_mic_overlay_bt_permission_explain),
            explain.findViewById<TextView>(R.id.message).text.toString())
        // The user allows microphone and Bluetooth; overlay is not yet allowed, so its settings open.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        // With microphone and Bluetooth granted, only overlay is missing. The positive button
        // therefore opens the overlay settings for result 777 instead of connecting.
        explain.findViewById<TextView>(R.id.positive_button).performClick()
        val settings = shadowOf(finder).nextStartedActivityForResult
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.intent.action)
        assertEquals(777, settings.requestCode)
        // Back with overlay allowed, the next tap goes straight on and connects (Room 2 has no password).
        ShadowSettings.setCanDrawOverlays(true)
        finder.list().performItemClick(null, 1, 1)
        finder.connected("Room 2")
    }

    @Test
    fun listRefreshedWhileThePermissionIsAskedConnectsNothing() {
        // Overlay is already allowed here, so the explanation appears only for the microphone and
        // Bluetooth permissions.
        ShadowSettings.setCanDrawOverlays(true)
        val finder = finder()
        waitUntil { finder.list().adapter.count == 2 }
        finder.list().performItemClick(null, 1, 1)
        val explain = ShadowDialog.getLatestDialog()
        (finder.list().adapter as DeviceAdapter).clearAllDevices() // as a new search does
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        explain.findViewById<TextView>(R.id.positive_button).performClick()
        // Idling the main looper runs anything the positive button posted. Result code 0 and no
        // progress fragment show that the cleared list left nothing to connect to.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(finder).resultCode)
        assertEquals(null, finder.supportFragmentManager.findFragmentByTag("ProgressDialogFragment"))
    }

    @Test
    fun listedBoxAsksForItsPasswordOnceThenConnectsSilently() {
        grantCastPermissions()
        var finder = finder()
        waitUntil { finder.list().adapter.count == 2 }
        // Position 0 is Room 1, the box with a password, so the tap leads to the PIN dialog.
        finder.list().performItemClick(null, 0, 0)
        waitUntil { pinDialog()?.isShowing == true }
        val dialog = pinDialog()!!
        // An empty password leaves the confirm button without effect.
        dialog.enter("")
        // Waits until the main looper has handled the click, so the check below sees its full
        // effect.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).isIdle }
        assertTrue(dialog.isShowing && shadowOf(finder).resultCode == 0)
        dialog.enter("654321")
        // A wrong password keeps the dialog open and shows the password error toast.
        waitUntil { latestToast() == finder.getString(R.string.eshare_miracast_clean_pwd_error) }
        dialog.enter("123456")
        finder.connected("Room 1")

        // The saved password is tried silently next time.
        finder = finder()
        waitUntil { finder.list().adapter.count == 2 }
        finder.list().performItemClick(null, 0, 0)
        finder.connected("Room 1")
        // Exactly one PIN dialog was shown across both finders, so the second connection used the
        // saved password.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is MyInputDialog })
    }

    @Test
    fun typedAddressOrPinConnectsAndOtherInputIsRefused() {
        grantCastPermissions()
        var finder = finder()
        // Seven digits are neither an address nor an accepted code, so the input is refused before
        // any connection.
        finder.typeCode("1234567")
        waitUntil { latestToast() == finder.getString(R.string.eshare_input_error) }
        // A well-formed address that no configured box has fails only at connecting, and it gets
        // its own toast.
        finder.typeCode("127.0.0.9")
        waitUntil { latestToast() == finder.getString(R.string.eshare_miracast_clean_connect_error) }
        finder.typeCode("127.0.0.3")
        finder.connected("Room 2")

        finder = finder()
        // Room 2's code typed in lower case still finds that box, so matching ignores case.
        finder.typeCode("cd34ef56")
        finder.connected("Room 2")
    }

    @Test
    fun scannedCodeConnectsByAddressAndChecksThePinSilently() {
        grantCastPermissions()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
        val finder = finder()
        // Camera and vibrate were granted above, so the scan button starts the scan screen for a
        // result.
        finder.findViewById<android.view.View>(R.id.scan_btn).performClick()
        waitUntil { shadowOf(finder).peekNextStartedActivityForResult() != null }
        val request = shadowOf(finder).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(EShareScanActivity::class.java, request.intent).setup().get()
        // The address follows '?', and the pin matches Room 1's 123456 without any dialog. Result
        // 30 is what the finder receives next.
        scan.onScanQRCodeSuccess("http://share?127.0.0.2:8000&iplist=127.0.0.2&pincode=123456&devicename=Room 1")
        assertEquals(30, shadowOf(scan).resultCode)
        // Hands the scan screen's result to the finder as if that screen had finished.
        shadowOf(finder).receiveResult(request.intent, 30, shadowOf(scan).resultIntent)
        finder.connected("Room 1")

        val other = Robolectric.buildActivity(EShareScanActivity::class.java).setup().get()
        other.onScanQRCodeSuccess("pincode=123456&iplist=127.0.0.2") // no "?" before the address
        waitUntil { latestToast() == app.getString(R.string.eshare_scan_error) }
    }

    @Test
    fun moreOpensTheMenuAndBackTwiceLeaves() {
        val finder = finder()
        finder.findViewById<android.view.View>(R.id.user_more_btn).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(EShareMenuActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val back = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)
        // The first back press only warns with a toast. A second press right after finishes the
        // finder.
        finder.onKeyDown(back.keyCode, back)
        waitUntil { latestToast() == finder.getString(R.string.confirm_exit) }
        assertTrue(!finder.isFinishing)
        finder.onKeyDown(back.keyCode, back)
        assertTrue(finder.isFinishing)
    }
}
