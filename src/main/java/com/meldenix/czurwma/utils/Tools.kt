/*
 * Provides dp-to-pixel conversion and a stateless Tools object of string, date and view helpers.
 * The helpers count text width, reformat timestamps and date-time text between fixed patterns, dim
 * and disable views, and split or join grouped codes. They also generate and zero-pad six-digit
 * passwords and detect emoji and punctuation. No state is shared between calls. containsEmoji runs
 * each UTF-16 unit through three private predicates, and formatMeetCode and resumeMeetCode insert
 * and strip the same separator.
 */
package com.meldenix.czurwma.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.random.asKotlinRandom

fun dp2px(context: Context, value: Int): Int = dp2px(context, value.toFloat())

/**
 * Multiplies by the display density through TypedValue.applyDimension, then adds 0.5 before
 * truncating, which rounds non-negative results to the nearest pixel: 10 dp at density 2.75 gives
 * 27.5, plus 0.5 truncates to 28.
 */
fun dp2px(context: Context, value: Float): Int {
    val scale = context.resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, scale)
        .plus(0.5f).toInt()
}

object Tools {
    //获取字符串长度
    fun getTextLength(text: String): Int {
        var length = 0
        for (i in 0 until text.length) {
            // Each UTF-16 unit above 0xFF counts as two and every other unit as one, so "ab中"
            // gives 4, and a character outside the BMP, being two surrogate units, counts as 4.
            if (text[i].toInt() > 0xFF) {
                length += 2
            } else {
                length++
            }
        }
        return length
    }

    /**
     * Alpha given to a disabled view by the two-argument setViewButtonEnable; an enabled view is
     * always set to BUTTON_NO_ALPHA.
     */
    private const val BUTTON_DISABLE_ALPHA = 0.4F
    private const val BUTTON_NO_ALPHA = 1.0F

