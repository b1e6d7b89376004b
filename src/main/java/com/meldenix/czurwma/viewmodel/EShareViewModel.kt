/*
 * Decides whether a file upload or download to a casting device may go ahead, then sends the user
 * to a verification-code dialog, a remote file browser or a document picker. getIntentSwitch sets
 * the three support flags from the device's extra info and from the HTTP client's function query
 * against the application view model's current IP. wantToTransmitFile reads those flags only after
 * that call returns. It then checks the server, fetches a verification code and branches on the
 * code's result enum.
 */
package com.meldenix.czurwma.viewmodel

import android.app.Application
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.AndroidViewModel
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.eshare.transmitfile.TransmitFileRootBrowserActivity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import com.eshare.api.EShareAPI
import com.eshare.api.IDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 投屏界面的ViewModel
 */
class EShareViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "EShareViewModel"

    //应用级别的投屏相关ViewModel
    private val applicationViewModel by lazy {
        (application as CzurWMAApplication).getEshareViewModel()
    }

    /**
     * 是否支持文件上传
     */
    var uploadSupport: Boolean = false

    /**
     * 是否支持文件下载
     */
    var downloadSupport: Boolean = false

    /**
     * 是否需要更新低版本starryHub
     */
    var downloadLowVersion: Boolean = false

    /**
     * Lazy, so EShareAPI.init runs only when getIntentSwitch first reads extraInfo.
     */
    private val mDeviceManager: IDevice by lazy {
        EShareAPI.init(application).device()
    }

    override fun onCleared() {
        super.onCleared()
    }


    /**
     * 阻塞查询当前设备支持的上传、下载功能
     */
    fun getIntentSwitch() {
        // Only downloadLowVersion is reset here; downloadSupport keeps its earlier value whenever
        // the current IP is empty.
        val intentSwitchBlock: suspend CoroutineScope.() -> Unit = {
            downloadLowVersion = false
            uploadSupport = if (mDeviceManager.extraInfo != null) {
                // Extra info counts as present only if it is non-empty and not the literal text
                // "null", so a value of "null" gives uploadSupport false.
                if (mDeviceManager.extraInfo.isNotEmpty() && mDeviceManager.extraInfo != "null") {
                    true
                } else {
                    false
                }
            } else {
                false
            }
            logTagD(TAG, "viewModel.uploadSupport-$uploadSupport")
            if (applicationViewModel.currentIP.isNotEmpty()) {
                // The checkServer result is discarded, but each async is awaited at once, so the
                // check finishes before getFunctions is sent.
                async {
                    TransmitFileHttpClient.checkServer(applicationViewModel.currentIP)
                }.await()

                val timeOut = "timeOut"
                async {
                    TransmitFileHttpClient.getFunctions(applicationViewModel.currentIP)
                }.await().run {
                    // A null reply fails this test, because null?.isEmpty() is null, so it falls
                    // through to the last branch and "{}" is parsed, giving downloadSupport false;
                    // an empty reply clears both flags here.
                    if (this?.isEmpty() == true) {
                        downloadLowVersion = false
                        downloadSupport = false
                    } else {
                        // A reply equal to "timeOut" marks the hub as a low version, so a later
                        // download request shows the low-version dialog instead.
                        if (this == timeOut) {
                            downloadLowVersion = true
                            downloadSupport = false
                        } else {
                            downloadLowVersion = false
                            val json = JSONObject(this ?: "{}")
                            // Download is enabled only when the "download" field is the exact
                            // string "true"; no reply or no field means no download.
                            downloadSupport = json.optString("download") == "true"
                        }
                    }
                    logTagD(TAG, "viewModel.downloadSupport-$downloadSupport")
                }
            }
        }
        // runBlocking holds the calling thread until the IO job joins, so all flags are set when
        // this returns; wantToTransmitFile calls it from Dispatchers.IO, which keeps the block off
        // the caller's thread.
        runBlocking {
            launch(Dispatchers.IO, block = intentSwitchBlock).join()
        }

    }

    /**
     * 获取验证码
     */
    fun wantToTransmitFile(
        eShareActivity: EShareActivity,
        selectFileResultLauncher: ActivityResultLauncher<Intent>,
        ipAddress: String,
        type: TransmitType
    ) {
        launch {
            withContext(Dispatchers.IO) {
                getIntentSwitch()
            }
            // Both gates return before showProgressDialog, so these paths need no
            // hideProgressDialog.
            if (downloadLowVersion && type == TransmitType.DOWNLOAD_TYPE) {
                TransmitFileDialogManager.showLowStarryHubDialog(eShareActivity)
                return@launch
            }

            if (!uploadSupport && type == TransmitType.UPLOAD_TYPE) {
                TransmitFileDialogManager.showLowStarryHubDialog(eShareActivity)
                return@launch
            }
            eShareActivity.showProgressDialog()
            val connected = withContext(Dispatchers.IO) {
                TransmitFileHttpClient.checkServer(ipAddress)
            }
            // If the server is unreachable, the progress dialog is hidden here because the return
            // skips the final hide.
            if (!connected) {
                ToastUtils.showLong(R.string.network_error)
                eShareActivity.hideProgressDialog(true)
                return@launch
            }

            val verifyCodeEntity = withContext(Dispatchers.IO) {
                TransmitFileHttpClient.getVerifyCode(ipAddress)
            }
            //服务端返回的验证码
            val verifyCode = verifyCodeEntity.content
            //获取之前输入的验证码
            val preVerifyCode = ESharePreferences.getInstance().transmitFileCode
            // The server's numeric code picks the branch, and any code that maps to no listed
            // constant falls to the empty else branch.
            val transmitFileResultEnum = TransmitFileResultEnum.find(verifyCodeEntity.code)
            when (transmitFileResultEnum) {
                TransmitFileResultEnum.CODE_200, TransmitFileResultEnum.CODE_202 -> {
                    //200（存在互动设备）202（没有互动设备）
                    when {
                        // The dialog appears only when the server's code differs from the saved
                        // one; for example, saved "1234" and server "5678" shows it, while equal
                        // codes go straight to the browser or picker. A null server code also
                        // passes this test and is handed to the dialog as an empty string.
                        verifyCode != "null" && preVerifyCode != verifyCode -> {
                            TransmitFileDialogManager.showInputVerifyCodeDialog(
                                eShareActivity, verifyCode ?: "", selectFileResultLauncher, type
                            )
                        }
                        type == TransmitType.DOWNLOAD_TYPE -> {
                            val intent = Intent(eShareActivity, TransmitFileRootBrowserActivity::class.java)
                            eShareActivity.startActivity(intent)
                        }
                        else -> {
                            CzurFileUtils.openDocumentToPick(selectFileResultLauncher, eShareActivity)
                        }
                    }
                }
                // Unlike the other branches, this one hands the numeric code to the client's
                // message handler rather than showing a dialog here.
                TransmitFileResultEnum.CODE_210 -> {
                    //不在会议室连接互动时的状态。
                    TransmitFileHttpClient.handleResultMessage(transmitFileResultEnum.code)

                }
                TransmitFileResultEnum.CODE_230 -> {
                    //2。0盒子连接互动时的状态。
                    TransmitFileDialogManager.showInMeetingDialog(false)

                }

                TransmitFileResultEnum.CODE_220 -> {
                    TransmitFileDialogManager.showErrorDevicesServerDialog()
                }
                TransmitFileResultEnum.CODE_9527 -> {
                    //未完成与服务器的连接
                    ToastUtils.showLong(R.string.network_error)
                }
                // This branch and the next four open the picker without the activity argument,
                // unlike the 200/202 upload path.
                TransmitFileResultEnum.CODE_9528 -> {
                    //代表内容有效，但未与互动设备服务器完成通信连接
                    CzurFileUtils.openDocumentToPick(selectFileResultLauncher)
                }
                TransmitFileResultEnum.CODE_9529 ->{
                    //代表内容有效，但未与会议室设备服务完成通信连接
                    CzurFileUtils.openDocumentToPick(selectFileResultLauncher)
                }
                TransmitFileResultEnum.CODE_205 -> {
                    //服务器连接成功，但本机注册在会议室设备在线列表中，无法提供互动图片传输功能
                    CzurFileUtils.openDocumentToPick(selectFileResultLauncher)
                }
                TransmitFileResultEnum.CODE_300 -> {
                    //当前设备处于人脸识别未完成的状态，但还未到4分钟。
                    CzurFileUtils.openDocumentToPick(selectFileResultLauncher)
                }
                TransmitFileResultEnum.CODE_400 -> {
                    //当前设备处于人脸识别未完成的状态，且超过了4分钟，但还未到10分钟。
                    CzurFileUtils.openDocumentToPick(selectFileResultLauncher)
                }
                else -> {
                }
            }
            // Reached after every branch of the when, including else, so the progress dialog is
            // always hidden once the verify-code request has finished.
            eShareActivity.hideProgressDialog(true)

        }
    }

    /**
     * Chooses which support gate applies and, once the code is accepted, whether the remote
     * browser or the document picker opens.
     */
    enum class TransmitType {
        UPLOAD_TYPE,
        DOWNLOAD_TYPE
    }
}
