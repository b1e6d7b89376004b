/*
 * Formats log messages and sends them to Logcat, to a log file named by day, or to both. Each
 * message can get a border, a header with the caller's thread and source position, pretty-printed
 * JSON and argument indexes. Console output runs on the calling thread. File writes, file lookup
 * and rotation run one at a time on a single-thread executor, and currentFile is only reassigned
 * inside those tasks. initLogUtil must run first: it installs the crash handler, applies the
 * config, fills the file head and queues the first file lookup. Crashes are logged and can also be
 * appended to a separate crash file before the earlier handler runs.
 */
package com.meldenix.czurutils.log

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Top edge of the outer box drawn around bordered messages, placed above the first prefixed line.
 */
private const val BORDER_OUT_TOP =
    "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
/**
 * Prefix put in front of every line inside the box, including each line of pretty-printed JSON.
 */
private const val BORDER_OUT_LEFT = "\u2551 "
private const val BORDER_OUT_BOTTOM =
    "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
/**
 * Separates the header from the content, and one argument from the next, but only when the message
 * is bordered.
 */
private const val BORDER_INSIDE_SPLIT =
    "------------------------------"
private val LINE_SEP: String = System.lineSeparator()
/**
 * Console text is cut into chunks of at most this many characters, so a 2500-character line prints
 * as 1100, 1100 and 300.
 */
private const val MAX_LEN = 1100

/**
 * With a single worker, file tasks run in submission order and never overlap, so renames and size
 * checks on currentFile see each other's results.
 */
private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()

//当前log日志文件
private var currentFile: File? = null

//获取软件的版本信息
internal val appVersionInfo by lazy {
    // Computed once, on first read, and then cached. If it is read before initLogUtil sets the
    // application, the error info is what stays cached.
    val packageManager = CZURLogConfig.myApplication?.packageManager
    if (packageManager == null) CZURAppInfo.errorInfo()
    else {
        try {
            val packageName = CZURLogConfig.myApplication!!.packageName
            val packageInfo = packageManager.let {
                // From Tiramisu onward the flags-object overload is used; older releases take
                // plain int flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    it.getPackageInfo(packageName, 0)
                }
            }
            // A null versionName throws at the non-null assertion and is caught below, like a
            // missing package.
            CZURAppInfo(
                versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    // Below P only the int versionCode exists, so it is widened to Long to match
                    // longVersionCode.
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                } else {
                    packageInfo.longVersionCode
                }, versionName = packageInfo.versionName!!
            )
        } catch (e: Throwable) {
            // Any failure during lookup, of any Throwable type, gives the error info instead of
            // propagating.
            CZURAppInfo.errorInfo()
        }
    }
}

/**
 * The three getters share one instance per thread and each re-applies its own pattern. Use the
 * returned formatter before calling another getter, or it will format with the wrong pattern.
 */
private val simpleDateFormats = object : ThreadLocal<SimpleDateFormat>() {
    // SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance with the
    // default pattern.
    override fun initialValue() = SimpleDateFormat()
}
/**
 * initialValue never returns null, so get() never yields null here.
 */
private val simpleDateFormat: SimpleDateFormat get() = simpleDateFormats.get()!!
private fun getLogInfoSdf(): SimpleDateFormat {
    // The pattern is read from config on every call, so a changed logTimePattern applies to the
    // next entry.
    simpleDateFormat.applyPattern(CZURLogConfig.logSaveConfig.logTimePattern)
    return simpleDateFormat
}

private fun getFileSdf(): SimpleDateFormat {
    // Day string with underscores that replaces the time placeholder in file names, so every entry
    // on the same day resolves to the same file.
    simpleDateFormat.applyPattern("yyyy_MM_dd")
    return simpleDateFormat
}

private fun getCrashSdf(): SimpleDateFormat {
    // Timestamp format used for crash entries, both in the log line and in the crash file.
    simpleDateFormat.applyPattern("yyyy/MM/dd HH:mm:ss")
    return simpleDateFormat
}

/**
 * Finds a trailing "-digits" rotation index in a base file name, so "app-3" yields group "3" and
 * "app" yields no match.
 */