    //时间戳转换为日期时间字符串
    @JvmStatic
    fun getFormatDateFromStamp(strStamp: String): String {
        // Inputs longer than 13 characters are returned untouched; shorter ones are read as epoch
        // milliseconds, so a 10-digit value is also taken as milliseconds.
        if (strStamp.length > 13) {
            return strStamp
        } else {
            return try {
                // Formats in the default locale and time zone; non-numeric input makes toLong
                // throw, and the catch turns that into an empty string.
                val simpleDateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                simpleDateFormat.format(Date(strStamp.toLong()))
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * 设置View是否可用
     *
     * @param v              view实例
     * @param flag           true 是否可用
     * @param alpha          不可用时的透明度
     */
    fun setViewButtonEnable(v: View, flag: Boolean, alpha: Float) {
        if (Validator.isEmpty(v)) {
            return
        }
        if (flag) {
            v.alpha = BUTTON_NO_ALPHA
        } else {
            v.alpha = alpha
        }
        // Both branches make the view visible, so disabling only dims it and blocks clicks, never
        // hides it.
        v.visibility = View.VISIBLE
        v.isEnabled = flag
        v.isClickable = flag
    }

    @JvmStatic
    fun setViewButtonEnable(v: View, flag: Boolean) {
        setViewButtonEnable(v, flag, BUTTON_DISABLE_ALPHA)
    }

    /**
     * @return 会议时长转换格式：00：00：00
     */
    fun meetingTimeLongFormat(timeLong: Int): String {
        // 3725 seconds gives hour 1, then 125 seconds remain for minute 2, leaving second 5,
        // formatted as 01:02:05; hours are not wrapped at 24.
        val hour = TimeUnit.SECONDS.toHours(timeLong.toLong()).toInt()
        val minute = (TimeUnit.SECONDS.toMinutes(timeLong.toLong() - hour * 3600).toInt())
        val second = (timeLong.toLong() - hour * 3600 - minute * 60).toInt()
        return String.format("%02d:%02d:%02d", hour, minute, second)
    }

    @JvmStatic
    fun getFormatDateTimeForRecently(dateTime: String): String {
        return ""
    }

    fun getFormatDateTimeForMeetDetail(dateTime: String): String {
        return ""
    }

    /**
     * 返回星期 2 3 4 5 6 7 1
     * @param dateTime
     * @return
     */
    private fun getDayOfWeek(dateTime: String): Int {
        val calendar = Calendar.getInstance()
        var date: Date? = null
        if (dateTime == "") {
            calendar.time = Date(System.currentTimeMillis())
        } else {
            date = try {
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateTime)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
            if (date != null) {
                calendar.time = Date(date.time)
            }
        }
        return calendar[Calendar.DAY_OF_WEEK]//返回星期 2 3 4 5 6 7 1
    }

    fun getFormatTime(oldDate: String, formatStr: String): String {
        // Empty input gives empty output; any other input must match yyyy-MM-dd HH:mm:ss exactly,
        // or LocalDateTime.parse throws DateTimeParseException, which is not caught here.
        if (oldDate == "") {
            return ""
        }
        val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val date = LocalDateTime.parse(oldDate, df)
        val dateFormat = DateTimeFormatter.ofPattern(formatStr)
        return date.format(dateFormat)
    }

    private fun daysBetweenDatesDay(start: String, end: String): Long {
        val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val startDate = LocalDate.parse(start, df)
        val endDate = LocalDate.parse(end, df)
        return ChronoUnit.DAYS.between(startDate, endDate)
    }

    @JvmStatic
    fun getNowDateTime(): String {
        // Uses the same pattern that getFormatTime parses, so this result can be passed straight
        // to it.
        val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return LocalDateTime.now().format(df)
    }

    //判断是否有emojiTag
    @JvmStatic
    fun containsEmoji(source: String): Boolean {
        if (source.isEmpty()) {
            return false
        }
        val len = source.length
        // Walks UTF-16 units rather than code points and returns at the first unit any predicate
        // flags; a surrogate half is flagged by isEmojiCharType and isEmojiCharacter.
        for (i in 0 until len) {
            val codePoint = source[i]
            //如果不能匹配,则该字符是Emoji表情
            if (isEmojiCharacter(codePoint) || isEmojiCharType(codePoint) || isEmoji(codePoint)) {
                return true
            }
        }
        return false
    }

    private fun isEmojiCharType(codePoint: Char): Boolean {
        return Character.getType(codePoint) == Character.SURROGATE.toInt() ||
                Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt()
    }

    //判断输入框是否有特殊字符
    @JvmStatic
    fun inputJudge(editText: String?): Boolean {
        // The class holds ASCII punctuation and full-width punctuation; letters, digits, space,
        // ASCII hyphen, underscore, straight double quote and backslash are not in it, and find
        // returns true once any listed character appears anywhere.
        val regEx =
            "[`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"
        val pattern = Pattern.compile(regEx)
        return pattern.matcher(editText).find()
    }

    @JvmStatic
    fun getMeetingNameFromClipboard(ret: String, key: String): String {
        // The key is matched case-sensitively, and the name runs from just after the key to the
        // next newline, or to the end if none follows: "Name:Weekly\nCode:1" with key "Name:"
        // gives "Weekly". A missing key gives an empty string.
        var startIndex = ret.indexOf(key, 0, false)
        var endIndex: Int
        var meetingName = ""
        if (startIndex >= 0) {
            endIndex = ret.indexOf("\n", startIndex, false)
            if (endIndex < 1) {
                endIndex = ret.length
            }
            meetingName = ret.substring(startIndex + key.length, endIndex)
        }
        return meetingName
    }

    @JvmStatic
    fun formatMeetCode(code: String, format: String = " "): String {
        if (code.length < 6) {
            return code
        }

        val lengthOfCode = 6
        // With lengthOfCode fixed at 6 the cuts fall at indexes 3 and 6, so "123456789" becomes
        // "123 456 789"; a six-character code yields "123 456 " with an empty last group.
        val lengthOfCodeOne = lengthOfCode.div(2)
        val lengthOfCodeThree = lengthOfCode.div(2).plus(3)

        val meetCodeOne = code.substring(0, lengthOfCodeOne)
        val meetCodeTwo = code.substring(lengthOfCodeOne, lengthOfCodeThree)
        val meetCodeThree = code.substring(lengthOfCodeThree, code.length)

        return meetCodeOne + format + meetCodeTwo + format + meetCodeThree
    }

    @JvmStatic
    fun resumeMeetCode(code: String, format: String = " "): String {
        // This undoes formatMeetCode only when the separator never appears inside the code
        // itself.
        return code.replace(format, "")
    }

    //6位随机数
    @JvmStatic
    fun onRandMeetingPassword(): String {

        // Each digit is drawn independently from SecureRandom and appended as decimal text, so
        // leading zeros survive and the result is always six characters.
        val chars = listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
        val random = SecureRandom().asKotlinRandom()
        var password = ""

        for (int in 1..6) {
            password += chars.random(random)
        }

        return password
    }

    fun onMakeUpPwd(pwd: String): String {
        var tempPwd = pwd
        val lengthOfPwd = pwd.length
        if (lengthOfPwd < 6) {
            // Builds a format such as %s%03d to right-pad with zeros: "123" becomes "123000" and
            // an empty string becomes "000000"; inputs of six or more characters pass through.
            tempPwd = String.format("%s%0" + (6 - lengthOfPwd) + "d", pwd, 0)
        }
        return tempPwd
    }

    @JvmStatic
    fun getUUIDFromUrl(url: String): String {
        // Takes the last 32 characters and trims them, so the result can be shorter than 32;
        // shorter inputs are returned whole and untrimmed.
        if (url.length < 32) {
            return url
        }
        return url.substring(url.length - 32).trim()
    }


    //以下部分与emoji字符集判断相关
    private fun isEmoji(codePoint: Char): Boolean {
        val code = codePoint.toInt()
        return (code in 0x1F601..0x1F64F || code in 0x2702..0x27B0 || code in 0x1F680..0x1F6C0
                || code == 0x24C2 || code in 0x1F170..0x1F251
                || code == 0xA9 || code == 0xAE || code == 0x203C || code == 0x2049
                || code == 0x2320E3 || code == 0x3020E3 || code == 0x3120E3 || code == 0x3220E3
                || code == 0x3320E3 || code == 0x3420E3 || code == 0x3520E3 || code == 0x3620E3
                || code == 0x3720E3 || code == 0x3820E3 || code == 0x3920E3
                || code in 0x2122..0x21AA || code in 0x231A..0x23F3 || code in 0x25AA..0x25FE
                || code in 0x2600..0x26FD || code in 0x2934..0x2935 || code in 0x2B05..0x2B55
                || code == 0x3030 || code == 0x303D || code == 0x3297 || code == 0x3299
                || code == 0x1F004 || code == 0x1F0CF || code in 0x1F300..0x1F5FF
                || code in 0x1F600..0x1F636 || code in 0x1F681..0x1F6C5 || code in 0x1F30D..0x1F567)
    }

    //不属于常规字符范围时返回 true
    private fun isEmojiCharacter(codePoint: Char): Boolean {
        // Returns true for any unit other than NUL, tab, LF, CR and those in 0x20..0xD7FF or
        // 0xE000..0xFFFD, meaning the remaining control characters, surrogate halves, 0xFFFE and
        // 0xFFFF.
        return !(codePoint == 0x0.toChar() || codePoint == 0x9.toChar() || codePoint == 0xA.toChar()
                || codePoint == 0xD.toChar() || codePoint.toInt() in 0x20..0xD7FF || codePoint.toInt() in 0xE000..0xFFFD
                || codePoint.toInt() in 0x10000..0x10FFFF)
    }
}
