/*
 * Talks over plain HTTP to a file-sharing server on a LAN device. checkServer first probes two
 * ports by TCP and stores the first reachable one in successPort, which every later request URL
 * reuses; without that call the first port is used. Asynchronous OkHttp calls are turned into
 * coroutine results with suspendCoroutine, and the blocking calls simply run on the caller's
 * thread. Each path turns failures into numeric codes: CODE_9527 for socket or time-out trouble
 * and CODE_9528 for parse and other errors. handleResultMessage then maps a code to a Boolean plus
 * an optional dialog or toast. Upload and download calls are kept in fields so the stop methods
 * can cancel them.
 */
package com.meldenix.starry.device.file.server

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logD
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.R
import com.meldenix.czurwma.viewmodel.TransmitFileDownloadViewModel
import com.meldenix.czurwma.common.NetUrls
import com.meldenix.czurwma.common.TransmitFileEntity
import com.meldenix.czurwma.eshare.transmitfile.DiskLruCacheManager
import com.meldenix.czurwma.myentity.CheckPwdEntity
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.myentity.FileBrowserEntity.FileEntity
import com.meldenix.czurwma.myentity.ResultMessageEntity
import com.meldenix.czurwma.myentity.RootFileListEntity.RootGroupResponse
import com.meldenix.czurwma.myentity.StarryStatusEntity
import com.meldenix.czurwma.myentity.StringResultMessageEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 传文件接口请求类，使用OkHttpClient，支持Kotlin协程
 */
object TransmitFileHttpClient {

    /**
     * Tag passed to most logTagD calls in this object.
     */
    private const val TAG = "UpLoadFileHttpClient"

    private const val SOCKET_ERROR: String = "Software caused connection abort"

    /**
     * postFile's onFailure compares the exception message with this text and reports a
     * SocketException carrying it as CODE_9528 rather than as a network error.
     */
    private const val MANUAL_CLOSE_UPLOAD: String = "Socket closed"

    private const val CONNECT_FAILED: String = "Failed to connect to"
    /**
     * Candidate server ports, tried by checkServer in list order; the first one that accepts a TCP
     * connection wins.
     */
    private const val IP_PORT1 = 8652L
    private const val IP_PORT2 = 8687L
    private val IP_PORT_LIST = listOf(IP_PORT1, IP_PORT2)
    /**
     * Port used in every request URL built below. It starts at IP_PORT1 and is only changed by a
     * successful checkServer, so a failed probe leaves the previous value in place.
     */
    var successPort = IP_PORT1
    const val ERROR_PORT = -1L

    private var isUploading: Boolean = false

    private var isDownloading: Boolean = false

    private const val KEY_FILE = "files"

    /**
     * Holds the latest upload call so stopCurrentPost can cancel it; each postFile overwrites it.
     */
    private var postFileCall: Call? = null
    /**
     * Both checkDownloadFile and downloadFile overwrite this, so stopCurrentDownload cancels
     * whichever of them started last.
     */
    private var downloadFileCall: Call? = null

    /**
     * 短超时的client，超时时间为2秒
     */
    private val shortTimeClient: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .cache(null).build()

    /**
     * 常规请求的client，超时时间为10秒
     */
    private val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Upload client: a 60-second read timeout leaves time for the server's answer after the body
     * is sent. Retry-on-connection-failure is off, so a dropped connection reaches onFailure
     * instead of being resent. A pool that keeps no idle connections gives every upload a fresh
     * connection.
     */
    private val postClient: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
            .build()

    //依次尝试端口列表，第一个能连通的端口记为successPort
    suspend fun checkServer(ip: String, timeout: Int = 3000): Boolean {
        // Example: if 8652 refuses and 8687 accepts, successPort becomes 8687 and the method
        // returns true without trying further ports.
        for (port in IP_PORT_LIST) {
            if (isNetworkAvailable(ip, port.toInt(), timeout)) {
                successPort = port
                logTagD("支持的ip是:${ip},端口是:${port}")
                return true
            }
        }
        // No port answered: the result is false and successPort keeps whatever value it had.
        logTagD("ip全都连不通")
        return false
    }

