/*
 * Keeps inserted rows in a list shared by every instance and maps each row to a file below dir.
 * insert returns the given uri with the row's index appended, and openFile reads that index back
 * to find the file. query returns the rows whose relative path equals its first argument, so an
 * insert must come before openFile on its uri.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Android's MediaStore Downloads, which Robolectric lacks: each inserted row is a file in [dir],
 * named by its DISPLAY_NAME under its RELATIVE_PATH.
 */
class DownloadsProvider : ContentProvider() {
    companion object {
        /**
         * Shared by all instances, so file() finds what the app wrote.
         */
        val dir: File = kotlin.io.path.createTempDirectory("downloads").toFile()
        private val rows = mutableListOf<ContentValues>()
        fun file(relativePath: String, name: String) = File(File(dir, relativePath), name)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Without a projection, only relative_path is returned. The selection text is ignored, and
        // only its first argument is compared.
        val cursor = MatrixCursor(projection ?: arrayOf("relative_path"))
        rows.filter { it.getAsString("relative_path") == args?.firstOrNull() }
            .forEach { row -> cursor.addRow(cursor.columnNames.map { row.getAsString(it) }) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += values!!
        // The index is the row's position in rows: the third insert returns the uri with /2
        // appended.
        return Uri.withAppendedPath(uri, (rows.size - 1).toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[uri.lastPathSegment!!.toInt()]
        val file = file(row.getAsString("relative_path"), row.getAsString("_display_name"))
        // Parent folders are created on open, so the app can write into a relative path that does
        // not exist yet.
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
