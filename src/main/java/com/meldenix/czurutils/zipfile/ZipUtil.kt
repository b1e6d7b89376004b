package com.meldenix.czurutils.zipfile

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 压缩文件工具
 * */
object ZipUtil {
    private const val TAG = "ZipUtil"
    /**
     * Two-digit year and no milliseconds, so archives made within the same second get the same
     * name, and the later one replaces the earlier. A new formatter each time, as zips may run at
     * once on the IO dispatcher.
     */
    private val sdf get() = SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT)
    private const val SUFFIX_ZIP = ".zip"

    /**
     * The work runs on the IO dispatcher, and the archive file is returned.
     */
    suspend fun startZip(logFile: String, useCipher: Boolean = true, targetPath: String? = null): File =
        withContext(Dispatchers.IO) {
            zipByFile(File(logFile), useCipher, targetPath)
        }

    //创建压缩包文件
    private fun createFile(zipName: String = "", targetPath:String? = null): File {
        val fileName = (
                if (zipName == "") {
                    sdf.format(Date(System.currentTimeMillis()))
                } else zipName) + SUFFIX_ZIP

        val file = File(targetPath, fileName)
        // Without targetPath the name is relative, and its folder is the working folder.
        val parentDir = file.absoluteFile.parentFile!!
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        // An archive already at this path is deleted, so each call starts from an empty file.
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        return file
    }

    //压缩文件
    private fun zip(file: File, useCipher:Boolean = true,targetPath: String? = null): File {
        Log.d(TAG,"开始压缩加密文件:file:${file.absolutePath},useCipher:$useCipher targetPath:$targetPath")
        val targetZipFile = createFile( targetPath = targetPath)
        ZipOutputStream(FileOutputStream(targetZipFile)).use { zos ->
            zipFile(zos, file,useCipher=useCipher)
        }
        return targetZipFile
    }

    //压缩多个文件，文件夹按相对其父目录的路径写入
    private fun zipFiles(files: List<File>, useCipher:Boolean = true,targetPath: String? = null): File {
        Log.d(TAG,"开始压缩加密文件:useCipher:$useCipher targetPath:$targetPath")
        val targetZipFile = createFile( targetPath = targetPath)
        ZipOutputStream(FileOutputStream(targetZipFile)).use { zos ->
            files.filter {
                it.exists()
            }.forEach { file ->
                if (file.isFile) {
                    zipFile(zos, file,useCipher=useCipher)
                } else {
                    // Names are made relative to the folder's parent, so the folder's own name
                    // stays as the top directory: /a/logs/x.txt becomes logs/x.txt.
                    val parentDirPath = file.parent!! + "/"
                    file.walkTopDown().forEach {
                        if (it.isFile) {
                            zipFile(
                                zos,
                                it,
                                it.absolutePath.removePrefix(parentDirPath), useCipher
                            )
                        }
                    }
                }
            }
        }
        return targetZipFile
    }

    /**
     * @param zos  压缩文件输出流对象
     * @param item 待压缩成员文件
     * @param itemZipName 文件映射名
     * @param useCipher 是否启用加密
     */
    private fun zipFile(zos: ZipOutputStream, item: File, itemZipName: String = item.name, useCipher: Boolean = true) {
        // Entry names default to the bare file name, so two listed files sharing a name give a
        // duplicate entry, which ZipOutputStream rejects with ZipException.
        zos.putNextEntry(ZipEntry(itemZipName))
        if (useCipher) {
            // With useCipher the entry holds the bytes read from encodeCipherStream, not the raw
            // file bytes.
            FileInputStream(item).encodeCipherStream()
        } else {
            FileInputStream(item)
        }.use { inputStream ->
            inputStream.copyTo(zos)
        }
        zos.closeEntry()
    }

    /**
     * 压缩文件
     */
    private fun zipByFile(file: File, useCipher: Boolean = true, targetPath: String? = null): File {
        Log.i(TAG, "zipByFile.file=$file,targetPath=$targetPath")
        return zip(file,useCipher,targetPath)
    }

    /**
     * 压缩文件
     * 压缩完成后删除源文件夹
     */
    private fun zipByFolder(
        folder: File,
        useCipher: Boolean = true,
        targetPath: String? = null
    ): File {
        val result = zipFiles(folder.listFiles().orEmpty().toList(),useCipher,targetPath)
        // The folder is deleted only after zipFiles returns, so it is kept if zipping throws.
        folder.deleteRecursively()
        return result
    }

}