private val nameIndexPattern: Pattern = Pattern.compile("-(\\d*)$")
/**
 * Same expression as a Regex, used for replacing the old index when a rotated file is renamed.
 */
private val nameIndexRegex = Regex("-(\\d*)$")

/**
 * Shared header content, filled in initLogUtil and written at the start of each new, empty log
 * file.
 */
private val fileHead = FileHead()

/**
 * Installs the crash handler before the config block runs, so the handler reads whatever config is
 * current at crash time. The block is applied before the file head is filled and before the first
 * file lookup. The lookup is queued on the executor, so it runs before any file write that is
 * submitted later.
 */
fun initLogUtil(application: Application, block: CZURLogConfig.() -> Unit) {
    CZURLogConfig.myApplication = application
    //初始化全局异常捕获
    catchCrashLog()
    //进行配置参数初始化
    block.invoke(CZURLogConfig)

    // Copies each extra key/value pair from the configured file head into the shared head.
    CZURLogConfig.logSaveConfig.logFileHead.appendLogFileParams?.forEach {
        fileHead.appendParams(it.key, it.value)
    }
    fileHead.name = CZURLogConfig.logSaveConfig.logFileHead.fileHeadName

    //在子线程中获取当前文件
    EXECUTOR.execute { currentFile = getCurrentSaveFile(System.currentTimeMillis()) }
}

/**
 * 打印线程信息
 */
@JvmOverloads
fun logThread(
    t: Thread = Thread.currentThread(),
    tag: String = CZURLogConfig.configTag
) {
    logTagI(tag, getThreadMsg(t))
}

/**
 * 获取线程信息
 */
private fun getThreadMsg(t: Thread): String {
    // A thread with no group prints "null" for groupName, because Kotlin string concatenation
    // renders null as text.
    return "threadName=" + t.name +
            ", priority=" + t.priority +
            ", groupName=" + t.threadGroup?.name +
            ", state=" + t.state +
            ", id = " + t.id
}

/**
 * 打印调用栈
 */
@JvmOverloads
fun logStackTrace(tag: String = CZURLogConfig.configTag) {
    // A fresh Throwable records the current call stack; it goes out as tr, so the stack trace
    // prints under the "logStackTrace" line.
    logTagI(tag, "logStackTrace", tr = Throwable())
}

/**
 * 打印Intent相关数据
 */
