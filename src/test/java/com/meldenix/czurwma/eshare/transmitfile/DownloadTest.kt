package com.meldenix.czurwma.eshare.transmitfile

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import box.fileserver.BoxFileServer
import com.eshare.api.EShareAPI
import com.eshare.api.bean.Device
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.connectedCastScreen
import com.meldenix.czurwma.eshare.adapter.TransmitFileDownloadFileAdapter
import com.meldenix.czurwma.latestToast
import com.meldenix.czurwma.grantCastPermissions
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.startManifestProviders
import com.meldenix.czurwma.waitUntil
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication() as CzurWMAApplication
    /**
     * This folder is the box's storage: each root is a subfolder, and the server lists and streams
     * from it.
     */
    private val folder = kotlin.io.path.createTempDirectory("box").toFile()
    /**
     * Seeded, so the served report has the same 2500 bytes on every run.
     */
    private val report = Random(7).nextBytes(2500)
    private lateinit var server: BoxFileServer
    /**
     * Teardowns for activities opened during a test. stop() runs them before the server goes down.
     */
    private val stops = mutableListOf<() -> Unit>()

    @Before
    fun box() {
        startManifestProviders()
        grantCastPermissions()
        // Clears dialogs kept by TransmitFileDialogManager, so that ShadowDialog's latest dialog
        // comes from this test.
        TransmitFileDialogManager.dismissAllDialog()
        System.setProperty(EShareAPI.BOXES_PROPERTY, "Room 1|127.0.0.2|AB12CD34||true")
        // Root-Local holds a subfolder and a file, Root-Meeting stays empty, and Root-Encrypt has
        // one file behind the root password.
        for (root in listOf("Root-Local/docs", "Root-Share", "Root-Meeting", "Root-Encrypt")) File(folder, root).mkdirs()
        File(folder, "Root-Local/report.pdf").writeBytes(report)
        File(folder, "Root-Local/docs/notes.txt").writeText("notes")
        File(folder, "Root-Encrypt/secret.txt").writeText("secret")
        // The tests accept 4321 as the transfer code and 123456 as the encrypted root's password.
        // With 1024-byte chunks, the 2500-byte report goes out as 1024, 1024 and 452 bytes.
        server = BoxFileServer(folder, "4321", "123456").apply { chunkSize = 1024 }.start("127.0.0.2")
        // Registered under MediaStore's authority, so the app's inserts into Downloads reach
        // DownloadsProvider.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun stop() {
        stops.forEach { it() }
        server.stop()
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
    }

    private fun connect() {
        // Sets the device the way a finished connection would, so screens opened directly find a
        // current device.
        app.getEshareViewModel().currentDevice = Device("Room 1", "127.0.0.2")
    }

    private fun <T : android.app.Activity> open(intent: Intent): T {
        // Builds whatever activity the intent names, so the intent must carry an explicit
        // component.
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        stops += { controller.pause().stop().destroy() }
        return controller.get()
    }

    private fun RecyclerView.tap(position: Int) {
        Thread.sleep(400)
        // A row's holder exists only once the list has laid it out, so the click waits for it.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map {
        // Scrolling first binds each row, so rows off screen are read as well.
        scrollToPosition(it)
        waitUntil { findViewHolderForAdapterPosition(it) != null }
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.file_name_tv).text.toString()
    }

    private fun dialogEnter(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // Both the transfer code dialog and the password dialog are filled through this edt field
        // and positive button.
        dialog.window!!.findViewById<EditText>(R.id.edt).setText(text)
        dialog.window!!.findViewById<View>(R.id.positive_button).performClick()
    }

    /** The next [screen] the app opens; the screens opened before it are passed over. */
    private fun nextStarted(screen: Class<*>): Intent {
        // Each pass removes one started intent, so intents for other screens that came before the
        // wanted one are gone for later calls.
        while (true) {
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            if (intent.component?.className == screen.name) return intent
        }
    }

    @Test
    fun downloadButtonChecksTheTransferCodeThenOpensTheBoxRoots() {
        // The pair holds the cast screen's controller and the heartbeat service, and both are torn
        // down after the test.
        val (cast, heartbeat) = connectedCastScreen("127.0.0.2")
        stops += { heartbeat.destroy(); cast.pause().stop().destroy() }
        val screen = cast.get()
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_transmit_download_file_cl).performClick()
        // Waits for the transfer code dialog, which is recognised by its error text view.
        waitUntil { ShadowDialog.getLatestDialog()?.window?.findViewById<TextView>(R.id.error_code_tv) != null }
        dialogEnter("1111")
        // The wrong code 1111 keeps the dialog open and shows its error line.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().window!!.findViewById<View>(R.id.error_code_tv).visibility)
        dialogEnter("4321")
        // 4321, the server's code, lets the app go on to the roots screen.
        val roots = nextStarted(TransmitFileRootBrowserActivity::class.java)

        // The box's roots: Local and Share, Meeting, Encrypt, with dividers between the groups.
        val browser = open<TransmitFileRootBrowserActivity>(roots)
        val list = browser.findViewById<RecyclerView>(R.id.root_file_rv)
        // The six rows are Local and Share, a divider, Meeting, a divider and Encrypt, which puts
        // Encrypt at position 5.
        waitUntil { list.adapter?.itemCount == 6 }
        list.tap(0)
        val child = nextStarted(TransmitChildFileBrowserActivity::class.java)
        // Position 0 is Local, and its child browser receives the root's folder name.
        assertEquals("Root-Local", child.getStringExtra("rootType"))

        // The code is remembered: the next tap goes straight to the roots.
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_transmit_download_file_cl).performClick()
        nextStarted(TransmitFileRootBrowserActivity::class.java)
        // Upload on a box that takes uploads opens the file picker.
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_transmit_upload_file_cl).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_GET_CONTENT }
    }

    @Test
    fun encryptedRootTakesItsPasswordAndLocksAfterThreeWrongOnes() {
        connect()
        val browser = open<TransmitFileRootBrowserActivity>(Intent(app, TransmitFileRootBrowserActivity::class.java))
        val list = browser.findViewById<RecyclerView>(R.id.root_file_rv)
        waitUntil { list.adapter?.itemCount == 6 }
        // Three wrong passwords are entered. The toasts after the first two report 2 and then 1
        // tries left, and the third brings the lock message instead.
        for (tries in 2 downTo 0) {
            list.tap(5)
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            dialogEnter("000000")
            if (tries > 0) waitUntil { latestToast() == browser.getString(R.string.encrypt_pwd_error, tries.toString()) }
        }
        waitUntil { ShadowDialog.getLatestDialog()?.window?.findViewById<TextView>(R.id.message)?.text?.contains("12 hours") == true }
        // While the root is locked, no browser screen is started.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)

        // With the lock lifted, the right password opens the root.
        com.meldenix.czurwma.preferences.ESharePreferences.getInstance().setEncryptLockedTime(app.getEshareViewModel().currentDevice, 0)
        ShadowDialog.getLatestDialog().dismiss()
        list.tap(5)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogEnter("123456")
        val child = nextStarted(TransmitChildFileBrowserActivity::class.java)
        assertEquals("Root-Encrypt", child.getStringExtra("rootType"))
        // The accepted password reaches the child browser along with the root name.
        assertEquals("123456", child.getStringExtra("pwd"))
    }

    @Test
    fun browsingSelectingAndDownloadingMergesTheFileIntoDownloads() {
        connect()
        val child = open<TransmitChildFileBrowserActivity>(Intent(app, TransmitChildFileBrowserActivity::class.java)
            .putExtra("rootType", "Root-Local").putExtra("fileName", "Local").putExtra("pwd", ""))
        val list = child.findViewById<RecyclerView>(R.id.file_browser_rv)
        // Root-Local has two entries, the docs folder and report.pdf, and they are listed in that
        // order.
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("docs", "report.pdf"), list.names())
        list.tap(0)
        // Tapping the folder lists its content. The tab bar then holds the root and docs.
        waitUntil { list.adapter?.itemCount == 1 && list.names() == listOf("notes.txt") }
        assertEquals(2, child.findViewById<RecyclerView>(R.id.file_browser_tab_rv).adapter!!.itemCount)
        // Back goes up one folder instead of leaving the screen.
        child.onBackPressedDispatcher.onBackPressed()
        waitUntil { list.adapter?.itemCount == 2 && list.names() == listOf("docs", "report.pdf") }
        // Nothing is selected yet, so start stays disabled until report.pdf is tapped.
        assertFalse(child.findViewById<View>(R.id.start_tv).isEnabled)
        list.tap(1)
        waitUntil { child.findViewById<View>(R.id.start_tv).isEnabled }
        child.findViewById<View>(R.id.start_tv).performClick()
        val download = nextStarted(TransmitFileDownloadActivity::class.java)

        val screen = open<TransmitFileDownloadActivity>(download)
        val rows = screen.findViewById<RecyclerView>(R.id.file_list_rv).adapter as TransmitFileDownloadFileAdapter
        // Waits up to 30 s for the only row to finish. The saved file is then compared with the
        // served bytes in the provider's folder.
        waitUntil(30000) { rows.getData().firstOrNull()?.status == UploadFileEnum.DONE_DOWNLOAD }
        assertArrayEquals(report, DownloadsProvider.file("Download/CzurShareDownload", "report.pdf").readBytes())
    }

    @Test
    fun eachImageGetsItsOwnThumbnail() {
        connect()
        com.meldenix.czurwma.utils.initializeInit(app) // as the splash does once the user agreed
        com.meldenix.starry.device.file.server.TransmitFileHttpClient.getFunctions("127.0.0.2") // as the transfer buttons do first
        // Same size and time; the names differ only in upper-case letters.
        val images = mapOf("IMG1.png" to Random(10).nextBytes(300), "PIC1.png" to Random(11).nextBytes(300))
        images.forEach { (name, bytes) -> File(folder, "Root-Share/$name").apply { writeBytes(bytes); setLastModified(1_700_000_000_000) } }
        val child = open<TransmitChildFileBrowserActivity>(Intent(app, TransmitChildFileBrowserActivity::class.java)
            .putExtra("rootType", "Root-Share").putExtra("fileName", "Share").putExtra("pwd", ""))
        // Thumbnails arrive after the listing, so the wait needs both entries and both keys.
        waitUntil(10000) { child.fileDataList.size == 2 && child.fileDataList.all { it.thumbImageDataKey.isNotEmpty() } }
        // Each key must read back that image's own bytes, so the two keys must differ.
        child.fileDataList.forEach { assertArrayEquals(images[it.name], DiskLruCacheManager.readDiskLruCache(it.thumbImageDataKey)) }
    }

    @Test
    fun chunksReadInSeveralPiecesAreCountedWholeAndMerged() {
        connect()
        // With 80000-byte chunks, one.bin of 70001 bytes is one chunk, and three.bin of 200000
        // bytes is 80000, 80000 and 40000.
        server.chunkSize = 80_000
        val one = Random(8).nextBytes(70_001)
        val three = Random(9).nextBytes(200_000)
        File(folder, "Root-Local/one.bin").writeBytes(one)
        File(folder, "Root-Local/three.bin").writeBytes(three)
        // The entries are built directly, so the download screen starts without any browsing.
        val entries = arrayListOf(
            FileBrowserEntity.FileEntity(absPath = "Root-Local/one.bin", name = "one.bin", fileSize = 70_001),
            FileBrowserEntity.FileEntity(absPath = "Root-Local/three.bin", name = "three.bin", fileSize = 200_000))
        val screen = open<TransmitFileDownloadActivity>(Intent(app, TransmitFileDownloadActivity::class.java)
            .putParcelableArrayListExtra("downloadList", entries).putExtra("pwd", ""))
        val rows = screen.findViewById<RecyclerView>(R.id.file_list_rv).adapter as TransmitFileDownloadFileAdapter
        waitUntil(30000) { rows.getData().size == 2 && rows.getData().all { it.status == UploadFileEnum.DONE_DOWNLOAD } }
        assertArrayEquals(one, DownloadsProvider.file("Download/CzurShareDownload", "one.bin").readBytes())
        assertArrayEquals(three, DownloadsProvider.file("Download/CzurShareDownload", "three.bin").readBytes())
    }

    @Test
    fun damagedChunkFailsTheFile() {
        connect()
        // Makes the server damage one chunk of the transfer.
        server.damagedChunk = 1
        // The entry's name differs from the served file's name, and the check below looks for the
        // entry's name in Downloads.
        val entry = FileBrowserEntity.FileEntity(absPath = "Root-Local/report.pdf", name = "damaged.pdf", fileSize = 2500)
        val screen = open<TransmitFileDownloadActivity>(Intent(app, TransmitFileDownloadActivity::class.java)
            .putParcelableArrayListExtra("downloadList", arrayListOf(entry)).putExtra("pwd", ""))
        val rows = screen.findViewById<RecyclerView>(R.id.file_list_rv).adapter as TransmitFileDownloadFileAdapter
        waitUntil(20000) { rows.getData().firstOrNull()?.status == UploadFileEnum.FAIL }
        // A failed file leaves nothing in Downloads.
        assertFalse(DownloadsProvider.file("Download/CzurShareDownload", "damaged.pdf").exists())
    }

    @Test
    fun lostBoxAsksToReconnectOnceWhenDeclined() {
        connect()
        // The box is stopped before the download starts, so its first request fails.
        server.stop()
        val entry = FileBrowserEntity.FileEntity(absPath = "Root-Local/report.pdf", name = "report.pdf", fileSize = 2500)
        open<TransmitFileDownloadActivity>(Intent(app, TransmitFileDownloadActivity::class.java)
            .putParcelableArrayListExtra("downloadList", arrayListOf(entry)).putExtra("pwd", ""))
        waitUntil(20000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.transmit_connect_error), ask.findViewById<TextView>(R.id.message).text.toString())
        // Declines to reconnect.
        ask.findViewById<View>(R.id.negative_button).performClick()
        // The sleep and the idle give any later dialog time to appear. None may be showing, and
        // the first must be closed.
        Thread.sleep(4000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it !== ask && it.isShowing } && !ask.isShowing)
    }

    @Test
    fun emptyFolderAndLostBoxShowTheirMessages() {
        connect()
        val child = open<TransmitChildFileBrowserActivity>(Intent(app, TransmitChildFileBrowserActivity::class.java)
            .putExtra("rootType", "Root-Meeting").putExtra("fileName", "Meeting").putExtra("pwd", ""))
        val status = child.findViewById<TextView>(R.id.file_browser_folder_status_tv)
        // Root-Meeting was created empty, so the browser shows the no-file tip.
        waitUntil { status.text == child.getString(R.string.browser_no_file_tips) }
        // A root the box does not have (404, as Root-Download from the older roots screen).
        val missing = open<TransmitChildFileBrowserActivity>(Intent(app, TransmitChildFileBrowserActivity::class.java)
            .putExtra("rootType", "Root-Download").putExtra("fileName", "Download").putExtra("pwd", ""))
        val missingStatus = missing.findViewById<TextView>(R.id.file_browser_folder_status_tv)
        waitUntil { missingStatus.text == child.getString(R.string.browser_no_file_tips) }
        // emit suspends, so it runs inside runBlocking on a thread of its own. After this
        // emission, the first browser must switch to the network error.
        Thread { runBlocking { EShareHeartBeatService.castStatusChanged.emit(5) } }.start()
        waitUntil { status.text == child.getString(R.string.eshare_error_net_str) }
    }

    @Test
    fun olderRootsScreenOpensEachRoot() {
        connect()
        val roots = open<TransmitFileBrowserActivity>(Intent(app, TransmitFileBrowserActivity::class.java))
        // The Local entry of this screen opens the child browser for Root-Local.
        roots.findViewById<View>(R.id.local_file_cl).performClick()
        val child = nextStarted(TransmitChildFileBrowserActivity::class.java)
        assertEquals("Root-Local", child.getStringExtra("rootType"))
        val list = open<TransmitChildFileBrowserActivity>(child).findViewById<RecyclerView>(R.id.file_browser_rv)
        waitUntil { list.adapter?.itemCount == 2 && list.names() == listOf("docs", "report.pdf") }
    }
}
