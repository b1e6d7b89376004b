/*
 * Converts primitive numbers and chars to and from big-endian byte arrays through one eight-byte
 * ByteBuffer kept per thread. Each encoder writes the value, copies out the bytes just written and
 * clears the buffer. Each decoder puts the bytes, flips, reads the value and clears. Every
 * function on a thread shares that buffer, so each call must leave it cleared for the next one.
 */
package com.meldenix.czurutils.extension.num

import java.nio.ByteBuffer

private val byteBufferThreadLocal = ThreadLocal<ByteBuffer>()

/**
 * Resolves to eight, the width of Long and Double, so one buffer fits any supported type.
 */
private val maxBytes: Int = maxOf(
    Short.SIZE_BYTES,
    Int.SIZE_BYTES,
    Long.SIZE_BYTES,
    Float.SIZE_BYTES,
    Double.SIZE_BYTES,
    Char.SIZE_BYTES
)

private fun getByteBuffer(): ByteBuffer {
    // Created on first use in each thread and then stored, so threads never share a buffer.
    return byteBufferThreadLocal.get() ?: ByteBuffer.allocate(maxBytes).also {
        byteBufferThreadLocal.set(it)
    }
}

fun Int.toByteArray(): ByteArray {
    getByteBuffer().putInt(this)
    // Copying up to position keeps only the bytes just written; for example 1 becomes [0, 0, 0,
    // 1].
    return getByteBuffer().array().copyOf(getByteBuffer().position()).also {
        getByteBuffer().clear()
    }
}

fun ByteArray.toInt(): Int {
    // More than eight input bytes overflow the buffer. After flip only the first four bytes are
    // read, and fewer than four throw BufferUnderflowException.
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().int.also {
        getByteBuffer().clear()
    }
}

fun Long.toByteArray(): ByteArray {
    getByteBuffer().putLong(this)
    return getByteBuffer().array().copyOf(getByteBuffer().array().size).also {
        getByteBuffer().clear()
    }
}
fun ByteArray.toLong(): Long{
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().long.also {
        getByteBuffer().clear()
    }
}

fun Float.toByteArray(): ByteArray{
    getByteBuffer().putFloat(this)
    return getByteBuffer().array().copyOf(getByteBuffer().position()).also {
        getByteBuffer().clear()
    }
}
fun ByteArray.toFloat():Float{
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().float.also {
        getByteBuffer().clear()
    }
}

fun Double.toByteArray(): ByteArray{
    getByteBuffer().putDouble(this)
    return getByteBuffer().array().copyOf(getByteBuffer().array().size).also {
        getByteBuffer().clear()
    }
}

fun ByteArray.toDouble():Double{
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().double.also {
        getByteBuffer().clear()
    }
}

fun Char.toByteArray():ByteArray{
    getByteBuffer().putChar(this)
    return getByteBuffer().array().copyOf(getByteBuffer().position()).also {
        getByteBuffer().clear()
    }
}

fun ByteArray.toChar():Char{
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().char.also {
        getByteBuffer().clear()
    }
}

fun Short.toByteArray(): ByteArray{
    getByteBuffer().putShort(this)
    return getByteBuffer().array().copyOf(getByteBuffer().position()).also {
        getByteBuffer().clear()
    }
}

fun ByteArray.toShort(): Short{
    getByteBuffer().put(this)
    getByteBuffer().flip()
    return getByteBuffer().short.also {
        getByteBuffer().clear()
    }
}
