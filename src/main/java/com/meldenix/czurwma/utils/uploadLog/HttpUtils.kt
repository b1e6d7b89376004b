/*
 * Fetches temporary object-storage credentials over HTTP and uploads a local file with them to an
 * OSS bucket. init must store the service address, endpoint, bucket and token path first:
 * getOssInfo returns null while any of them is empty, and upload reads the endpoint and bucket
 * directly. Both methods make the caller wait for network work. getOssInfo moves its request to
 * the IO dispatcher, while upload runs on whatever thread calls it.
 */
package com.meldenix.czurwma.utils.uploadLog

import android.content.Context
import android.util.Log

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.google.gson.Gson

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpUtils {

    /**
     * The parsed response's code must equal this value for its body to be returned.
     */
    private const val STATUS_SUCCESS: Int = 1000
    private var BASE_URL = ""
    private var OSS_ENDPOINT = ""
    private var LOG_BUCKET = ""
    private var LOG_TOKEN_API = ""

    /**
     * Overwrites all four settings on each call, so later calls to getOssInfo and upload see the
     * newest values.
     */
    fun init(
        baseUrl: String,
        ossEndPoint: String,
        logBucket: String,
        logTokenApi: String,
    ) {
        BASE_URL = baseUrl
        OSS_ENDPOINT = ossEndPoint
        LOG_BUCKET = logBucket
        LOG_TOKEN_API = logTokenApi
    }

    /**
     * 获取oss信息
     */
    suspend fun getOssInfo(
        clientId: String
    ): OssTokenModel? {
        // An empty setting means init was not called or was given blanks, so no request is sent.
        if (BASE_URL == "" || OSS_ENDPOINT == "" || LOG_BUCKET == "" || LOG_TOKEN_API == "") {
            return null
        }
        // Trailing slashes are trimmed so the join has exactly one; for example, "base/" with
        // "path" gives "base/path".
        val url = "${BASE_URL.trimEnd('/')}/$LOG_TOKEN_API"
        val okHttpClient = OkHttpClient()
        val request: Request =
            Request.Builder()
                .post(FormBody.Builder()
                    .add("clientId", clientId)
                    .build())
                .url(url)
                .build()
        Log.i("HttpUtils", "getSittingOssInfo.request=$request")
        val call: Call = okHttpClient.newCall(request)
        val response: Response
        try {
            // The blocking execute runs on the IO dispatcher so the calling coroutine's thread is
            // not held. Only IOException is caught here.
            response = withContext(Dispatchers.IO) { call.execute() }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        try {
            val responseString = response.body.string()
            // the response carries temporary OSS credentials, so only its length is logged
            Log.i("HttpUtils", "getSittingOssInfo.responseString.length=${responseString.length}")
            // An HTML page is not JSON, so it is rejected before parsing.
            if (responseString.trim().startsWith("<html>")
                || responseString.trim().endsWith("</html>")
            ) {
                return null
            }
            val baseModel: BaseModel =
                Gson().fromJson(
                    responseString,
                    BaseModel::class.java
                )
            // Returns the body only when the HTTP status is 2xx and the payload code matches
            // STATUS_SUCCESS; every other case gives null.
            return if (response.isSuccessful) {
                if (baseModel.code == STATUS_SUCCESS) {
                    baseModel.body
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Also an empty or non-JSON body, which Gson gives as null or a syntax error.
            e.printStackTrace()
            return null
        }
    }

    //上传日志文件
    fun upload(
        context: Context,
        ossModel: OssTokenModel?,
        sourcePath: String,
        ossPath: String,
    ): Boolean {
        val credentialProvider: OSSCredentialProvider =
            OSSStsTokenCredentialProvider(
                ossModel?.AccessKeyId,
                ossModel?.AccessKeySecret,
                ossModel?.SecurityToken,
            )
        // Each upload builds its own client with 15-second connect and socket timeouts, at most 10
        // concurrent requests and up to 2 retries.
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时，15秒
        conf.socketTimeout = 15 * 1000 // socket超时，15秒
        conf.maxConcurrentRequest = 10 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        val oss = OSSClient(
            context,
            OSS_ENDPOINT,
            credentialProvider,
            conf,
        )
        val put = PutObjectRequest(
            LOG_BUCKET,
            ossPath,
            sourcePath,
        )
        val metadata = ObjectMetadata()
        metadata.setHeader("x-oss-object-acl", "private")
        metadata.setHeader("x-oss-storage-class", "Standard")
        var retFlag = false
        try {
            // putObject is synchronous, so this call blocks until the upload ends or throws.
            oss.putObject(put)
            retFlag = true
        } catch (clientException: ClientException) {
            // 本地异常如网络异常等
            retFlag = false
            clientException.printStackTrace()
        } catch (serviceException: ServiceException) {
            // 服务异常
            retFlag = false
            Log.e("HttpUtils", "uploadLogFile.RequestId" + serviceException.requestId)
            Log.e("HttpUtils", "uploadLogFile.ErrorCode" + serviceException.errorCode)
            Log.e("HttpUtils", "uploadLogFile.HostId" + serviceException.hostId)
            Log.e("HttpUtils", "uploadLogFile.RawMessage" + serviceException.rawMessage)
        }
        // The source file is deleted after the attempt whether or not it succeeded, so a failed
        // upload cannot be repeated from the same file.
        Log.i("HttpUtils", "uploadLogFile.retFlag=$retFlag")
        // 创建文件对象
        val sourceFile = File(sourcePath)
        // 删除文件
        sourceFile.delete()
        // True only when putObject returned without a client or service exception.
        return retFlag
    }

}
