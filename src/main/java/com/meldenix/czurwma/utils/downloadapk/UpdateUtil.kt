/*
 * Checks a remote service for a newer app build, then either shows an update dialog or starts the
 * download. checkUpdate calls checkUpdateAndGetInfo, which first gets a series id from
 * checkUpdateSeries and then the version JSON from checkUpdateVersion. The parsed buildNumber is
 * compared with the installed version name by compareVersions, and a download URL containing
 * "authcdn" is swapped for the one returned by getCdnAuthUrl. Results are reported as sticky
 * EventBus events, and UI work is moved to the main dispatcher. All network calls are blocking
 * OkHttp execute calls, so they must run off the main thread.
 */
package com.meldenix.czurwma.utils.downloadapk

import android.content.DialogInterface
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.meldenix.czurutils.log.logD
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurutils.log.logTagE
import com.meldenix.czurwma.R
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.entity.CheckSeriesModel
import com.meldenix.czurwma.entity.CheckUpdateInfoData
import com.meldenix.czurwma.entity.CheckUpdateInfoModel
import com.meldenix.czurwma.widget.CloudCommonDialog
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import java.io.IOException

object UpdateUtil {

    /**
     * Holds the last dialog built by showUpdateDialog; its isShowing state stops a second dialog
     * from being built, and both button listeners dismiss through it.
     */
    private var updateInfoDialog: CloudCommonDialog? = null
    private const val TAG = "UpdateUtil"

    /**
     * Returns the raw version-check JSON, or "" when offline, when no series id is found or when
     * the check fails; both blocking requests run on Dispatchers.IO.
     */
    suspend fun checkUpdateAndGetInfo(): String {
        if (!NetworkUtils.isConnected()) {
            return ""
        }
        return withContext(Dispatchers.IO) {
            val checkVersion = checkUpdateSeries()
            // An empty id covers an HTTP failure, a parse error and no matching series alike, so
            // each of them is reported as no update.
            if (checkVersion.isEmpty()) {
                EventBus.getDefault().postSticky(
                    EventBusEvent(
                        "APP_UPDATE_NO_UPDATE_INFO"
                    )
                )
                return@withContext ""
            }
            checkUpdateVersion(checkVersion)
        }
    }

    /**
     * Runs the update check again, as a retry after a failed one.
     */
    suspend fun retryUpdate() = checkUpdate()

    /**
     * With directUpdate true the dialog is skipped and the download starts as soon as a newer
     * build is found.
     */
    suspend fun checkUpdate(directUpdate: Boolean = false) {
        if (!NetworkUtils.isConnected()) {
            logTagD(TAG, "网络未连接,不检测在线更新")
            return
        }
        withContext(Dispatchers.IO) {
            val result = checkUpdateAndGetInfo()

            if (result.isEmpty()) {
                EventBus.getDefault()
                    .postSticky(EventBusEvent("APP_UPDATE_NO_UPDATE_INFO"))
                return@withContext
            }

            // A JSON parse error, a non-numeric version part thrown from compareVersions, or any
            // later failure in this block lands in the catch below, which reports no update.
            try {
                var updateInfoData = Gson().fromJson(
                    result,
                    CheckUpdateInfoModel::class.java
                ).data
                if (updateInfoData == null) {
                    logTagD(TAG, "升级body为空,没有更新信息")
                    EventBus.getDefault().postSticky(
                        EventBusEvent(
                            "APP_UPDATE_NO_UPDATE_INFO"
                        )
                    )
                    return@withContext
                }

                logTagD(TAG, "body$updateInfoData body.buildNumber ${updateInfoData.buildNumber} appVersionName${AppUtils.getAppVersionName()}")

                // Example: buildNumber "2.1.0" against installed "2.0.9" compares 2 with 2, then 1
                // with 0, returns 1, and so takes the update branch.
                val compareVersion =
                    compareVersions(updateInfoData.buildNumber, AppUtils.getAppVersionName())
                if (compareVersion > 0) {
                    logTagD(TAG, "升级版本 $compareVersion")
                    // Only URLs containing "authcdn" are exchanged for an authenticated address;
                    // if that exchange fails, no dialog is shown and no download starts.
                    if (updateInfoData.downloadUrl.contains("authcdn")) {
                        val authUrl = getCdnAuthUrl(updateInfoData.downloadUrl)
                        if (authUrl == null) {
                            logTagE(TAG, "获取CDN认证下载地址失败,不弹出更新窗口")
                            EventBus.getDefault().postSticky(
                                EventBusEvent(
                                    "APP_UPDATE_NO_UPDATE_INFO"
                                )
                            )
                            return@withContext
                        }
                        // copy replaces only downloadUrl and keeps every other field of the update
                        // info.
                        updateInfoData = updateInfoData.copy(downloadUrl = authUrl)
                    }
                    EventBus.getDefault()
                        .postSticky(EventBusEvent("APP_UPDATE_HAS_UPDATE_INFO"))

                    // A val is captured because updateInfoData is a reassigned var, so the lambda
                    // below gets a fixed, non-null reference.
                    val finalUpdateInfoData = updateInfoData

                    // Both the dialog and the download start are run on the main thread because
                    // they work with the top Activity.
                    withContext(Dispatchers.Main) {
                        if (directUpdate) {
                            startUpdate(finalUpdateInfoData)
                        } else {
                            showUpdateDialog(finalUpdateInfoData)
                        }
                    }
                } else {
                    logTagD(TAG, "不升级版本 $compareVersion")
                    EventBus.getDefault()
                        .postSticky(EventBusEvent("APP_UPDATE_NO_UPDATE_INFO"))
                }
            } catch (e: Exception) {
                logD("e.printStackTrace() = ${e.printStackTrace()}")
                EventBus.getDefault().postSticky(EventBusEvent("APP_UPDATE_NO_UPDATE_INFO"))
            }

        }
    }

