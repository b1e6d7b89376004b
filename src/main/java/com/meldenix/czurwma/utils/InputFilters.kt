package com.meldenix.czurwma.utils

import android.text.InputFilter
import android.text.Spanned

/** Drops white space from typed text. */
class NoSpaceFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? =
        dropping(source, start, end) { it.isWhitespace() }
}

/** Drops minus signs from typed text. */
class NoMinusFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? =
        dropping(source, start, end) { it == '-' }
}

/** Drops emoji (surrogate pairs and symbol characters) from typed text. */
class NoEmojiFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? =
        dropping(source, start, end) { Character.isSurrogate(it) || Character.getType(it) == Character.OTHER_SYMBOL.toInt() }
}

/** Null keeps the input as typed; otherwise the input without the dropped characters. */
private fun dropping(source: CharSequence, start: Int, end: Int, drop: (Char) -> Boolean): CharSequence? {
    val kept = source.subSequence(start, end).filterNot(drop)
    return if (kept.length == end - start) null else kept
}

object PinyinUtils {
    /** Full-width characters to their half-width forms. */
    fun toDbc(input: String?): String? = input?.map {
        when (it) {
            '\u3000' -> ' '
            in '\uFF01'..'\uFF5E' -> it - 0xFEE0
            else -> it
        }
    }?.joinToString("")
}