    /**
     * Blocking reachability probe. Nothing here switches dispatchers, so the connect runs on the
     * calling thread. Any IOException (refused, unreachable, timed out) yields false.
     */
    suspend fun isNetworkAvailable(ip: String, port: Int, timeout: Int): Boolean {
        try {
            val startSocketTime = System.currentTimeMillis()
            logD("socket_start_$startSocketTime")
            val socket = Socket()
            // The timeout is in milliseconds; checkServer passes 3000 by default.
            socket.connect(InetSocketAddress(ip, port), timeout)
            // Only whether a connection can be made matters, so the socket is closed at once
            // without sending data.
            socket.close()
            val duringTime = System.currentTimeMillis() - startSocketTime
            logD("socket_End_$startSocketTime  $duringTime")
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }



    /**
     * 获取传输的验证码
     */
    suspend fun getVerifyCode(ip: String, postCode: Long = IP_PORT1): StringResultMessageEntity {
        // Enqueues a GET on the 10-second client and resumes once. A transport failure gives
        // CODE_9527 with the exception message as content, and a body that Jackson cannot read
        // gives CODE_9528. postCode is the port placed in the URL.
        return suspendCoroutine { continuation ->
            val path = "http://$ip:$postCode/api/starry/fileShare/getVerifyCode"
            val request = Request.Builder()
                    .addHeader("Content-Type", "multipart/form-data")
                    .url(path)
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            logTagD(TAG, "开始getVerifyCode url: $path")
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logTagD(TAG, "Request Failure.==" + e.message)
                    continuation.resume(
                            StringResultMessageEntity(
                                    TransmitFileResultEnum.CODE_9527.code,
                                    content = e.message!!
                            )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // The HTTP status is not checked; the outcome depends only on whether the body
                    // parses into StringResultMessageEntity.
                    val message = response.body?.string()
                    logTagD(TAG, "getVerifyCodeRequest--Request Success!==$message")
                    val mapper = jacksonObjectMapper()
                    val postResponse: StringResultMessageEntity
                    try {
                        postResponse = mapper.readValue(message, StringResultMessageEntity::class.java)
                        logTagD(TAG, "getVerifyCodeRequest--Received message:==post= $postResponse")
                        continuation.resume(postResponse)
                    } catch (e: Exception) {
                        continuation.resume(StringResultMessageEntity(TransmitFileResultEnum.CODE_9528.code))
                    }
                }
            })
        }
    }

    /**
     * 下载前获取验证码，结果交给 [handle] 按下载模型处理
     */
    suspend fun verifyCode(
        model: TransmitFileDownloadViewModel,
        handle: (TransmitFileDownloadViewModel, StringResultMessageEntity) -> StringResultMessageEntity
    ): StringResultMessageEntity =
        handle(model, getVerifyCode(model.applicationViewModel.currentIP, successPort))

    /**
     * Fits the handle parameter of verifyCode: it logs the code under the model's tag and returns
     * the result unchanged.
     */
    fun verificationResultVMHandle(
        model: TransmitFileDownloadViewModel,
        result: StringResultMessageEntity
    ): StringResultMessageEntity {
        logTagD(model.TAG, "verifyCode = ${result.code}")
        return result
    }

    /** True when the verify-code answer lets the transfer go on. */
    fun verifyCodeHandleResult(result: StringResultMessageEntity): Boolean =
        handleResultMessage(result.code, false)

    /**
     * 检查下载模型当前分块在服务器端是否存在，结果交给 [handle] 处理
     */
    suspend fun checkFile(
        context: Context,
        fileEntity: FileEntity,
        model: TransmitFileDownloadViewModel,
        handle: (TransmitFileDownloadViewModel, Long) -> Long
    ): Long = handle(
        model, checkDownloadFile(
            context, fileEntity.absPath ?: "", model.applicationViewModel.currentIP,
            fileEntity.currentChunkNumber, model.needPwd, model.pwd
        )
    )

    /**
     * Fits the handle parameter of checkFile: it logs the code under the model's tag and passes it
     * through unchanged.
     */
    fun checkFileVMHandle(model: TransmitFileDownloadViewModel, code: Long): Long {
        logTagD(model.TAG, "checkFile = $code")
        return code
    }

    /**
     * 获取传输开始的位置
     */
    suspend fun getFileStartBytes(
        ip: String,
        entity: TransmitFileEntity,
        context: Context
    ): StringResultMessageEntity {
        // Sends the same identifying headers as postFile (MD5, size, Base64 name, Device-ID) to
        // getStartBytes and returns the parsed entity. Transport failure gives CODE_9527 and an
        // unparseable body gives CODE_9528.
        return suspendCoroutine { continuation ->
            if (successPort == 0L) {
                continuation.resume(StringResultMessageEntity(TransmitFileResultEnum.CODE_9527.code))
            }
            val filename: String = entity.fileName
            val fileSize: String = entity.fileSize
            val getBytesUrl = "http://" + ip + ":" + successPort + "/api/starry/fileShare/getStartBytes"
            val fileMD5 = entity.md5
            // Android's Base64.DEFAULT adds line breaks, and a header value cannot hold CR or LF,
            // so they are stripped. Example: "a.pdf" encodes to "YS5wZGY=" followed by a newline,
            // and "YS5wZGY=" is what gets sent.
            val encodeFileName =
                Base64.encodeToString(filename.toByteArray(), Base64.DEFAULT).replace("\n", "")
                    .replace("\r", "")
            val request = Request.Builder()
                    .addHeader("Content-Type", "multipart/form-data")
                    .url(getBytesUrl)
                    .header("File-MD5", fileMD5!!)
                    .header("File-Size", fileSize)
                    .header("File-Name", encodeFileName)
                    .header("Device-ID", ESharePreferences.getInstance().uuid)
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            logTagD(TAG, "开始getFileStartBytes $getBytesUrl")
            // Answer handling matches getVerifyCode, except the failure entity carries no message.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logTagD(TAG, "getFileStartBytes--Request Failure.==" + e.message)
                    continuation.resume(StringResultMessageEntity(TransmitFileResultEnum.CODE_9527.code))
                }

                override fun onResponse(call: Call, response: Response) {
                    val message = response.body?.string()
                    val postResponse: StringResultMessageEntity
                    try {
                        val mapper = jacksonObjectMapper()
                        postResponse = mapper.readValue(message, StringResultMessageEntity::class.java)
                        logTagD(TAG, "getFileStartBytes--Request Success!==$message")
                        continuation.resume(postResponse)
                    } catch (e: Exception) {
                        continuation.resume(StringResultMessageEntity(TransmitFileResultEnum.CODE_9528.code))
                    }
                }
            })
        }
    }

    /**
     * 停止当前的上传请求
     */
    fun stopCurrentPost() {
        // Cancelling makes the enqueued upload fail; postFile maps a SocketException whose message
        // equals MANUAL_CLOSE_UPLOAD to CODE_9528.
        isUploading = false
        postFileCall?.cancel()
    }

    /**
     * 实际上传文件的接口
     */
    suspend fun postFile(
        ipAddress: String,
        entity: TransmitFileEntity,
        uploadedBytes: Long,
        context: Context,
        progressListener: ProgressRequestBody.ProgressListener
    ): Long {
        // Opens the content URI, throws away the bytes already sent, and streams the rest as an
        // octet-stream body through ProgressRequestBody on postClient. The Bytes-Start header
        // tells the server the offset. It resumes with the server's code, CODE_9527 for most
        // transport failures, or CODE_9528 otherwise.
        return suspendCoroutine { continuation ->
            val postFileUrl = "http://" + ipAddress + ":" + successPort + "/api/starry/fileShare/uploadFile"
            val fileName = CzurFileUtils.getFileName(context, entity.uri)
            val fileSize = CzurFileUtils.getFileSize(context, entity.uri)
            val fileMD5 = entity.md5
            logTagD(TAG, "======postFileUrl==$postFileUrl")
            logTagD(TAG, "======Realfilesize==$fileSize")
            logTagD(TAG, "====client md5:$fileMD5")
            var inputStream: InputStream? = null
            try {
                // If opening the stream throws, nothing is sent: the call resumes with CODE_9528
                // and leaves the coroutine block early.
                inputStream = context.contentResolver.openInputStream(entity.uri)
            } catch (e: Exception) {
                continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                inputStream?.close()
                return@suspendCoroutine
            }
            // 跳过已上传的字节，记录实际跳过的字节数
            val skipped = if (uploadedBytes > 0L) {
                val buffer = ByteArray(8192)
                var remaining = uploadedBytes
                while (remaining > 0) {
                    val chunk = minOf(8192L, remaining).toInt()
                    // A null stream counts as end of stream, so the loop stops at once.
                    val read = inputStream?.read(buffer, 0, chunk) ?: -1
                    if (read < 0) break
                    remaining -= read
                }
                // Bytes actually consumed equal the requested count minus what was still left when
                // the loop stopped.
                uploadedBytes - remaining
            } else {
                0L
            }
            logTagD(TAG, "====inputStream skip requested:$uploadedBytes, actual:$skipped")

            // The declared body length is the reported file size minus the bytes actually
            // consumed. For example, 50000 − 20000 = 30000, which matches what remains in the
            // stream. uploadedBytes is also passed on to ProgressRequestBody.
            val requestBody = ProgressRequestBody(
                inputStream!!,
                "application/octet-stream",
                (fileSize?.toLong()!! - skipped),
                uploadedBytes,
                object : ProgressRequestBody.ProgressListener {
                    // Forwards each progress update to the caller's listener with the same
                    // arguments.
                    override fun update(
                        bytesWrite: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                        progressListener.update(bytesWrite, contentLength, done)
                    }
                }
            )
            // The characters : * ? " < > | become underscores before Base64 encoding, so
            // "a:b?.txt" is sent as the encoding of "a_b_.txt". Line breaks are then stripped as
            // in the other headers.
            val encodeFileName =
                Base64.encodeToString(fileName.replace(Regex("[:\\*\\?\"<>|]"), "_").toByteArray(), Base64.DEFAULT).replace("\n", "")
                    .replace("\r", "")
            val request = Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(postFileUrl)
                .header("File-MD5", fileMD5!!)
                .header("File-Size", fileSize.toString())
                .header("File-Name", encodeFileName)
                .header("Bytes-Start", uploadedBytes.toString())
                .header("Device-ID", ESharePreferences.getInstance().uuid)
                .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                .post(requestBody)
                .build()
            logTagD(TAG, "开始上传")
            // Stored before enqueueing so stopCurrentPost can reach the running call.
            postFileCall = postClient.newCall(request)
            postFileCall?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logTagD(TAG, "传输onFailure ${e.message}")
                    // The stream feeds the request body until the call finishes, so it is closed
                    // in each callback rather than earlier.
                    inputStream.close()
                    // A manual cancel or FileNotFoundException gives CODE_9528. Any other
                    // IOException, such as a timeout or reset, gives CODE_9527, which
                    // handleResultMessage treats as a network error.
                    when {
                        e is SocketException && e.message == MANUAL_CLOSE_UPLOAD -> {
                            continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                        }
                        e is FileNotFoundException -> {
                            continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                        }
                        else -> {
                            continuation.resume(
                                TransmitFileResultEnum.CODE_9527.code
                            )
                        }
                    }
                    logTagD(TAG, "postFile--Request Failure.==" + e.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The HTTP status is ignored; the code inside the JSON answer is what gets
                    // returned.
                    inputStream.close()
                    val message = response.body?.string()
                    logTagD(TAG, "postFile--Request Success!post==$message")
                    val mapper = jacksonObjectMapper()
                    val postResponse: StringResultMessageEntity
                    try {
                        postResponse = mapper.readValue(message, StringResultMessageEntity::class.java)
                        logTagD(TAG, "postFile--Received message:==post= $postResponse")
                        continuation.resume(postResponse.code)
                    } catch (e: Exception) {
                        logTagD(TAG, "postFile--Received message:==post=catch  ${e.message}")
                        continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                    }
                }
            })
        }
    }

    /**
     * 删除服务器端temp中的临时文件
     */
    suspend fun deleteFile(context: Context, entity: TransmitFileEntity, ip: String): Long {
        // Asks the server to remove its temp copy of the file, named by Base64 file name, MD5 and
        // Device-ID. It returns the server's code, CODE_9527 on transport failure, or CODE_9528
        // when the answer cannot be parsed.
        return suspendCoroutine { continuation ->
            if (successPort == 0L) {
                continuation.resume(TransmitFileResultEnum.CODE_9527.code)
            }
            val fileName = CzurFileUtils.getFileName(context, entity.uri)
            val getBytesUrl = "http://" + ip + ":" + successPort + "/api/starry/fileShare/deleteTempFile"
            var fileMD5 = entity.md5
            // Without a stored MD5, one is computed from the URI content on the calling thread
            // before the request is built.
            if (fileMD5.isNullOrEmpty()) {
                fileMD5 = CzurFileUtils.getFileMD5(entity.uri, context)
            }
            val encompodopntFileName =
                Base64.encodeToString(fileName.toByteArray(), Base64.DEFAULT).replace("\n", "")
                    .replace("\r", "")
            val request = Request.Builder()
                    .addHeader("Content-Type", "multipart/form-data")
                    .url(getBytesUrl)
                    .header("File-MD5", fileMD5!!)
                    .header("File-Name", encompodopntFileName)
                    .header("Device-ID", ESharePreferences.getInstance().uuid)
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            logTagD(TAG, "开始deleteTempFile $getBytesUrl")
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logTagD(TAG, "getFileStartBytes--Request Failure.==" + e.message)
                    continuation.resume(TransmitFileResultEnum.CODE_9527.code)
                }

                override fun onResponse(call: Call, response: Response) {
                    val message = response.body?.string()
                    val postResponse: StringResultMessageEntity
                    try {
                        val mapper = jacksonObjectMapper()
                        postResponse = mapper.readValue(message, StringResultMessageEntity::class.java)
                        logTagD(TAG, "deleteFile--Request Success!==$message")
                        logTagD(TAG, "deleteFile--Received message: $postResponse")
                        continuation.resume(postResponse.code)
                    } catch (e: Exception) {
                        continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                    }
                }
            })
        }
    }

    /**
     * 获取文件列表，needPwd为true时在请求中附带密码pwd
     */
    fun getFileList(path: String, ip: String, needPwd: Boolean = false, pwd: String = ""): ArrayList<FileEntity> {
        // Blocking call that runs on the caller's thread. The folder path travels Base64-encoded
        // in File-Path, and the password goes as a query parameter when needPwd is set. On
        // CODE_200 it returns the entries. Any other result is a one-element list whose
        // resultEnumCode holds the code, so callers must check the first element.
        val encodeFilePath =
            Base64.encodeToString(path.toByteArray(), Base64.DEFAULT).replace("\n", "")
                .replace("\r", "")
        val baseUrl = "http://" + ip + ":" + successPort + "/api/starry/fileShare/getFileList"
        val fileListUrl = if (needPwd) {
            // addQueryParameter percent-encodes the value; for example, pwd "a b" becomes
            // "?pwd=a%20b".
            val newBuilder = baseUrl.toHttpUrlOrNull()!!.newBuilder()
            newBuilder.addQueryParameter("pwd", pwd)
            newBuilder.build().toString()
        } else {
            baseUrl
        }
        val request = Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(fileListUrl)
                .header("File-Path", encodeFilePath)
                .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                .get()
                .build()
        logTagD(TAG, "开始getFileList $baseUrl")
        try {
            val execute = client.newCall(request).execute()
            val body = execute.body?.string()
            // A null body is treated as {"code":9528}. The code is read through toString then
            // toLong, so both 200 and "200" in the JSON give 200.
            val supportCode = (JSONObject(
                    body ?: """{"code":9528}"""
            ).get("code").toString()).toLong()
            logTagD(TAG, "getFileList--Request Success!==$body")
            return if (supportCode == TransmitFileResultEnum.CODE_200.code) {
                val mappedList: ArrayList<FileBrowserEntity.FileEntity>
                // There are two answer formats. With a non-empty CLIENT_API_VERSION, content is a
                // JSON array parsed in one step. Otherwise content is a JSON string that is parsed
                // again as the list.
                if (NetUrls.CLIENT_API_VERSION.isNotEmpty()) {
                    val resultMessageEntity: ResultMessageEntity<ArrayList<FileBrowserEntity.FileEntity>> = Gson().fromJson(
                            body,
                            object : TypeToken<ResultMessageEntity<ArrayList<FileBrowserEntity.FileEntity>>>() {}.type
                    )
                    // A missing content array gives an empty list rather than null.
                    mappedList = resultMessageEntity.content ?: arrayListOf()
                } else {
                    val mappedListString = Gson().fromJson(
                            body,
                            StringResultMessageEntity::class.java
                    ).content
                        .toString()
                    val listType = object : TypeToken<ArrayList<FileBrowserEntity.FileEntity>>() {}.type
                    mappedList = Gson().fromJson(mappedListString, listType)
                    logTagD(TAG, "getFileList--Request Success000!==${mappedList.getOrNull(0)?.absPath}")
                }
                // The body was already read by string(); closing the response releases the
                // connection.
                execute.body?.close()
                execute.close()
                mappedList
            } else {
                // A non-200 code is reported as a single placeholder entry carrying that code.
                val arrayList = ArrayList<FileEntity>()
                arrayList.add(FileBrowserEntity.FileEntity(resultEnumCode = supportCode))
                execute.body?.close()
                execute.close()
                arrayList
            }
        } catch (e: Exception) {
            logTagD(TAG, "开始getFileList-Exception ${e.message}")
            return ArrayList<FileEntity>().apply {
                // Socket errors and time-outs become CODE_9527; everything else, including JSON
                // errors, becomes CODE_9528.
                if (e is SocketException ||
                        e is SocketTimeoutException ||
                        e is TimeoutException
                ) {
                    this.add(FileEntity(resultEnumCode = TransmitFileResultEnum.CODE_9527.code))
                } else {
                    this.add(FileEntity(resultEnumCode = TransmitFileResultEnum.CODE_9528.code))
                }
            }
        }
    }

    /**
     * 停止下载
     */
    fun stopCurrentDownload() {
        // Cancels whichever check or download call was stored last.
        isDownloading = false
        downloadFileCall?.cancel()
    }

    /**
     * 验证服务器端所需下载文件是否存在
     */
    suspend fun checkDownloadFile(context: Context,
                                  path: String,
                                  ip: String,
                                  checkChunkNumber: String,
                                  needPwd: Boolean,
                                  pwd: String): Long {

        // Runs a blocking execute inside suspendCoroutine, so the calling thread waits for the
        // answer. It resumes with the server's code only for a 2xx response that parses. Any
        // IOException, time-outs included, gives CODE_9528 here, unlike the socket/time-out split
        // used elsewhere.
        return suspendCoroutine { continuation ->
            var supportCode = TransmitFileResultEnum.CODE_9528.code
            val encodeFilePath =
                Base64.encodeToString(path.toByteArray(), Base64.DEFAULT).replace("\n", "")
                    .replace("\r", "")
            val baseUrl = "http://" + ip + ":" + successPort + "/api/starry/fileShare/checkFile"
            val fileListUrl = if (needPwd) {
                val newBuilder = baseUrl.toHttpUrlOrNull()!!.newBuilder()
                newBuilder.addQueryParameter("pwd", pwd)
                newBuilder.build().toString()
            } else {
                baseUrl
            }
            logTagD(TAG, "开始checkfile $baseUrl")

            val request = Request.Builder()
                    .url(fileListUrl)
                    .header("File-Path", encodeFilePath)
                    .header("Chunk-Number", checkChunkNumber.toString())
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            try {
                // Stored so stopCurrentDownload can cancel the check while it is running.
                downloadFileCall = client.newCall(request)
                val execute = downloadFileCall!!.execute()
                val body = execute.body?.string()
                logTagD(TAG, "checkDownloadFile--Request Success000!==$body")
                // A non-2xx status is reported as CODE_9528 without parsing the body.
                if (execute.isSuccessful) {
                    try {
                        val mapper = jacksonObjectMapper()
                        val resultMessageEntity = mapper.readValue(body, StringResultMessageEntity::class.java)
                        supportCode = resultMessageEntity.code
                        continuation.resume(supportCode)
                    } catch (e: Exception) {
                        supportCode = TransmitFileResultEnum.CODE_9528.code
                        continuation.resume(supportCode)
                    }
                } else {
                    //验证失败
                    supportCode = TransmitFileResultEnum.CODE_9528.code
                    continuation.resume(supportCode)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                supportCode = TransmitFileResultEnum.CODE_9528.code
                continuation.resume(supportCode)
            }
        }
    }

    /**
     * 下载文件的一个分块
     */
    suspend fun downloadFile(context: Context,
                             path: String,
                             ip: String,
                             currentChunkNumber: String,
                             needPwd: Boolean,
                             pwd: String,
                             progressListener: DownloadProgressListener): Long {
        // Downloads one chunk with a blocking execute. Response headers describe the chunk and the
        // whole file. The body is written to a file under filesDir whose name joins the file name,
        // total size and chunk number, and progress is reported after each read.
        return suspendCoroutine { continuation ->

            val encodeFilePath =
                Base64.encodeToString(path.toByteArray(), Base64.DEFAULT).replace("\n", "")
                    .replace("\r", "")
            val baseUrl = "http://" + ip + ":" + successPort + "/api/starry/fileShare/download"
            val fileListUrl = if (needPwd) {
                val newBuilder = baseUrl.toHttpUrlOrNull()!!.newBuilder()
                newBuilder.addQueryParameter("pwd", pwd)
                newBuilder.build().toString()
            } else {
                baseUrl
            }
            logTagD(TAG, "开始downloadfile $baseUrl")
            val mapper = jacksonObjectMapper()
            val request = Request.Builder()
                    .url(fileListUrl)
                    .header("File-Path", encodeFilePath)
                    .header("Chunk-Number", currentChunkNumber.toString())
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            try {
                downloadFileCall = client.newCall(request)
                val execute = downloadFileCall!!.execute()
                // Headers missing from the response fall back to these defaults: total chunks "1",
                // chunk size "0", file size "0" and MD5 "0".
                val totalChunkNumber = execute.header("Total-Chunk-Number", "1")
                val currentChunkSize = execute.header("Current-Chunk-Size", "0")
                val allChunkFileSize = execute.header("File-SIZE", "0")
                val currentChunkFileMD5 = execute.header("File-MD5", "0")
                logTagD(
                        TAG,
                        "downloadfile--Request Success000!==totalChunkNumber${totalChunkNumber} currentChunkSize$currentChunkSize allChunkFileSize$allChunkFileSize" +
                                "currentChunkFileMD5$currentChunkFileMD5"
                )
                //创建下载目录，分块文件已存在时会被覆盖
                val getCurrentChunkFile = getCurrentChunkFileName(
                        path,
                        totalChunkNumber!!,
                        currentChunkNumber,
                        allChunkFileSize!!
                )
                CzurFileUtils.createDownloadCzurWMAFolder(context)
                if (execute.isSuccessful) {
                    // Example: path "/docs/report.pdf", File-SIZE "50000" and chunk "3" give the
                    // name "report.pdf_50000_3" inside the download folder.
                    val file = File(context.filesDir, "CzurShareDownload/" + getCurrentChunkFile)
                    // A name whose canonical path falls outside the download folder, for example
                    // one carrying "../", is rejected with CODE_9528 before anything is written.
                    if (!isInsideFolder(File(context.filesDir, "CzurShareDownload"), file)) {
                        execute.close()
                        continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                        return@suspendCoroutine
                    }
                    var inputStream: InputStream? = null
                    var fileOutputStream: OutputStream? = null
                    try {
                        inputStream = execute.body?.byteStream()
                        var currentChunkBytes: Long = 0L
                        fileOutputStream = FileOutputStream(file)
                        // Reads in 1024-byte steps. After each write the listener gets the running
                        // byte count of this chunk, as a string, plus the chunk and file details.
                        val byteArray = ByteArray(1024)
                        var len: Int
                        // The loop ends when read returns -1. A missing body makes it!! throw, and
                        // the catch below reports that as CODE_9528.
                        while (inputStream?.read(byteArray).also { len = it!! } != -1) {
                            fileOutputStream.write(byteArray, 0, len)
                            currentChunkBytes += len
                            progressListener.update(
                                    currentChunkBytes.toString(),
                                    currentChunkSize!!,
                                    currentChunkNumber,
                                    allChunkFileSize,
                                    totalChunkNumber,
                                    currentChunkFileMD5!!,
                                    file.path
                            )
                        }
                        // Reached only after the whole body has been copied; the streams are still
                        // closed afterwards in finally.
                        continuation.resume(TransmitFileResultEnum.CODE_200.code)
                    } catch (e: Exception) {
                        // A socket failure or time-out in the middle of the stream gives
                        // CODE_9527; any other failure gives CODE_9528.
                        val state = if (e is SocketException ||
                                e is SocketTimeoutException ||
                                e is TimeoutException
                        ) {
                            TransmitFileResultEnum.CODE_9527.code
                        } else {
                            TransmitFileResultEnum.CODE_9528.code
                        }
                        continuation.resume(state)
                        e.printStackTrace()
                    } finally {
                        inputStream?.close()
                        fileOutputStream?.close()
                    }
                } else {
                    // The box refused the chunk: nothing was written.
                    execute.close()
                    continuation.resume(TransmitFileResultEnum.CODE_9528.code)
                }
            } catch (e: IOException) {
                // Failure of execute itself, such as an unreachable server, gives CODE_9528.
                e.printStackTrace()
                continuation.resume(TransmitFileResultEnum.CODE_9528.code)
            }
        }
    }

    /**
     * 获取服务器支持的功能，请求异常时返回"timeOut"
     */
    fun getFunctions(ip: String): String? {
        // Uses the 2-second client. Before parsing the body it stores the starry-api-version
        // header (empty if absent) in preferences. It returns content on CODE_200 and "" on
        // CODE_220 or an unknown code. It keeps "timeOut" on CODE_400 or on any exception.
        var resultString: String? = "timeOut"
        val encodeFilePath = "http://$ip:$successPort/api/starry/fileShare/functions"
        val request = Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(encodeFilePath)
                .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                .get()
                .build()
        logTagD(TAG, "开始check_funtions $encodeFilePath")

        try {
            val execute = shortTimeClient.newCall(request).execute()
            val starryApiVersion = execute.header("starry-api-version", "")
            ESharePreferences.getInstance().starryApiVersion = starryApiVersion
            val body = execute.body?.string()
            val entity = Gson().fromJson(body, StringResultMessageEntity::class.java)
            logTagD(TAG, "Exception ${entity.code}")
            // Example: {"code":200,"content":"x"} returns "x", while a code of 400 leaves
            // "timeOut" as the answer.
            when (entity.code) {
                TransmitFileResultEnum.CODE_200.code -> resultString = entity.content
                TransmitFileResultEnum.CODE_220.code -> resultString = ""
                TransmitFileResultEnum.CODE_400.code -> {
                }
                else -> {
                    resultString = ""
                }
            }
        } catch (e: Exception) {
            logTagD(TAG, "Exception ${e.message}")
        }
        return resultString
    }

    /**
     * 分块文件名由文件名、文件总大小和当前分块序号组成
     */
    private fun getCurrentChunkFileName(path: String, totalChunkNumber: String, currentChunkNumber: String, allChunkFileLength: String): String {
        // totalChunkNumber does not take part in the name; only the last path segment, the total
        // size and the chunk number do.
        return FileUtils.getFileName(path) + "_" + allChunkFileLength + "_" + currentChunkNumber
    }

    /**
     * 判断文件是否位于指定目录内
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        // Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
        // a sibling such as "/files/DownloadX/f" from matching "/files/Download", and it rejects
        // the folder itself.
        val basePath = folder.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * 通过错误码获得对应的错误枚举，找不到时返回CODE_9527
     */
    fun findTransmitResultEnum(code: Long): TransmitFileResultEnum {
        // Linear scan over the enum values. An unknown code such as 12345 maps to CODE_9527, so it
        // is handled as a network error.
        for (tfre in TransmitFileResultEnum.values()) {
            if (tfre.code == code) return tfre
        }
        return TransmitFileResultEnum.CODE_9527
    }

    /**
     * 处理错误类型，目标，根据错误类型弹出对应的弹窗或者toast
     */
    fun handleResultMessage(resultCode: Long, needShowMessage: Boolean = true, needGoToRoot: Boolean = false, activity: Activity? = null): Boolean {
        // Only CODE_200 and CODE_202 return true; every other code returns false. Dialogs and the
        // toast appear only when needShowMessage is set, apart from the CODE_406 branch with an
        // activity and needGoToRoot.
        when (findTransmitResultEnum(resultCode)) {
            TransmitFileResultEnum.CODE_200 -> {
                return true
            }
            TransmitFileResultEnum.CODE_202 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_202")
                return true
            }
            TransmitFileResultEnum.CODE_205 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_205${StringUtils.getString(R.string.eshare_transmit_file_toast_wrong_md5)}")
                return false
            }
            TransmitFileResultEnum.CODE_210 -> {
                if (needShowMessage) {
                    TransmitFileDialogManager.showSpaceNotEnoughDialog()
                }
                logTagD(
                    TAG,
                    "TRANSFER_FILE_CODE_210${StringUtils.getString(R.string.eshare_transmit_file_toast_store_limited)}}"
                )
                return false
            }
            TransmitFileResultEnum.CODE_220 -> {
                if (needShowMessage) {
                    TransmitFileDialogManager.showErrorDevicesServerDialog()
                }
                return false
            }
            TransmitFileResultEnum.CODE_230 -> {
                if (needShowMessage) {
                    TransmitFileDialogManager.showInMeetingDialog()
                }
                return false
            }
            TransmitFileResultEnum.CODE_300 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_300${StringUtils.getString(R.string.eshare_transmit_file_toast_wrong_start_byte)}}")
                return false
            }
            TransmitFileResultEnum.CODE_400 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_400${StringUtils.getString(R.string.eshare_transmit_file_toast_unknow_error)}}")
                return false
            }
            TransmitFileResultEnum.CODE_404 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_404-文件不存在")
                return false
            }
            //TransmitFileResultEnum.CODE_405 文件级别加锁了
            TransmitFileResultEnum.CODE_405 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_405-文件加锁了")
                return false
            }
            TransmitFileResultEnum.CODE_406 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_406-密码错误了")
                // With both an activity and needGoToRoot, the password dialog is shown with
                // needGoToRoot even if needShowMessage is false. Otherwise it shows only when
                // needShowMessage allows.
                return if (activity != null && needGoToRoot) {
                    TransmitFileDialogManager.showEncryptStarryChangePwdDialog(needGoToRoot)
                    false
                } else {
                    if (needShowMessage) {
                        TransmitFileDialogManager.showEncryptStarryChangePwdDialog()
                    }
                    false
                }
            }
            TransmitFileResultEnum.CODE_9527 -> {
                logTagD(TAG, "TRANSFER_FILE_CODE_9527-网络错误")
                if (needShowMessage) {
                    ToastUtils.showLong(R.string.eshare_error_net_str)
                }
                return false
            }
            else -> {
            }
        }
        // Codes without a branch, such as CODE_9528, return false with no message.
        return false
    }

    //获取文件夹列表
    suspend fun getRootList(ip: String): ResultMessageEntity<RootGroupResponse> {
        // Blocking call despite being suspend: the body is parsed with Gson and returned as it is,
        // whatever its code. Socket errors and time-outs become CODE_9527 and other exceptions
        // CODE_9528.
        val fileListUrl = "http://$ip:$successPort/api/starry/fileShare/getRootList"
        val request = Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(fileListUrl)
                .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                .get()
                .build()
        logTagD(TAG, "开始getRootList $fileListUrl")
        return try {
            val execute = client.newCall(request).execute()
            val body = execute.body
            val responseBody = body?.string()
            jacksonObjectMapper()
            logTagD(TAG, "开始getRootList_body $responseBody")
            val entityType = object : TypeToken<ResultMessageEntity<RootGroupResponse>>() {}.type
            val result: ResultMessageEntity<RootGroupResponse> =
                Gson().fromJson(responseBody, entityType)
            when (result.code) {
                TransmitFileResultEnum.CODE_200.code -> {

                }
                else -> {

                }
            }
            result
        } catch (e: Exception) {
            val result = ResultMessageEntity<RootGroupResponse>()
            when (e) {
                is SocketException,
                is SocketTimeoutException,
                is TimeoutException -> {
                    result.code = (TransmitFileResultEnum.CODE_9527.code)
                }
                else -> {
                    result.code = TransmitFileResultEnum.CODE_9528.code.toLong()
                }
            }
            result
        }
    }

    //验证加密文件夹的密码
    fun checkEncryptPwd(currentIP: String, pwd: String, rootKey: String): ResultMessageEntity<CheckPwdEntity> {
        // Sends pwd and rootKey as percent-encoded query parameters on a blocking call. For any
        // code other than CODE_200, content.checkRes is forced to false, so a caller reading only
        // checkRes sees the check as failed.
        return try {
            val fileListUrl = "http://$currentIP:$successPort/api/starry/fileShare/checkPwd"
            val newBuilder = fileListUrl.toHttpUrlOrNull()!!.newBuilder()
            newBuilder.addQueryParameter("pwd", pwd)
            newBuilder.addQueryParameter("rootKey", rootKey)
            val checkUrl = newBuilder.build().toString()
            val request = Request.Builder()
                    .url(checkUrl)
                    .get()
                    .build()
            val execute = client.newCall(request).execute()
            val body = execute.body?.string()
            logTagD("tester", "$fileListUrl-body:$body")
            val fileEntityListType = object : TypeToken<ResultMessageEntity<CheckPwdEntity>>() {}.type
            val result: ResultMessageEntity<CheckPwdEntity> =
                Gson().fromJson(body, fileEntityListType)
            when (result.code) {
                TransmitFileResultEnum.CODE_200.code -> {
                }
                TransmitFileResultEnum.CODE_406.code -> {
                    result.content?.checkRes = false
                }
                else -> {
                    result.content?.checkRes = false
                }
            }
            result
        } catch (e: Exception) {
            when (e) {
                is SocketException,
                is SocketTimeoutException,
                is TimeoutException -> {
                    ResultMessageEntity(TransmitFileResultEnum.CODE_9527.code)
                }
                else -> {
                    ResultMessageEntity(TransmitFileResultEnum.CODE_9528.code)
                }
            }
        }
    }

    /**
     * 生成缩略图路径，优先使用磁盘缓存
     */
    fun getThumbImageUrl(currentIP: String, path: String, fileEntity: FileEntity): String {
        // Cache key is file size, modification time and pinyinName joined with no separator; for
        // example, 2048, 15 and "ab" give "204815ab". A cache hit returns the stored string. A
        // miss fetches the thumbnail on the calling thread and returns what writeDiskLruCache
        // returns. Exceptions from execute are not caught here and reach the caller.
        val url = "http://$currentIP:$successPort/api/starry/fileShare/getThumb"
        val key = "${fileEntity.fileSize}${fileEntity.lastModifyTime}${fileEntity.pinyinName}"
        val checkResult = DiskLruCacheManager.checkDiskLruCache(key)
        return if (checkResult.isNotEmpty()) {
            checkResult
        } else {
            val newBuilder = url.toHttpUrlOrNull()!!.newBuilder()
            newBuilder.addQueryParameter("path", path)
            val urlString = newBuilder.build().toString()
            val request = Request.Builder()
                    .url(urlString)
                    .get()
                    .build()
            val execute = client.newCall(request).execute()
            DiskLruCacheManager.writeDiskLruCache(key, execute.body?.bytes())
        }
    }

    /**
     * 查询服务器端Starry状态
     */
    fun getStarryTransmitSwitchStatus(currentIP: String): ResultMessageEntity<StarryStatusEntity> {
        return try {
            val timeoutMillis = false
            if (timeoutMillis)
                throw TimeoutException()
            val fileListUrl = "http://$currentIP:$successPort/api/starry/fileShare/getStarryStatus"
            val request = Request.Builder()
                    .addHeader("Content-Type", "multipart/form-data")
                    .url(fileListUrl)
                    .header("client-api-version", NetUrls.CLIENT_API_VERSION)
                    .get()
                    .build()
            // Blocking call on the 10-second client; the body is parsed with Gson into the status
            // entity and returned as it is.
            val execute = client.newCall(request).execute()
            val body = execute.body
            val responseBody = body?.string()
            val fileEntityListType = object : TypeToken<ResultMessageEntity<StarryStatusEntity>>() {}.type
            Gson().fromJson(responseBody, fileEntityListType)

        } catch (e: Exception) {
            // Socket failures and time-outs are network errors, as in the file's other requests.
            when (e) {
                is SocketException,
                is SocketTimeoutException,
                is TimeoutException -> ResultMessageEntity(TransmitFileResultEnum.CODE_9527.code)
                else -> ResultMessageEntity(TransmitFileResultEnum.CODE_9528.code)
            }
        }
    }

}
