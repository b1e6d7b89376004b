package com.meldenix.czurwma.eshare.transmitfile

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import box.fileserver.BoxFileServer
import com.eshare.api.EShareAPI
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.connectedCastScreen
import com.meldenix.czurwma.eshare.adapter.TransmitFileAdapter
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.grantCastPermissions
import com.meldenix.czurwma.startManifestProviders
import com.meldenix.czurwma.waitUntil
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random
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

/** Files a document picker hands out: content://picked/<name>; "huge" reports 5 GB, "gone" can't be opened. */
class PickedFiles : ContentProvider() {
    companion object {
        val dir: File = kotlin.io.path.createTempDirectory("picked").toFile()
        fun uri(name: String): Uri = Uri.parse("content://picked/$name")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val name = uri.lastPathSegment!!
        val size = if (name == "huge") 5L shl 30 else File(dir, name).length()
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(name, size)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(dir, uri.lastPathSegment!!)
        if (!file.exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app get() = RuntimeEnvironment.getApplication() as CzurWMAApplication
    private val folder = kotlin.io.path.createTempDirectory("box").toFile()
    private var server: BoxFileServer? = null
    private val stops = mutableListOf<() -> Unit>()
    private val report = Random(3).nextBytes(3000)

    @Before
    fun box() {
        startManifestProviders()
        grantCastPermissions()
        TransmitFileDialogManager.dismissAllDialog()
        System.setProperty(EShareAPI.BOXES_PROPERTY, "Room 1|127.0.0.2|AB12CD34||true")
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        File(PickedFiles.dir, "report.pdf").writeBytes(report)
        File(PickedFiles.dir, "notes.txt").writeText("meeting notes")
        startServer()
    }

    private fun startServer() {
        server = BoxFileServer(folder, "", "").start("127.0.0.2")
    }

    @After
    fun stop() {
        stops.forEach { it() }
        server?.stop()
        System.clearProperty(EShareAPI.BOXES_PROPERTY)
    }

    /** The first [bytes] of report.pdf, sent earlier by this phone and cut off. */
    private fun partlyUploaded(bytes: Int) {
        val md5 = MessageDigest.getInstance("MD5").digest(report).joinToString("") { "%02x".format(it) }
        val connection = URL("http://127.0.0.2:8652/api/starry/fileShare/uploadFile").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("File-MD5", md5)
        connection.setRequestProperty("File-Size", report.size.toString())
        connection.setRequestProperty("File-Name", android.util.Base64.encodeToString("report.pdf".toByteArray(), android.util.Base64.NO_WRAP))
        connection.setRequestProperty("Bytes-Start", "0")
        connection.setRequestProperty("Device-ID", ESharePreferences.getInstance().uuid)
        connection.outputStream.use { it.write(report, 0, bytes) }
        connection.inputStream.readBytes()
    }

    private fun uploadScreen(vararg names: String): Pair<TransmitFileUpLoadActivity, TransmitFileAdapter> {
        app.getEshareViewModel().currentDevice = com.eshare.api.bean.Device("Room 1", "127.0.0.2")
        val intent = Intent(app, TransmitFileUpLoadActivity::class.java)
            .putParcelableArrayListExtra("fileList", ArrayList(names.map { PickedFiles.uri(it) }))
        val controller = Robolectric.buildActivity(TransmitFileUpLoadActivity::class.java, intent).setup()
        stops += { controller.pause().stop().destroy() }
        val screen = controller.get()
        return screen to screen.findViewById<RecyclerView>(R.id.file_list_rv).adapter as TransmitFileAdapter
    }

    private fun TransmitFileAdapter.status(name: String) = getData().firstOrNull { it.fileName == name }?.status

    @Test
    fun pickedFilesUploadOneAfterAnotherAndAnInterruptedOneResumes() {
        partlyUploaded(1000)
        val (cast, heartbeat) = connectedCastScreen("127.0.0.2")
        stops += { heartbeat.destroy(); cast.pause().stop().destroy() }
        val screen = cast.get()
        Thread.sleep(850)
        screen.findViewById<View>(R.id.eshare_main_bottom_doc_ll).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("files", PickedFiles.uri("report.pdf")).apply { addItem(ClipData.Item(PickedFiles.uri("notes.txt"))) }
        }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        val request = shadowOf(screen).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(TransmitFileUpLoadActivity::class.java, request.intent).setup()
        stops += { controller.pause().stop().destroy() }
        val rows = controller.get().findViewById<RecyclerView>(R.id.file_list_rv).adapter as TransmitFileAdapter
        waitUntil(20000) { rows.getData().size == 2 && rows.getData().all { it.status == UploadFileEnum.DONE_UPLOAD } }
        assertArrayEquals(report, File(folder, "Root-Share/report.pdf").readBytes())
        assertEquals("meeting notes", File(folder, "Root-Share/notes.txt").readText())
    }

    @Test
    fun tooLargeAndUnreadableFilesAreMarkedAndSkipped() {
        val (_, rows) = uploadScreen("huge", "gone", "notes.txt")
        waitUntil(20000) { rows.status("notes.txt") == UploadFileEnum.DONE_UPLOAD }
        assertEquals(UploadFileEnum.LARGE_SIZE_ERROR, rows.status("huge"))
        assertEquals(UploadFileEnum.FILE_NOT_FOUND, rows.status("gone"))
    }

    @Test
    fun lostBoxAsksToReconnectAndAPartialUploadCanBeDeleted() {
        partlyUploaded(1000)
        server!!.stop()
        val (screen, rows) = uploadScreen("report.pdf")
        waitUntil(20000) { ShadowDialog.getLatestDialog()?.isShowing == true && rows.status("report.pdf") == UploadFileEnum.FAIL }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.negative_button).performClick()
        startServer()
        assertEquals(1, File(folder, ".uploads").list()!!.size)

        val list = screen.findViewById<RecyclerView>(R.id.file_list_rv)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        Thread.sleep(400)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete_iv).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_button).performClick()
        waitUntil { rows.getData().isEmpty() }
        assertTrue(File(folder, ".uploads").list()!!.isEmpty())
    }
}
