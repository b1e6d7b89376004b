/*
 * Packs the app's log folder into a timestamped zip, fetches upload credentials, and sends the zip
 * to object storage in a background coroutine. uploadLogFile returns at once. The work then runs
 * in order: init, zip, token request, path building, upload. HttpUtils deletes the zip after the
 * attempt. createZipFile and addFilesToZip walk the folder recursively and name entries after the
 * folder.
 */
package com.meldenix.czurwma.utils.uploadLog

import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.common.CZURConstants

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object UploadLogUtils {

    @JvmStatic
    fun uploadLogFile() {
        logI("AppInitUtils.uploadLogFile")
        val logFilePath = CZURConstants.MIRROR_PATH + "log/"//本地log文件路径
        // The 14-digit timestamp, down to the second, keeps successive zips apart. The zip sits
        // beside the log folder rather than inside it, so it is not packed into itself.
        val zipFileName = CZURConstants.MIRROR_PATH + "czurShare_log" + SimpleDateFormat(
            "yyyyMMddHHmmss",
            Locale.getDefault()
        ).format(Date()) + ".zip"//压缩文件路径
        logI("AppInitUtils.uploadLogFile.logFilePath=$logFilePath,zipFileName=$zipFileName")
        // This is read before launching, so a null application throws on the calling thread.
        val application = CzurWMAApplication.myApplication!!.applicationContext
        GlobalScope.launch {
            //初始化
            HttpUtils.init(
                "https://logs.example/api/",
                "oss-cn-beijing.aliyuncs.com",
                "changer-resource",
                "v3/public/oss/token"
            )
            //创建压缩文件
            createZipFile(logFilePath, zipFileName)

            val zipFile = File(zipFileName)
            val ossInfo = HttpUtils.getOssInfo("YOUR_CLIENT_ID")

            // Drops the prefix's last character, then the file name is appended directly. For
            // example, prefix "a/b/" gives "a/b" and the path "a/bczurShare_log….zip".
            val ossDir = ossInfo?.Prefix?.substring(0, ossInfo.Prefix.length - 1)
            val ossPath = "$ossDir${zipFile.name}"
            logI("uploadFile.zipFileName:$zipFileName,zipFile.length():${zipFile.length()}")
            logI("uploadLogFile.ossPath=$ossPath")
            //上传日志 (only with a token: the upload's credentials come from it)
            if (ossInfo != null && HttpUtils.upload(application, ossInfo, zipFile.absolutePath, ossPath)) {
                logI("uploadLogFile.上传文件成功!")
            } else {
                logI("uploadLogFile.上传文件失败!")
            }
        }
    }

    /**
     * 将文件夹打包成zip
     * @param sourceFolderPath String 文件夹路径
     * @param zipFilePath String 压缩文件路径
     */
    private fun createZipFile(sourceFolderPath: String, zipFilePath: String) {
        val sourceFolder = File(sourceFolderPath)
        val zipFile = File(zipFilePath)
        // createNewFile leaves an existing file in place, and FileOutputStream then truncates it.
        zipFile.createNewFile()
        ZipOutputStream(FileOutputStream(zipFile)).use { zipOutputStream ->
            addFilesToZip(sourceFolder, zipOutputStream, sourceFolder.name)
        }
    }

    /**
     * 递归遍历文件
     * @param file File
     * @param zipOutputStream ZipOutputStream
     * @param zipFilePath String
     */
    private fun addFilesToZip(file: File, zipOutputStream: ZipOutputStream, zipFilePath: String) {
        if (file.isDirectory) {
            // listFiles gives null on an I/O error, and directories add no entry of their own, so
            // empty or unreadable folders leave nothing in the zip.
            file.listFiles()?.forEach { childFile ->
                addFilesToZip(childFile, zipOutputStream, "$zipFilePath/${childFile.name}")
            }
        } else {
            val buffer = ByteArray(1024)
            FileInputStream(file).use { inputStream ->
                zipOutputStream.putNextEntry(ZipEntry(zipFilePath))
                var length: Int
                // read returns -1 at end of file, which ends the loop. A 2500-byte file is written
                // as 1024, 1024 and 452 bytes.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    zipOutputStream.write(buffer, 0, length)
                }
            }
        }
    }
}