@JvmOverloads
fun logIntent(
    intent: Intent,
    tag: String = CZURLogConfig.configTag, level: LogLevel = LogLevel.I,
    forcedBorder: Boolean = true
) {
    // Builds one multi-line block, so the whole intent is formatted and bordered as a single
    // argument.
    val builder = StringBuilder()
    builder.appendLine("----- Log Intent Start -----")
    //获取意图action
    intent.action?.let {
        builder.appendLine("Action: $it")
    }
    //获取意图type
    intent.type?.let {
        builder.appendLine("Type: $it")
    }
    //获取意图data
    intent.data?.let {
        builder.appendLine("Data: $it")
    }
    //获取意图categories
    intent.categories?.forEachIndexed { index, category ->
        builder.appendLine("Category[${index + 1}]: $category")
    }
    //获取意图flags
    val flagsBinary = intent.flags.toString(2)
    // Flags print in binary, so a value of 5 shows as "101". Only the flags checked below are
    // named; any other set bit appears only in the binary form.
    builder.appendLine("Flags: $flagsBinary")
    if ((intent.flags and Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0) {
        builder.appendLine("  FLAG_DEBUG_LOG_RESOLUTION")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_NEW_TASK")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_SINGLE_TOP")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_CLEAR_TOP")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_NO_HISTORY")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_CLEAR_TASK")
    }
    if ((intent.flags and Intent.FLAG_ACTIVITY_TASK_ON_HOME) != 0) {
        builder.appendLine("  FLAG_ACTIVITY_TASK_ON_HOME")
    }
    if ((intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
        builder.appendLine("  FLAG_GRANT_READ_URI_PERMISSION")
    }
    if ((intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
        builder.appendLine("  FLAG_GRANT_WRITE_URI_PERMISSION")
    }
    //获取意图bundle数据
    intent.extras?.let {
        // Extras become a single "{key=value, ...}" line.
        builder.appendLine("Extras: ${logIntentMsg(it)}")
    }
    //获取意图目标
    intent.component?.let {
        // Shows the short class name with the package in parentheses.
        builder.appendLine("Component: ${it.shortClassName}(${it.packageName})")
    }
    intent.`package`?.let {
        builder.appendLine("Package: $it")
    }
    builder.append("----- Log Intent End -----")
    // forcedBorder defaults to true, so intent dumps are boxed even when the border style is NONE.
    outputLog(
        logLevel = level,
        tag = tag,
        builder.toString(),
        tr = null,
        forcedBorder = forcedBorder
    )
}

/**
 * 格式化log日志的Intent的extra内的内容
 */
private fun logIntentMsg(bundle: Bundle): String {
    // A bundle holding a=1 and b=x gives "{a=1, b=x}"; an empty bundle gives "{}".
    val result = StringBuilder("{")
    val set = bundle.keySet()
    var isFirst = true
    set.forEach {
        // The first key gets no leading separator; each later key is preceded by ", ".
        if (isFirst) {
            isFirst = false
        } else {
            result.append(", ")
        }
        result.append("${it}=${bundle.get(it)}")
    }
    result.append("}")
    return result.toString()
}


/**
 * 输出I Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。默认使用[CZURLogConfig.configTag]
 * @param tr 可选的异常信息
 */
@JvmOverloads
fun logI(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.I, tag, *contents, tr = tr)


/**
 *
 * 输出V Level的log日志, 参考[logI]
 */
@JvmOverloads
fun logV(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.V, tag, *contents, tr = tr)


/**
 *
 * 输出D Level的log日志, 参考[logI]
 */
@JvmOverloads
fun logD(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.D, tag, *contents, tr = tr)

/**
 *
 * 输出W Level的log日志, 参考[logI]
 */
@JvmOverloads
fun logW(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.W, tag, *contents, tr = tr)

/**
 *
 * 输出E Level的log日志, 参考[logI]
 */
@JvmOverloads
fun logE(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.E, tag, *contents, tr = tr)

/**
 *
 * 输出A Level的log日志, 参考[logI]
 */
@JvmOverloads
fun logA(vararg contents: String, tag: String = CZURLogConfig.configTag, tr: Throwable? = null) =
    outputLog(LogLevel.A, tag, *contents, tr = tr)


/**
 * 输出I Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagI(tag: String, vararg contents: String, tr: Throwable? = null) =
    logI(*contents, tag = tag, tr = tr)

/**
 * 输出V Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagV(tag: String, vararg contents: String, tr: Throwable? = null) =
    logV(*contents, tag = tag, tr = tr)

/**
 * 输出D Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagD(tag: String, vararg contents: String, tr: Throwable? = null) =
    logD(*contents, tag = tag, tr = tr)

/** Logs this text at debug level under the configured tag. */
fun String.logTagD() = logD(this)

/**
 * 输出W Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagW(tag: String, vararg contents: String, tr: Throwable? = null) =
    logW(*contents, tag = tag, tr = tr)

/**
 * 输出E Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagE(tag: String, vararg contents: String, tr: Throwable? = null) =
    logE(*contents, tag = tag, tr = tr)

/**
 * 输出A Level的log日志
 * @param contents 用于输出的内容，参数长度无设置
 * @param tag log日志的TAG。
 */
@JvmOverloads
fun logTagA(tag: String, vararg contents: String, tr: Throwable? = null) =
    logA(*contents, tag = tag, tr = tr)

/**
 * 通用的log内容格式化方法
 * @param contents 用于输出的log内容
 * @param forcedBorder 是否强制边框
 */
private fun formatLogInfo(contents: Array<out String>, forcedBorder: Boolean): String {
    //判断是否加边框
    val hasBorder = when (CZURLogConfig.logStyle.showBorder) {
        // NONE draws a border only when the caller forces one.
        CZURLogStyle.BorderStyle.NONE -> {
            //不存在边框，取决于调用时的标记
            forcedBorder
        }

        // JSON_ONLY borders the message when it is forced or when any argument looks like a JSON
        // object or array.
        CZURLogStyle.BorderStyle.JSON_ONLY -> {
            //JSON边框模式，自动判断格式，或者强制要求边框
            forcedBorder || hasJson(contents)
        }

        // ALL borders every message.
        CZURLogStyle.BorderStyle.ALL -> {
            //全模式
            true
        }
    }
    // The content is built first and the header is put in front of it, so the header is the first
    // line inside the box.
    var logInfo = processContent(contents, hasBorder)
    if (CZURLogConfig.logStyle.showHeader) {
        //存在Header信息
        val headInfo = processHead()
        // In a bordered message a split line sits between the header and the first argument.
        logInfo = if (hasBorder) {
            "$headInfo$LINE_SEP$BORDER_INSIDE_SPLIT$LINE_SEP$logInfo"
        } else {
            "$headInfo$LINE_SEP$logInfo"
        }
    }
    // lines() splits on any line break, so every line gets the left prefix; two content lines
    // become four lines once the top and bottom edges are added.
    if (hasBorder) {
        logInfo =
            logInfo.lines().map { BORDER_OUT_LEFT + it }.toMutableList().apply {
                add(0, BORDER_OUT_TOP)
                add(BORDER_OUT_BOTTOM)
            }.joinToString(LINE_SEP)
    }
    return logInfo
}


/**
 * 判断是否存在json格式的信息
 */
private fun hasJson(contents: Array<out String>): Boolean {
    // Returns on the first argument that looks like JSON.
    contents.forEach {
        if (isJsonObjRough(it) || isJsonArrayRough(it)) return true
    }
    return false
}

/**
 * 判断输入的字符串是否是Json格式。注，判断规则是很粗略的
 */
private fun isJsonObjRough(content: String): Boolean {
    // Only the first and last characters are checked, so "{not json}" passes; printJson then falls
    // back to the raw text.
    return content.startsWith("{") && content.endsWith("}")
}

/**
 * 判断输入的字符串是否是JsonArray格式。注，判断规则是很粗略的
 */
private fun isJsonArrayRough(content: String): Boolean {
    return content.startsWith("[") && content.endsWith("]")
}

/**
 * 私有的log输出方法，输出到控制台
 * @param priority 输出的优先级
 * @param tag 输出标签
 * @param msg 输出文本
 * @param tr 输出异常
 */
private fun print2Console(priority: Int, tag: String, msg: String, tr: Throwable?) {
    // In each-line mode every line is chunked on its own, so one long line never takes up a
    // neighbouring line's output.
    if (CZURLogConfig.logSaveConfig.showInfoEachLine) {
        //逐行输出
        msg.lines().forEach { subMsg ->
            subMsg.chunked(MAX_LEN).forEach {
                // Empty chunks come from blank lines and are skipped rather than printed as empty
                // entries.
                if (it.isNotEmpty()) {
                    Log.println(priority, tag, it)
                }
            }
        }
    } else {
        //整体输出
        msg.chunked(MAX_LEN).forEach {
            if (it.isNotEmpty()) {
                Log.println(priority, tag, it)
            }
        }
    }
    // The stack trace is printed in one call, without chunking.
    tr?.let {
        val stackTraceString = Log.getStackTraceString(it)
        Log.println(priority, tag, stackTraceString)
    }
}

/**
 *
 * 最终日志输出方法
 * @param logLevel LOG日志级别
 * @param tag 用于标记的TAG信息
 * @param contents 用于输出的内容
 * @param tr 异常抛出
 * @param forcedBorder 是否强制添加边框
 */
fun outputLog(
    logLevel: LogLevel,
    tag: String,
    vararg contents: String,
    tr: Throwable?,
    //是否强制进行边框
    forcedBorder: Boolean = false
) {
    //获取是否有实际的输出
    if (tr == null && contents.isEmpty()) return
    //格式化log内容，lazy方式，只有有需求才会进行实际调用
    val logMsg by lazy { formatLogInfo(contents, forcedBorder) }
    //判断是否控制台输出
    val consoleShow = CZURLogConfig.logOutputSwitch.consoleShow(logLevel)
    // logMsg is formatted on its first read, here on the calling thread, so the header's thread
    // name and stack frames are the caller's for the file too.
    if (consoleShow) {
        //触发控制台输出
        print2Console(logLevel.priority, tag, logMsg, tr)
    }
    //判断是否文件输出
    val fileSave = CZURLogConfig.logOutputSwitch.fileSave(logLevel)
    // When only file output is on, the read into fileMsg below is the first read, so formatting
    // still happens before the task is queued.
    if (fileSave) {
        //触发文件输出
        val fileMsg = logMsg
        // Tasks run in queue order, so file entries keep the order of their calls; the Throwable
        // itself goes along and is turned into text on the worker.
        EXECUTOR.execute {
            //文件写入
            print2File(logLevel, tag, fileMsg, tr)
        }
    }
}

/**
 * 加入Header。用于辅助追踪log来源，将产生以下输出：
 * [thread-name], [class].[method]([file]:[line])
 */
private fun processHead(): String {
    // The Throwable is created on the logging thread, so its frames are those of the caller's
    // chain.
    val stackTrace = Throwable().stackTrace
    // Skips a fixed eight frames of this library's chain, then takes the first frame whose class
    // is outside this package. Other wrappers in the same package are therefore skipped by name,
    // not by count.
    val targetElement: StackTraceElement = stackTrace.drop(8).let { targetStackTraces ->
        targetStackTraces.firstOrNull {
            !it.className.contains("com.meldenix.czurutils.log")
        } ?: targetStackTraces.first()
    }
    // Produces text such as "main, MainActivity.onCreate(MainActivity.kt:42)".
    return Formatter().format(
        "%s, %s.%s(%s:%d)",
        Thread.currentThread().name,
        targetElement.className,
        targetElement.methodName,
        getFileName(targetElement),
        targetElement.lineNumber
    ).toString()
}

/**
 * 格式化内容部分，覆盖Json解析以及是否加边框[showBorder]
 */
private fun processContent(contents: Array<out String>, showBorder: Boolean): String {
    // With showArgIndex on, arguments "a" and "{\"k\":1}" give "args[0] = a" and "args[1] = "
    // followed by the indented JSON, joined by the split line when bordered.
    return contents.mapIndexed { index, it ->
        //尝试json解析
        val temp = if (isJsonObjRough(it) || isJsonArrayRough(it)) {
            // Text that looks like JSON is re-indented; if it fails to parse it stays unchanged.
            printJson(msg = it)
        } else it
        //加入序列号。规则为：args[{index}]
        if (CZURLogConfig.logStyle.showArgIndex) "args[${index}] = $temp" else temp
    }.joinToString(
        if (showBorder) "$LINE_SEP$BORDER_INSIDE_SPLIT$LINE_SEP"
        else LINE_SEP
    )
}


/**
 * 获取输入的工具StackTraceElement的文件名
 */
private fun getFileName(targetElement: StackTraceElement): String {
    // When the frame has no file name, one is derived from the class name: "a.b.Foo$Bar" keeps
    // "Foo" and becomes "Foo.java".
    val fileName = targetElement.fileName
    if (fileName != null) return fileName
    var className = targetElement.className
    val classNameInfo = className.split(Regex("\\."))
    if (classNameInfo.isNotEmpty()) {
        className = classNameInfo[classNameInfo.size - 1]
    }
    val index = className.indexOf('$')
    if (index != -1) {
        className = className.substring(0, index)
    }
    return "$className.java"
}


/**
 * JSON格式化
 */
private fun printJson(msg: String): String {
    // Starts from the input, so any parse error leaves the original text in place.
    var resultMsg = msg
    try {
        when {
            isJsonObjRough(msg) -> {
                val jsonObject = JSONObject(msg)
                // Indents nested members by four spaces.
                resultMsg = jsonObject.toString(4)
            }

            isJsonArrayRough(msg) -> {
                val jsonArray = JSONArray(msg)
                resultMsg = jsonArray.toString(4)
            }
        }
    } catch (e: JSONException) {
    }
    return resultMsg
}


/**
 * 输出LOG到文件
 */
private fun print2File(logLevel: LogLevel, tag: String, msg: String, tr: Throwable?) {
    // One timestamp drives both the choice of file and the time written in the entry, so an entry
    // logged at midnight lands in the file of the day it shows.
    val currentTimeMillis = System.currentTimeMillis()
    // A file named by date is left for the new day's file at that day's first entry; a missing
    // file is looked up again.
    val dayFileName = CZURLogConfig.logSaveConfig.logFileName
        .replace(CZURLogSaveConfig.LOG_FILE_NAME_FORMAT_TIME, getFileSdf().format(currentTimeMillis))
    if (currentFile?.nameWithoutExtension != dayFileName) {
        // If the lookup returns null, writing continues to the previous file rather than stopping.
        currentFile = getCurrentSaveFile(currentTimeMillis) ?: currentFile
    }
    // With no file at all, the entry is dropped.
    val logFile: File = currentFile ?: return

    // Each placeholder is replaced only when the configured format contains it; the rest of the
    // format is kept as written.
    var logInfo = CZURLogConfig.logSaveConfig.logInfoFormat
    //添加时间信息
    if (logInfo.contains(CZURLogSaveConfig.LOG_INFO_FORMAT_TIME)) {
        logInfo = logInfo.replace(
            CZURLogSaveConfig.LOG_INFO_FORMAT_TIME,
            getLogInfoSdf().format(currentTimeMillis)
        )
    }
    //添加LOG等级信息
    if (logInfo.contains(CZURLogSaveConfig.LOG_INFO_FORMAT_LEVEL_FULL)) {
        logInfo = logInfo.replace(
            CZURLogSaveConfig.LOG_INFO_FORMAT_LEVEL_FULL,
            logLevel.fullName
        )
    }
    if (logInfo.contains(CZURLogSaveConfig.LOG_INFO_FORMAT_LEVEL_SIMPLE)) {
        logInfo = logInfo.replace(
            CZURLogSaveConfig.LOG_INFO_FORMAT_LEVEL_SIMPLE,
            logLevel.simpleName
        )
    }
    //添加Tag信息
    if (logInfo.contains(CZURLogSaveConfig.LOG_INFO_FORMAT_TAG)) {
        logInfo = logInfo.replace(
            CZURLogSaveConfig.LOG_INFO_FORMAT_TAG,
            tag
        )
    }
    //添加信息
    val logContents = msg + Log.getStackTraceString(tr)
    // getStackTraceString returns an empty string for null, so nothing is added without a
    // Throwable. In each-line mode with prefix "I/T: ", "a\n\nb" becomes "I/T: a\nI/T: b\n".
    val resultStr = if (CZURLogConfig.logSaveConfig.showInfoEachLine) {
        logContents.lines().joinToString("") {
            if (it.isNotEmpty()) {
                "$logInfo$it\n"
            } else ""
        }
    } else {
        "$logInfo${logContents}\n"
    }
    //触发文件输出
    input2File(logFile, resultStr)
    //触发文件切换
    checkAndChangeCurrentFile()
}

/**
 * 判断当前文件是否需要切换文件
 */
private fun checkAndChangeCurrentFile() {
    // Runs after the write, so a file can exceed the limit by the entry that crossed it before the
    // next entry goes to a new file.
    val logFile = currentFile ?: return
    // A negative limit means no size limit. A limit of 0 still calls the lookup after each write,
    // but the lookup rotates only for limits above 0, so it returns the same file.
    if (CZURLogConfig.logSaveConfig.maxFileSizeInByte < 0L) return
    //存在文件长度大小限制
    if (logFile.length() > CZURLogConfig.logSaveConfig.maxFileSizeInByte) {
        //当前文件长度已经超出限制，获取新的文件
        currentFile = getCurrentSaveFile(System.currentTimeMillis())
    }
}

/**
 * 获取当前需要存储的文件。
 */
private fun getCurrentSaveFile(time: Long): File? {
    // Any Exception during cleanup, rotation or creation gives null; print2File then keeps the old
    // file.
    return try {
        // Formatted only when first needed, either for the placeholder or for the file header.
        val timeStr by lazy { getFileSdf().format(time) }
        //判断是否存在日期限制
        if (CZURLogConfig.logSaveConfig.maxSaveDays > 0) {
            //删除过期的文件
            val allLog =
                CZURLogConfig.logSaveConfig.logSaveDir
                    .listFiles { f -> f.name != CRASH_FILE_NAME } ?: emptyArray()
            // This is a second reading of the clock, separate from the time used for the file
            // name.
            val currentTimeMillis = System.currentTimeMillis()
            //计算过期的时间点
            val maxMillis =
                currentTimeMillis - CZURLogConfig.logSaveConfig.maxSaveDays * 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
            // Deletes every file, except the crash file, whose last change is older than the
            // cutoff, whatever its name.
            allLog.forEach {
                if (it.lastModified() < maxMillis) {
                    it.delete()
                }
            }
        }

        //根据格式获取当前文件
        var fileName =
            "${CZURLogConfig.logSaveConfig.logFileName}.${CZURLogConfig.logSaveConfig.logFileExtension}"
        //判断是否存在时间标记
        if (fileName.contains(CZURLogSaveConfig.LOG_FILE_NAME_FORMAT_TIME)) {
            // Every file opened on the same day gets the same name, so later lookups that day
            // reuse it.
            fileName = fileName.replace(CZURLogSaveConfig.LOG_FILE_NAME_FORMAT_TIME, timeStr)
        }
        val targetFile = File(CZURLogConfig.logSaveConfig.logSaveDir, fileName)
        // Created here so the length checks and the header step work on an existing file.
        if (!targetFile.exists()) {
            targetFile.createNewFile()
        }
        //判断是否存在长度限制
        if (CZURLogConfig.logSaveConfig.maxFileSizeInByte > 0L) {
            //存在长度限制，判断长度是否超限。
            if (targetFile.length() > CZURLogConfig.logSaveConfig.maxFileSizeInByte) {
                //文件长度超限。执行分文件存储方式
                //获取当前文件夹下的所有文件
                val allLog =
                    CZURLogConfig.logSaveConfig.logSaveDir
                        .listFiles { f -> f.name != CRASH_FILE_NAME } ?: emptyArray()
                //将相同注册名称的文件筛选出来
                val files = allLog.filter {
                    // Name-prefix matching picks up the base file and its numbered copies, and
                    // also any other file whose name begins with the same text.
                    it.name.startsWith(targetFile.nameWithoutExtension)
                }.map { f ->
                    val matcher = nameIndexPattern.matcher(f.nameWithoutExtension)
                    // "log.txt" has index 0 and "log-2.txt" has index 2. The list is sorted from
                    // the highest index down, so "log-2" becomes "log-3" before "log-1" takes the
                    // name "log-2".
                    f to (if (matcher.find()) {
                        matcher.group(1)?.let {
                            Integer.parseInt(it)
                        } ?: 1
                    } else 0)
                }.sortedByDescending { it.second }
                //逐一进行权重更新：若文件已存在权重信息，则判断是否超出限制。若未超出限制则对权重+1操作。
                files.forEach {
                    val pureName = it.first.nameWithoutExtension//无后缀名称
                    val currentLevel = it.second
                    val newLevel = currentLevel + 1
                    // A file is renamed when maxFileCount is 0 or less, or when it is larger than
                    // the new index; otherwise the file is deleted. With maxFileCount 3, "log-2"
                    // is deleted, "log-1" becomes "log-2" and "log" becomes "log-1".
                    if (CZURLogConfig.logSaveConfig.maxFileCount !in 1..newLevel) {
                        //更新名称
                        val newPureName = if (nameIndexPattern.matcher(pureName).find()) {
                            //原名称存在权重信息
                            pureName.replace(nameIndexRegex, "-${newLevel}")
                        } else {
                            //原名称不存在权重信息
                            "${pureName}-${newLevel}"
                        }
                        it.first.renameTo(
                            File(
                                (it.first).parentFile,
                                "$newPureName.${it.first.extension}"
                            )
                        )
                    } else {
                        it.first.delete()
                    }
                }
                // The base name has been renamed away or deleted, so an empty file is created in
                // its place for new entries.
                if (!targetFile.exists()) {
                    targetFile.createNewFile()
                }
            }
        }
        //判断是否超过最大文件数限制
        if (CZURLogConfig.logSaveConfig.maxFileCount > 0) {
            //需要限制文件数量，执行删除操作
            val fileList = (CZURLogConfig.logSaveConfig.logSaveDir
                .listFiles { f -> f.name != CRASH_FILE_NAME }?.toMutableList() ?: mutableListOf())
                .apply {
                    //按修改日期排序
                    sortBy { it.lastModified() }
                }
            //计算需要删除的文件
            val deleteCount = fileList.size - CZURLogConfig.logSaveConfig.maxFileCount
            //执行删除
            for (i in 0 until deleteCount) {
                // The oldest files by modification time go first. The count covers every file in
                // the directory except the crash file, and a count of zero or less deletes
                // nothing, so with 5 files and a limit of 3 the two oldest are removed.
                fileList.removeFirst().delete()
            }
        }
        //添加文件初始信息
        if (CZURLogConfig.logSaveConfig.addFileHead) {
            // Only an empty file gets the header, so reopening a file that already has content
            // does not repeat it.
            if (targetFile.length() == 0L) {
                // The day string is passed under "Date of Log" together with the head that
                // initLogUtil filled in.
                printDeviceInfo(targetFile, timeStr)
            }
        }
        targetFile
    } catch (e: Exception) {
        null
    }
}

/**
 * Recreates the file if it has vanished since lookup, then appends the text; appendText opens and
 * closes the file on every call and uses UTF-8.
 */
private fun input2File(logFile: File, input: String) {
    if (!logFile.exists()) {
        logFile.createNewFile()
    }
    logFile.appendText(text = input)
}

/**
 * 输出设备信息
 */
private fun printDeviceInfo(logFile: File, date: String) {
    val headInfo: String = fileHead.toString(mapOf("Date of Log" to date))
    input2File(logFile, headInfo)
}


/**
 * 捕获crash栈。输出到文件
 */
private fun catchCrashLog() {
    // The earlier handler is kept and called at the end, so whatever it does with the crash still
    // happens after logging.
    val androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread: Thread, ex: Throwable ->
        val crashTime = getCrashSdf().format(System.currentTimeMillis())
        val stackTraceString = Log.getStackTraceString(ex)
        //打印到正常日志流
        logE("==>Crash START<==", crashTime, stackTraceString, "==>Crash END<==")
        // The crash file is written on the crashing thread itself, not through the executor.
        if (CZURLogConfig.logSaveConfig.additionalStorageCrashStack) {
            //在存在Crash栈需求下额外进行独立存储
            val crashFile = File(CZURLogConfig.logSaveConfig.logSaveDir, CRASH_FILE_NAME)
            if (!crashFile.exists()) {
                crashFile.createNewFile()
            } else {
                //检查文件大小是否超出限制，超出则删除并重建
                if (crashFile.length() > MAX_CRASH_SAVE_SIZE) {
                    // Once it passes 512 KiB, the crash file is emptied by deleting it and
                    // creating it again before the new crash is appended.
                    crashFile.delete()
                    crashFile.createNewFile()
                }
            }
            crashFile.appendText("==>Crash START<==$LINE_SEP")
            crashFile.appendText(getCrashSdf().format(System.currentTimeMillis()) + LINE_SEP)
            crashFile.appendText(stackTraceString)
            crashFile.appendText("==>Crash END<==$LINE_SEP")
        }
        // Safe-call skips the hand-off when no earlier handler was set.
        androidDefaultUEH?.uncaughtException(thread, ex)
    }
}

/**
 * 512 * 1024 = 524,288 bytes.
 */
private const val MAX_CRASH_SAVE_SIZE = 512 * 1024L
/**
 * This name is left out of every directory listing used for age cleanup, rotation and file-count
 * limits, so those steps never delete or rename the crash file.
 */
private const val CRASH_FILE_NAME = "CZURCrash.log"
