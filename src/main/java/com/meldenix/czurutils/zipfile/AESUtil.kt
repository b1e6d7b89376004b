/*
 * Encrypts and decrypts files and streams with AES in CBC mode with PKCS5 padding, taking both the
 * key and the IV from the same constant. The lazy ciphers are built once on first use and shared
 * by every stream the extension helpers create. encryptFile and decryptFile each build their own
 * Cipher and copy the file through it in 1024-byte chunks. Both return false on any exception.
 */
package com.meldenix.czurutils.zipfile

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Its UTF-8 bytes serve as both key and IV, so they must be exactly 16 bytes, the IV size CBC
 * requires for AES.
 */
private const val KEY = "YOUR_AES_KEY_16B"
private const val KEY_ALGORITHM = "AES"
private const val CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding"
private val CHARSET_UTF8 = StandardCharsets.UTF_8
/**
 * Initialised to ENCRYPT_MODE once, so every caller gets the same Cipher instance.
 */
private val lazyEncodeCipher: Lazy<Cipher> = lazy {
    val key = SecretKeySpec(KEY.toByteArray(CHARSET_UTF8), KEY_ALGORITHM)
    val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
    val iv = KEY.toByteArray(CHARSET_UTF8)
    cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
    cipher
}

fun getEncodeCipher() = lazyEncodeCipher.value

private val lazyDecodeCipher: Lazy<Cipher> = lazy {
    val key = SecretKeySpec(KEY.toByteArray(CHARSET_UTF8), KEY_ALGORITHM)
    val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
    cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(KEY.toByteArray(CHARSET_UTF8)))
    cipher
}

fun getDecodeCipher() = lazyDecodeCipher.value

/**
 * Encryption happens as data is read from the wrapped input, and decryption happens as data is
 * written to the wrapped output.
 */
fun InputStream.encodeCipherStream() = CipherInputStream(this, getEncodeCipher())
fun OutputStream.decodeCipherStream() = CipherOutputStream(this, getDecodeCipher())

/**
 * 解密文件
 *
 * @param srcFilename  源文件名称
 * @param destFilename 目标文件名称
 * @return true表示成功，false表示失败
 */
fun decryptFile(srcFilename: String, destFilename: String): Boolean {
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var cipherOutputStream: CipherOutputStream? = null
    try {
        inputStream = FileInputStream(srcFilename)
        outputStream = FileOutputStream(destFilename)

        val key = SecretKeySpec(KEY.toByteArray(CHARSET_UTF8), KEY_ALGORITHM)
        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(KEY.toByteArray(CHARSET_UTF8)))

        cipherOutputStream = CipherOutputStream(outputStream, cipher)

        val buffer = ByteArray(1024)
        var len: Int
        while (true) {
            len = inputStream.read(buffer)
            if (len <= 0) break
            cipherOutputStream.write(buffer, 0, len)
        }
        // Closing here processes the final block and strips the padding; without it the last
        // plaintext bytes would not reach destFilename before true is returned.
        cipherOutputStream.close()
        println("文件：$srcFilename 解密完成，解密后文件是：$destFilename")
        return true
    } catch (e: Exception) {
        println("解密文件" + srcFilename + "失败,e=" + e.message)
        e.printStackTrace()
        return false
    } finally {
        // Each close has its own try so that one failing close doesn't skip the rest; streams that
        // were never opened stay null and are skipped.
        try {
            cipherOutputStream?.close()
        } catch (e: IOException) { }
        try {
            inputStream?.close()
        } catch (e: IOException) { }
        try {
            outputStream?.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * 加密文件
 *
 * @param srcFilename  源文件名称
 * @param destFilename 目标文件名称
 * @return true表示成功，false表示失败
 */
fun encryptFile(srcFilename: String, destFilename: String): Boolean {
    var outputStream: OutputStream? = null
    var cipherInputStream: CipherInputStream? = null
    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(srcFilename)
        outputStream = FileOutputStream(destFilename)

        val key = SecretKeySpec(KEY.toByteArray(CHARSET_UTF8), KEY_ALGORITHM)
        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(KEY.toByteArray(CHARSET_UTF8)))

        cipherInputStream = CipherInputStream(inputStream, cipher)

        val buffer = ByteArray(1024)
        var len: Int
        while (true) {
            // Reading here yields ciphertext, and the padded final block comes out at end of
            // input, so 1000 input bytes become 1008 and 1024 become 1040.
            len = cipherInputStream.read(buffer)
            if (len <= 0) break
            outputStream.write(buffer, 0, len)
        }
        println("文件：$srcFilename 加密完成，加密后文件是：$destFilename")
        return true
    } catch (e: Exception) {
        println("加密文件" + srcFilename + "失败,e=" + e.message)
        e.printStackTrace()
        return false
    } finally {
        try {
            cipherInputStream?.close()
        } catch (e: IOException) { }
        try {
            inputStream?.close()
        } catch (e: IOException) { }
        try {
            outputStream?.close()
        } catch (e: IOException) { }
    }
}