    /**
     * Builds the prompt from body.isForce; returns early while an earlier dialog is still showing,
     * so repeated checks do not stack dialogs.
     */
    fun showUpdateDialog(body: CheckUpdateInfoData) {
        updateInfoDialog?.let {
            if (it.isShowing) {
                logTagD(TAG, "正在展示更新dialog,不获取新状态")
                return
            }
        }

        val isForce: Boolean = body.isForce

        // A forced update picks the force message and COMMON_TWO_QUIT_BUTTON1; any other update
        // picks update_apk_msg and COMMON_TWO_QUIT_BUTTON2.
        val keyMsg = if (isForce) {
            R.string.update_apk_force_msg
        } else {
            R.string.update_apk_msg
        }
        val updateApkMsg = Utils.getApp().getString(keyMsg)

        val cloudCommonPopupConstants = if (isForce) {
            CloudCommonPopupConstants.COMMON_TWO_QUIT_BUTTON1
        } else {
            CloudCommonPopupConstants.COMMON_TWO_QUIT_BUTTON2
        }

        updateInfoDialog = CloudCommonDialog.Builder(
            ActivityUtils.getTopActivity(),
            cloudCommonPopupConstants
        )
            .setTitle(Utils.getApp().getString(R.string.starry_popupwindow_title))
            .setMessage(updateApkMsg)
            .setOnPositiveListener { dialog: DialogInterface, which ->
                startUpdate(body)

                // The positive listener dismisses only non-forced dialogs; a forced dialog is not
                // dismissed here after the download starts.
                if (!isForce) {
                    updateInfoDialog?.dismiss()
                }
            }
            .setOnNegativeListener { dialog: DialogInterface, which ->
                updateInfoDialog?.dismiss()
                // Declining a forced update closes every activity through
                // ActivityUtils.finishAllActivities.
                if (isForce) {
                    ActivityUtils.finishAllActivities()
                }
            }
            .create()

        updateInfoDialog?.show()
    }



    /**
     * Hands the whole update info, including any CDN-authenticated URL, to
     * DownApkUtil.downloadApk.
     */
    fun startUpdate(updateObject: CheckUpdateInfoData) {
        DownApkUtil.downloadApk(updateObject)
    }

    /**
     * 跳转到应用商店
     */
    private fun jumpToStore(): Boolean {
        // Opens the store page for this fixed package through MarketUtils and returns its Boolean
        // result.
        val packageName = "com.meldenix.cloud"

        return MarketUtils.startMarket(ActivityUtils.getTopActivity(), packageName)
    }


