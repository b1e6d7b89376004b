/*
 * Checks two round trips in a temporary folder. encryptFile followed by decryptFile must give back
 * the log's bytes. The a.log entry of the archive ZipUtil.startZip makes, written through plain's
 * decodeCipherStream, must give them back too.
 */
package com.meldenix.czurutils.zipfile

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZipFileTest {
    @Test
    fun encryptedFilesAndZipEntriesDecryptBack() {
        val folder = kotlin.io.path.createTempDirectory("zip").toFile()
        val log = File(folder, "a.log").apply { writeText("first line\nsecond line\n") }
        val encrypted = File(folder, "a.enc")
        val decrypted = File(folder, "a.dec")
        assertTrue(encryptFile(log.path, encrypted.path))
        assertTrue(decryptFile(encrypted.path, decrypted.path))
        assertArrayEquals(log.readBytes(), decrypted.readBytes())
        // No target folder: the archive is made in the working folder.
        val zip = runBlocking { ZipUtil.startZip(log.path) }
        // The archive lies outside the temporary folder, so it is deleted even when an assertion
        // fails.
        try {
            val plain = ByteArrayOutputStream()
            // use closes the stream that decodeCipherStream made before plain is read at the
            // assertion.
            ZipFile(zip).use { archive ->
                plain.decodeCipherStream().use { archive.getInputStream(archive.getEntry("a.log")).copyTo(it) }
            }
            assertArrayEquals(log.readBytes(), plain.toByteArray())
        } finally {
            zip.delete()
        }
    }
}
