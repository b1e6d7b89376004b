/*
 * Given an update record, checks whether an installer for that build is already on disk and, if
 * not, starts the download service, asking the user first when the device is not on Wi-Fi.
 * downloadApk writes `version` and a fresh `apkName` into the shared object fields. It then either
 * hands off to the service's history check or calls startDownloadService. That method reads
 * `apkName` back when it builds the service intent, so `downloadApk` must run first. `commonPopup`
 * keeps the latest non-Wi-Fi dialog so its confirm button can close it.
 */
package com.meldenix.czurwma.utils.downloadapk

import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ServiceUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.CZURConstants
import com.meldenix.czurwma.entity.CheckUpdateInfoData
import com.meldenix.czurwma.preferences.VersionPreferences
import com.meldenix.czurwma.widget.CloudCommonDialog
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import java.io.File

object DownApkUtil {

    val apkPath: String = CZURConstants.DOWNLOAD_PATH

    var version: String = ""

    var apkName: String = ""

    fun downloadApk(dataBody: CheckUpdateInfoData) {
        // Overwritten on every call; the prefix and file name below are built from it.
        version = dataBody.buildNumber
        //设置版本名
        val str = (System.currentTimeMillis() / 1000).toString()
        // Keeps the last six digits of the current time in seconds, e.g. "1234567890" gives
        // "567890", so repeated downloads of one build get different names; this needs the seconds
        // string to be at least six characters long.
        val apkExt = str.substring(str.length - 6, str.length)
        val versionPrefix = Utils.getApp().getString(R.string.app_name) + "_" + version + "."
        // Gives a name like "<app_name>_<version>.567890.apk". It is stored in the field even when
        // a stored file is reused below, and startDownloadService sends this field to the service.
        apkName = versionPrefix + apkExt + ".apk"
        logI("HomeFragment.checkNewVersion.apkPath=" + apkPath +";apkName="+apkName)
        // Both files start as the fresh name and only differ once stored names replace them, so
        // with no usable record the existence check below looks at a file that was just named.
        var apkFile = File(apkPath, apkName)
        var realApkFile = File(apkPath, apkName)

        // A downloadId of -1 means no download is recorded. Stored names are reused only when one
        // is recorded and the stored apkName was made for this version ("<app_name>_<version>.").
        if(VersionPreferences.getInstance().downloadId != -1L) {
            // The trailing dot in the prefix stops build "12" from matching a stored name made for
            // build "123", because "App_12." is not a prefix of "App_123.567890.apk".
            if (VersionPreferences.getInstance().apkName.startsWith(versionPrefix)) {
                apkFile = File(apkPath, VersionPreferences.getInstance().apkName)
                // An empty stored real name leaves realApkFile at the fresh name.
                if (VersionPreferences.getInstance().realApkName.isNotEmpty()) {
                    realApkFile = File(apkPath, VersionPreferences.getInstance().realApkName)
                }
            }
        }
        // A file on disk counts only while a download id is recorded, so a leftover file with no
        // id is treated as absent and downloaded again.
        val isFileExist = (apkFile.exists() || realApkFile.exists())
                && VersionPreferences.getInstance().downloadId != -1L
        logI(
            "HomeFragment.checkNewVersion.apkFile=" + apkFile +
                    ";apkFile.exists()=" + isFileExist
        )

        //判断安装包是否已经下载
        if (isFileExist) {
            logI(apkPath + " apk is exist!")
            // On this branch no new download is started; control passes to the service's check of
            // earlier download tasks.
            DownloadApkService.checkHistoryDownloadTask(ActivityUtils.getTopActivity(),false)
        } else {
            // On Wi-Fi the download starts at once with isWifi true; otherwise the dialog's
            // confirm path passes false.
            if (NetworkUtils.isWifiConnected()) {
                startDownloadService(true, dataBody)
            } else {
                //不在wifi的状态下显示弹窗
                downloadInNotWifi(dataBody)
            }
        }
    }

    private fun downloadInNotWifi(dataBody: CheckUpdateInfoData) {
        val builder = CloudCommonDialog.Builder(
            ActivityUtils.getTopActivity(),CloudCommonPopupConstants.COMMON_TWO_BUTTON
        )
        builder.setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
        builder.setMessage(Utils.getApp().resources.getString(R.string.download_app_prompt))
        // Confirming closes the dialog through the stored commonPopup and starts the download;
        // cancelling only closes the dialog.
        builder.setOnPositiveListener { dialog, _ ->
            commonPopup?.dismiss()
            startDownloadService(false, dataBody)
        }
        builder.setOnNegativeListener { dialog, _ ->
            dialog.dismiss()
        }
        // Each call replaces the reference, so only the most recent dialog can be closed from
        // here.
        commonPopup = builder.create()
        commonPopup?.run { show() }
    }

    /**
     * 启动下载
     * isWifi 是否是在wifi状态下下载
     */
    private fun startDownloadService(isWifi: Boolean, dataBody: CheckUpdateInfoData) {
        // Both branches show the same toast chosen by isWifi. A running service is stopped first,
        // so the start intent below reaches a newly started service.
        if (!ServiceUtils.isServiceRunning(DownloadApkService::class.java)) {
            if (isWifi) {
                ToastUtils.showShort(R.string.wifi_download)
            } else {
                ToastUtils.showShort(R.string.no_wifi_download)
            }
        } else {
            ServiceUtils.stopService(DownloadApkService::class.java)
            ToastUtils.showShort(if (isWifi) R.string.wifi_download else R.string.no_wifi_download)
        }
        logI("DOWNLOAD startDownloadService")
        val intent = Intent(
            ActivityUtils.getTopActivity(),
            DownloadApkService::class.java
        )
        // releaseDate travels under the key "notes"; apkName is whatever downloadApk last set, and
        // it is empty if downloadApk was never called.
        intent.putExtra("updateUrl", dataBody.downloadUrl)
        intent.putExtra("notes", dataBody.releaseDate)
        intent.putExtra("apkName", apkName)
        ActivityUtils.getTopActivity().startService(intent)
    }

    private var commonPopup: CloudCommonDialog? = null
}
