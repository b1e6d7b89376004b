/*
 * Provides the file helpers behind the app's content-URI file transfer: size, name and existence
 * lookups through ContentResolver, MD5 hashing of URI, stream or File content, a multi-file picker
 * intent, and reassembly of received pieces into a public Downloads subfolder. md5WorkFlag is the
 * only shared state: getFileMD5(Uri) sets it to true on entry, and clearing it elsewhere stops
 * that method's read loop. mergeFiles calls createDownloadCzurWMAFolder, which calls
 * createDownloadFolder, to get the subfolder name before it writes, through MediaStore on Android
 * Q and later and through plain File paths before that. Most failures are caught and returned as
 * marker values such as "", "0", null, false or result codes rather than thrown.
 */
package com.meldenix.czurwma.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import com.blankj.utilcode.util.FileUtils
import com.meldenix.czurutils.log.logE
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.nio.channels.Channels
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 类:       CzurFileUtils
 *
 * 描述:
 *      文件工具类
 */
object CzurFileUtils {

    // 置为false时可中断正在进行的MD5计算
    var md5WorkFlag = true

    /**
     * 获取文件大小
     *
     * @param context
     * @param uri 文件uri
     * @return 文件大小（byte），没有取到文件大小返回null，查询异常返回"0"
     */
    fun getFileSize(context: Context, uri: Uri): String? {
        try {
            context.contentResolver.query(uri, null, null, null, null)?.run { use {
                // use closes the cursor on every path, the return from inside it included.
                if (moveToFirst()) {
                    val sizeIndex = getColumnIndex(OpenableColumns.SIZE)
                    val fileSize = if (!isNull(sizeIndex)) {
                        // The size is read as text, so the caller gets a decimal string such as
                        // "1048576" that it must parse itself.
                        getString(sizeIndex)
                    } else {
                        null
                    }
                    return fileSize
                }
            } }
        } catch (e: Exception) {
            return "0"
        }
        // Reached when the query returns no cursor or the cursor has no rows.
        return null
    }

    /**
     * Reads the URI in 8192-byte chunks; a null URI leaves the stream null, so no bytes are read
     * and the digest of empty input is returned.
     */
    fun getFileMD5(fileUri: Uri?, context: Context): String {
        md5WorkFlag = true
        val md = MessageDigest.getInstance("MD5")
        var inputStream: InputStream? = null
        try {
            if (fileUri != null) {
                inputStream = context.contentResolver.openInputStream(fileUri)
            }
            val buffer = ByteArray(8192)
            var sz: Int
            inputStream?.let {
                while (it.read(buffer).also { sz = it } > 0) {
                    // Checked after each read and before hashing it, so clearing the flag ends the
                    // loop and the digest of only the bytes hashed so far is formatted and
                    // returned.
                    if (!md5WorkFlag) break
                    md.update(buffer, 0, sz)
                }
            }
            // BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a
            // gives 31 hex digits; %32s left-pads with spaces and replace turns them into '0', so
            // the result is always 32 characters.
            return String.format("%32s", BigInteger(1, md.digest()).toString(16)).replace(' ', '0')
        } catch (e: Exception) {
            e.printStackTrace()
            // In place of a hash the caller gets a result code as decimal text, CODE_9529 for a
            // missing file and CODE_9528 for any other error, so it must tell codes apart from
            // 32-character hashes.
            return if (e is FileNotFoundException) {
                TransmitFileResultEnum.CODE_9529.code.toString()
            } else {
                TransmitFileResultEnum.CODE_9528.code.toString()
            }
        } finally {
            // Runs on both the success and the exception paths.
            inputStream?.close()
        }
    }