    /**
     * Blocking GET that returns the seriesId of the first entry that is either Android with
     * supportArea 1 or has supportArea 0; an empty list or no match makes first throw, and that is
     * caught as "".
     */
    fun checkUpdateSeries(): String {
        // 构建请求 URL（带查询参数）
        val baseUrl = "https://www.meldenix.com/api/official/app/version/support/series"
        val url = baseUrl.toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("name", "成者投屏").build()

        return try {
            val request = Request.Builder().url(url.toString()).get().build()

            val client = OkHttpClient()
            client.newCall(request).execute().use { response ->

                if (!response.isSuccessful) {
                    // This return leaves the whole function from inside use, and use still closes
                    // the response.
                    return ""
                }

                val result = response.body.string()
                return try {
                    Gson().fromJson(result, CheckSeriesModel::class.java).data
                        .first {
                            (it.platform == "Android" && it.supportArea == 1) || it.supportArea == 0
                        }.seriesId
                } catch (e: Exception) {
                    ""
                }
            }
        } catch (e: Exception) {
            logTagE(TAG, e.toString())
            ""
        }

    }

    /**
     * Blocking GET that sends the seriesId and the installed version name and returns the body
     * unparsed; only IOException is caught here.
     */
    fun checkUpdateVersion(seriesId: String): String {
        val baseUrl = "https://www.meldenix.com/api/official/app/version/support/check"
        val url = baseUrl.toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("seriesId", seriesId)
            .addQueryParameter("version", AppUtils.getAppVersionName()).build()
        val request = Request.Builder().url(url.toString()).get().build()
        val client = OkHttpClient()
        // As in checkUpdateSeries, a request failure gives "", which counts as no update.
        return try {
            client.newCall(request).execute().use { response ->

                if (!response.isSuccessful) {
                    return ""
                }

                val result = response.body.string()
                logI("checkForceUpdate.onResponse: $result")
                return result
            }
        } catch (e: IOException) {
            logTagE(TAG, e.toString())
            ""
        }
    }

    /**
     * 获取CDN认证后的下载地址
     * @param originalUrl 原始下载地址
     * @return 认证后的下载地址，失败返回null
     */
    fun getCdnAuthUrl(originalUrl: String): String? {
        // Posts the original URL as the raw request body typed application/json; returns data only
        // when code is 1000 and data is non-empty, and returns null on any other code, HTTP
        // failure or exception.
        return try {
            val mediaType = "application/json".toMediaType()
            val requestBody = originalUrl.toRequestBody(mediaType)

            val request = Request.Builder()
                .url("https://www.meldenix.com/api/official/app/cdn/auth")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            logTagD(TAG, "开始获取CDN认证下载地址: $originalUrl")

            // On success the body is read with string(), which consumes and closes it; only the
            // failure branch calls close itself.
            val response = OkHttpClient().newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body.string()
                logTagD(TAG, "CDN认证响应: $responseBody")

                val authResponse = Gson().fromJson(responseBody, CdnAuthResponse::class.java)
                if (authResponse.code == 1000 && !authResponse.data.isNullOrEmpty()) {
                    authResponse.data
                } else {
                    logTagE(TAG, "CDN认证返回code非1000: ${authResponse.code}, message: ${authResponse.message}")
                    null
                }
            } else {
                logTagE(TAG, "CDN认证请求失败: ${response.code}")
                response.close()
                null
            }
        } catch (e: Exception) {
            logTagE(TAG, "CDN认证请求异常: ${e.message}")
            null
        }
    }


    /**
     * 比较版本号大小
     * @return version1 > version2 返回正数，version1 < version2 返回负数，相等返回0
     */
    fun compareVersions(version1: String, version2: String): Int {
        // Every dotted part must parse as an Int, so "1.2-beta" throws NumberFormatException,
        // which checkUpdate turns into no update.
        val v1Parts = version1.split(".").map { it.toInt() }
        val v2Parts = version2.split(".").map { it.toInt() }

        val maxLength = maxOf(v1Parts.size, v2Parts.size)

        // Missing parts count as 0, so "1.2" equals "1.2.0"; parts compare as numbers, so "1.10"
        // minus "1.9" gives 10 − 9 = 1.
        for (i in 0 until maxLength) {
            val v1Part = if (i < v1Parts.size) v1Parts[i] else 0
            val v2Part = if (i < v2Parts.size) v2Parts[i] else 0

            if (v1Part != v2Part) {
                // Returns the difference of the first unequal part, not only its sign; for example
                // "3.0" against "1.5" gives 2.
                return v1Part - v2Part
            }
        }

        return 0
    }

    /**
     * Gson fills this from the CDN auth reply; data and message are nullable because the reply may
     * omit them.
     */
    private data class CdnAuthResponse(
        val code: Int,
        val data: String?,
        val message: String?
    )
}