    /**
     * Hashes the stream in 1024-byte chunks until read returns -1 and closes it after the loop; on
     * an exception the stack trace is printed and null is returned.
     */
    fun getInputStreamMD5(input: FileInputStream): String? {
        try {
            val digest =
                MessageDigest.getInstance("MD5")
            val buff = ByteArray(1024)
            var len: Int
            while (input.read(buff, 0, 1024).also { len = it } != -1) {
                digest.update(buff, 0, len)
            }
            input.close()
            return bytesToHexString(digest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 计算文件的MD5值，不是文件或出错时返回null
     * @param file
     */
    fun getFileMD5(file: File): String? {
        // Directories and missing paths return null before any stream is opened.
        if (!file.isFile) {
            return null
        }
        try {
            val digest =
                MessageDigest.getInstance("MD5")
            val input = FileInputStream(file)
            val buff = ByteArray(1024)
            var len: Int
            while (input.read(buff, 0, 1024).also { len = it } != -1) {
                digest.update(buff, 0, len)
            }
            input.close()
            return bytesToHexString(digest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * uri转换成文件名
     * @param context
     * @param uri
     * @return
     */
    fun getFileName(context: Context, uri: Uri): String {
        // result ends up null only when the DISPLAY_NAME cell itself is null; a non-content
        // scheme, a null cursor or an empty cursor gives "", which skips the path fallback below.
        var result: String?
        try {
            if (uri.scheme == "content") {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                result = if (cursor != null) {
                    cursor.use { cursor ->
                        if (cursor.moveToFirst()) {
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        } else ""
                    }
                } else ""
            } else {
                result = ""
            }
            if (result == null) {
                // For a path such as "/docs/b.pdf" the fallback keeps "b.pdf"; a null path becomes
                // the text "null" through Kotlin's nullable toString.
                result = uri.path.toString()
                val cut = result.lastIndexOf('/')
                if (cut != -1) {
                    result = result.substring(cut + 1)
                }
            }
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException yields this fixed marker string, while any other exception
            // yields "".
            return "fileNOTFoundEXCEPTION"
        } catch (e: Exception) {
            return ""
        }
        return result
    }


    fun openDocumentToPick(
        selectFileResultLauncher: ActivityResultLauncher<Intent>,
        eShareActivity: EShareActivity? = null,
    ) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        selectFileResultLauncher.launch(intent)
    }

    /**
     * An empty string means the stream could be opened; FileNotFoundException and
     * SecurityException both give the not-found text, and other exceptions give the general error
     * text.
     */
    fun isFileExists(context: Context, fileUri: Uri): String {
        return try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(fileUri)
            // 文件存在
            inputStream?.close()
            ""
        } catch (e: FileNotFoundException) {
            // 文件不存在或无法打开
            e.printStackTrace()
            context.getString(R.string.transmit_file_not_find)
        } catch (e: SecurityException) {
            // 没有权限访问文件
            e.printStackTrace()
            context.getString(R.string.transmit_file_not_find)
        } catch (e: Exception) {
            // 其他异常
            e.printStackTrace()
            context.getString(R.string.transmit_file_error)
        }
    }

    /**
     * 合并文件
     *
     * @param context
     * @param parts
     * @param outputFileName
     * @return
     */
    fun mergeFiles(context: Context, parts: List<File>, outputFileName: String): Boolean {
        // Concatenates parts in list order into one file and deletes the parts only after every
        // copy has finished, so any exception returns false and leaves the parts on disk.
        try {
            // On Q and later a Downloads row is inserted with RELATIVE_PATH
            // "Download/<subfolder>"; a null Uri or stream makes the !! throw, and the catch turns
            // that into false.
            val outputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(outputFileName))
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/" + createDownloadCzurWMAFolder(context)
                    )
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                resolver.openOutputStream(uri!!)!!
            } else {
                // Before Q the file is created directly; when the folder helper returns "", the
                // path collapses to the Downloads directory itself.
                val downloadsDirectory =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val outputFile = File(
                    "$downloadsDirectory/" + createDownloadCzurWMAFolder(context),
                    outputFileName
                )
                FileOutputStream(outputFile)
            }
            // use closes the channel, and with it the output stream, once every part has been
            // written.
            Channels.newChannel(outputStream).use { output ->
                for (file in parts) {
                    // Each part is copied from position 0 through its full size and appended after
                    // the previous one, so the list order must match the order of the pieces.
                    FileInputStream(file).channel.use { input ->
                        // 使用 transferTo 方法直接将数据从输入通道复制到输出通道
                        input.transferTo(0, input.size(), output)
                    }
                }
            }

            // 删除分片文件
            for (file in parts) {
                FileUtils.delete(file)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Also creates a same-named folder under the app's private filesDir; the mkdir result is not
     * checked.
     */
    fun createDownloadCzurWMAFolder(context: Context): String {
        val czurWMAFolderName = "CzurShareDownload"

        val czurWMAFolder = File(context.filesDir, czurWMAFolderName)
        if (!czurWMAFolder.exists()) {
            czurWMAFolder.mkdir()
        }

        // Returns the name only if the public folder exists or was created, otherwise "", which
        // places files directly in Downloads.
        return if (createDownloadFolder(context, czurWMAFolderName)) {
            czurWMAFolderName
        } else {
            ""
        }
    }

    /**
     * Before Q the folder is made with a plain File mkdir; on Q and later MediaStore is searched
     * for any Downloads row whose RELATIVE_PATH equals "Download/<name>/", and a match counts as
     * the folder existing.
     */
    fun createDownloadFolder(context: Context, folderName: String): Boolean {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ).toString()
                val folder = File(downloadsDirectory, folderName)
                if (folder.exists()) {
                    return true
                }
                folder.mkdir()
                return true
            }
            val collection: Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection =
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH)
            val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=?"
            // MediaStore keeps a relative path with a trailing "/".
            val selectionArgs =
                arrayOf(Environment.DIRECTORY_DOWNLOADS + "/" + folderName + "/")
            val cursor = context.contentResolver.query(collection, projection, selection, selectionArgs, null)
            // The use block yields Unit, so the elvis branch returns false only when the query
            // gives a null cursor.
            cursor?.use {
                // 文件夹已存在
                if (it.moveToFirst()) {
                    return true
                }
            } ?: return false
            val resolver: ContentResolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, folderName)
                put(MediaStore.MediaColumns.MIME_TYPE, "vnd.android.document/directory")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + folderName)
            }
            // A directory-typed row is inserted only when no existing row matched.
            resolver.insert(collection, contentValues)
            return true
        } catch (e: Exception) {
            // Any exception is logged and reported as false.
            logE("创建CzurWMA文件夹失败 createDownloadFolder error:${e.message}")
            return false
        }
    }

    /**
     * 获取文件的MIME类型
     *
     * @param filePath 文件路径
     * @return 文件的MIME类型
     */
    fun getMimeType(filePath: String): String {
        // The extension is lowercased before lookup, so "report.PDF" resolves to
        // "application/pdf"; an unknown or missing extension falls back to
        // "application/octet-stream".
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        val mimeType = extension?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.getDefault()))
        }
        return mimeType ?: "application/octet-stream"
    }


    /**
     * 获取该文件的MIME类型
     *
     * @param file
     * @return
     */
    fun getMimeTypeFromFile(file: File): String {
        // Only the extension of the absolute path affects the result.
        val path = file.absolutePath
        return getMimeType(path)
    }

    /**
     * 在Documents/CzurShare目录下，按分钟倒序查找最近24小时内的eshare日志文件，找到第一个即停止。
     */
    fun checkEncryptLockedFile() {
        logI("开始检查checkEncryptLockedFile")
        // 获取当前系统时间
        val currentDate = Calendar.getInstance()

        // 设置日期格式
        val dateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.CHINA)

        // Ensures Documents/CzurShare exists before the scan.
        val specifiedFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val etModuleDir = File(specifiedFolder, "CzurShare")
        if (!etModuleDir.exists()) {
            etModuleDir.mkdirs()
        }
        // 0..1440 is inclusive, so 1441 minutes are checked, from the current minute back to
        // exactly 24 hours earlier.
        for (i in 0..1440) {
            // 每次向前推1分钟，得到对应时间的文件名
            val tempDate = Calendar.getInstance()
            // A fresh copy of the start time is taken at each step, so subtracting i minutes does
            // not build on the previous step; for example, i = 90 checks the file stamped 1 hour
            // 30 minutes ago.
            tempDate.time = (currentDate.time)
            tempDate.add(Calendar.MINUTE, -i)

            // The name begins with "/CzurShare/", so it resolves inside the CzurShare folder under
            // Documents.
            val fileName = "/CzurShare/eshare_${dateFormat.format(tempDate.time)}.txt"
            val file = File(specifiedFolder, fileName)

            if (file.exists()) {
                println("File $fileName already exists_${file.name}")
                // Stops at the newest match, which is only printed; the method returns nothing.
                break
            }
        }

        logI("检查完毕checkEncryptLockedFile")
    }

    fun createFile(filePath: String) {
        // When the path already exists, whether as a file or a folder, it is left untouched.
        val file = File(filePath)

        // 如果文件不存在
        if (!file.exists()) {
            // 创建文件夹
            file.mkdirs()
        }
    }
}
