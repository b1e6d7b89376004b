/*
 * Drives sequential uploads of picked files to the device at applicationViewModel.currentIP, and
 * deletes files from it on request. startUpload runs one job that takes the first UPLOADING entry
 * in fileList. It checks the server, the verify code, the file MD5 and the resume offset, then
 * posts the file, and each early exit records a result in currentFilePostResult. The job's
 * completion handler passes the cancel cause to finishUpload. Deletes run in their own job, which
 * cancels itself with the device's numeric code; its completion handler maps that code to success,
 * retry or reconnect handling, and fileDisplayListFlow carries each new list to the screen.
 */
package com.meldenix.czurwma.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logD
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.TransmitFileEntity
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import com.eshare.api.bean.Device
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

class TransmitFileUploadViewModel constructor(application: Application) :
    AndroidViewModel(application) {
    //文件最大大小4G
    private val MAX_FILE_SIZE = 4L * 1024 * 1024 * 1024

    /**
     * Cancel messages for uploadLaunch; startUpload's completion handler passes the cancellation,
     * and so its message, on to finishUpload.
     */
    internal val STOP_CURRENT_UPLOAD = "STOP_CURRENT_UPLOAD"
    internal val STOP_ALL_UPLOAD = "STOP_ALL_UPLOAD"
    internal val NO_UPLOAD_FILE = "NO_UPLOAD_FILE"
    private val ERROR_NET = "ERROR_NET"
    private val DELETE_FAILED = "DELETE_FAILED"
    private val DELETE_SUCCESS = "DELETE_SUCCESS"

    /**
     * The one upload job; startUpload returns early while it is active, so at most one file is
     * posted at a time through this field.
     */
    var uploadLaunch: Job? = null
    var fileDisplayListFlow = MutableSharedFlow<List<TransmitFileEntity>>()
    var displayProgressDialogFlow = MutableSharedFlow<Boolean>()
    /**
     * Queue that startUpload scans for the first UPLOADING entry; a successful delete replaces it
     * with a filtered copy.
     */
    var fileList: MutableList<TransmitFileEntity> = mutableListOf()

    var currentUploadFileEntity: TransmitFileEntity? = null
    var currentUploadStartByte: Long = 0L
    var finishUploadFilePathAndResult = MutableSharedFlow<Pair<String, TransmitFileResultEnum>>()
    var reconnectEshareTimeVM = MutableSharedFlow<Long>()
    /**
     * Path and result of the current attempt, reset to CODE_9528 for each new file before any
     * check runs and overwritten on every early exit, so the completion handler can log why the
     * job ended.
     */
    var currentFilePostResult = Pair("", TransmitFileResultEnum.CODE_9528)

    /**
     * 最后一次上传错误的文件路径
     */
    var lastErrorFilePath = ""

    /**
     * Supplies the device address used by every request here and the flag that turns off the
     * delete reminder dialog.
     */
    internal val applicationViewModel: EShareApplicationViewModel by lazy {
        EShareApplicationViewModel.getModel(application)
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * changeAllFileState returns copies, so this emits a list showing every FAIL, PAUSE and
     * UPLOADING entry as UPLOADING while fileList itself keeps its states, then starts the next
     * upload.
     */
    suspend fun restartUpload(context: Context) {
        fileDisplayListFlow.emit(changeAllFileState(fileList, UploadFileEnum.UPLOADING))
        startUpload(context)
    }

    fun startUpload(context: Context) {
        "startUpload.isActive = ${uploadLaunch?.isActive}".logTagD()
        // A call while a file is posting does nothing; the queue only moves on when a later call
        // comes after the job has ended.
        if (uploadLaunch?.isActive == true) return

        uploadLaunch = launch(Dispatchers.IO) {
            val currentUploadFileEntity = fileList.firstOrNull {
                it.status == UploadFileEnum.UPLOADING
            }

            //没有要上传的文件
            if (currentUploadFileEntity == null) {
                // No pending file: the job is cancelled with NO_UPLOAD_FILE, so the completion
                // handler gets that message instead of a normal finish.
                uploadLaunch?.cancel(CancellationException(NO_UPLOAD_FILE))
                return@launch
            }

            this@TransmitFileUploadViewModel.currentUploadFileEntity = currentUploadFileEntity
            this@TransmitFileUploadViewModel.currentUploadStartByte = 0L
            currentFilePostResult = Pair(
                currentUploadFileEntity.filePath,
                TransmitFileResultEnum.CODE_9528
            )

            // From here each failed step stores the path and a mapped code, then ends the job
            // normally, so the completion cause is null and currentFilePostResult holds the
            // reason.
            val serverResult = TransmitFileHttpClient.checkServer(applicationViewModel.currentIP)

            if (!serverResult) {
                //交互服务无法访问时
                currentFilePostResult = Pair(
                    currentUploadFileEntity.filePath,
                    TransmitFileResultEnum.CODE_9527
                )
                return@launch
            }

            val verifyCodeResult = withContext(Dispatchers.IO) {
                fetchVerifyCode(this@TransmitFileUploadViewModel)
            }

            // The verify result is judged on the main thread; a false answer maps the result's
            // code through findTransmitResultEnum.
            val verifyCodeResultSuccess =
                withContext(Dispatchers.Main) { handleVerifyCodeResult(verifyCodeResult) }
            if (!verifyCodeResultSuccess) {
                currentFilePostResult = Pair(
                    currentUploadFileEntity.filePath,
                    TransmitFileHttpClient.findTransmitResultEnum(verifyCodeResult.code)
                )
                return@launch
            }

            val md5 = CzurFileUtils.getFileMD5(currentUploadFileEntity.uri, context)

            // A digest equal to the text of CODE_9528 or CODE_9529 is read as that result code,
            // not as a hash, and converted back with find(md5.toLong()).
            if (md5 == TransmitFileResultEnum.CODE_9528.code.toString() || md5 == TransmitFileResultEnum.CODE_9529.code.toString()) {
                currentFilePostResult =
                    Pair(
                        currentUploadFileEntity.filePath,
                        TransmitFileResultEnum.find(md5.toLong())
                    )
                return@launch
            }

            // The digest is stored on the entity before it is handed to getFileStartBytes and
            // postFile.
            currentUploadFileEntity.md5 = md5

            val currentFileStartBytesEntity =
                TransmitFileHttpClient.getFileStartBytes(applicationViewModel.currentIP, currentUploadFileEntity, context)

            val currentFileStartBytesBooleanResult = withContext(Dispatchers.Main) {
                handleByteStartResult(currentFileStartBytesEntity)
            }

            if (!currentFileStartBytesBooleanResult) {
                //断点startByte结果失败
                currentFilePostResult =
                    Pair(
                        currentUploadFileEntity.filePath, TransmitFileHttpClient.findTransmitResultEnum(
                            currentFileStartBytesEntity.code
                        )
                    )
                return@launch
            }

            // Offset reported by the device; it is passed to postFile as the start position for
            // this file.
            currentUploadStartByte = currentFileStartBytesEntity.byteStart

            //计算当前进度百分比
            val currentPercentProgress = Ref.LongRef()

            // The progress listener gets this view model, the percent holder and the entity; the
            // returned number is mapped through findTransmitResultEnum for currentFilePostResult.
            val postFileResult = TransmitFileHttpClient.postFile(
                applicationViewModel.currentIP,
                currentUploadFileEntity,
                currentFileStartBytesEntity.byteStart,
                context,
                UploadProgressListener(this@TransmitFileUploadViewModel, currentPercentProgress, currentUploadFileEntity)
            )

            currentFilePostResult = Pair(
                currentUploadFileEntity.filePath, TransmitFileHttpClient.findTransmitResultEnum(
                    postFileResult
                )
            )

            withContext(Dispatchers.Main) {
                postResultOnMain(postFileResult)
            }
        }

        // Registered after launch; if the job has already finished, kotlinx runs the handler at
        // once. The cause is null after a normal end and is the CancellationException after a
        // stop, a delete or an empty queue.
        uploadLaunch?.invokeOnCompletion {
            "invokeOnCompletion = ${it?.message}".logTagD()
            "currentFilePostResult = ${currentFilePostResult.first} ${currentFilePostResult.second}".logTagD()
            // The completion handler cannot suspend, so finishUpload runs in a fresh IO job.
            launch(Dispatchers.IO) {
                finishUpload(it, this@TransmitFileUploadViewModel, context)
            }
        }
    }

    /**
     * Clears md5WorkFlag before aborting the post and cancelling; stopUpload does the same two
     * steps without the flag and with STOP_CURRENT_UPLOAD as the message.
     */
    fun stopAllUpload() {
        CzurFileUtils.md5WorkFlag = false
        TransmitFileHttpClient.stopCurrentPost()
        uploadLaunch?.cancel(CancellationException(STOP_ALL_UPLOAD))
    }

    fun stopUpload() {
        TransmitFileHttpClient.stopCurrentPost()
        uploadLaunch?.cancel(CancellationException(STOP_CURRENT_UPLOAD))
    }

    /**
     * Shows the network error dialog on the main thread; reconnectDialogResult dismisses it before
     * reconnectResult gets the user's choice.
     */
    fun showReconnectUploadDialog(
        context: Context,
        reconnectResult: (Boolean) -> Unit,
    ) {
        launch(Dispatchers.Main) {
            TransmitFileDialogManager.showReConnectDialog(
                CloudCommonPopupConstants.UPLOAD_FILE_ERROR_NET,
                reconnectDialogResult(context, reconnectResult),
            )
        }
    }

    /**
     * The reminder flag picks the path: when set, the delete request goes out at once; otherwise a
     * confirm dialog comes first.
     */
    fun deleteFile(
        context: Context,
        filePath: String,
        dataList: List<TransmitFileEntity>,
    ) {
        if (applicationViewModel.isCloseUPTransmitFileDeleteRemindDialog) {
            launch { deleteFileFromStarry(context, filePath, dataList) }
        } else {
            deleteFileWithDialog(context, filePath, dataList)

        }
    }

    /**
     * Retries the delete for currentUploadFileEntity against fileList with the same reminder check
     * as deleteFile; a null entity gives an empty path.
     */
    private fun showReDeleteFileDialog() {
        if (applicationViewModel.isCloseUPTransmitFileDeleteRemindDialog) {
            launch {
                deleteFileFromStarry(
                    getApplication<Application>(),
                    currentUploadFileEntity?.filePath ?: "",
                    fileList
                )
            }
        } else {
            deleteFileWithDialog(
                getApplication<Application>(),
                currentUploadFileEntity?.filePath ?: "",
                fileList
            )
        }
    }

    private fun deleteFileWithDialog(
        context: Context,
        filePath: String,
        dataList: List<TransmitFileEntity>,
    ) {
        // On confirm the delete starts and the dialog's closeRemind choice is saved, so later
        // deletes skip the dialog when it was checked; on cancel the dialog is only dismissed.
        TransmitFileDialogManager.showDeleteFileDialog(
            context
        ) { confirmClick, dialog, closeRemind ->
            if (confirmClick) {
                launch {
                    deleteFileFromStarry(context, filePath, dataList)
                }
                applicationViewModel.isCloseUPTransmitFileDeleteRemindDialog = closeRemind
                dialog?.dismiss()
            } else {
                dialog?.dismiss()
            }
        }
    }

    internal fun deleteFileFromStarry(
        context: Context,
        filePath: String,
        dataList: List<TransmitFileEntity>
    ) {
        // Held in a var so that deleteFromStarryRequest can cancel this same job with the device's
        // code as its message.
        var deleteLaunch: Job? = null
        deleteLaunch = launch(Dispatchers.IO) {
            deleteFromStarryRequest(dataList, deleteLaunch, context, filePath)
        }

        deleteLaunch?.invokeOnCompletion {
            logI("删除:deleteLaunch.invokeOnCompletion = ${it?.message}")
            val transmitFileResultEnum =
                TransmitFileResultEnum.find((it?.message ?: "0").toLong())
            when (transmitFileResultEnum) {
                TransmitFileResultEnum.CODE_200, TransmitFileResultEnum.CODE_202 -> {
                    logI("删除成功")
                    launch {
                        onDeleteSucceeded(dataList, filePath, context)
                    }
                }
                // Any of these codes shows the delete-failed toast and resumes the upload queue
                // with the entry still listed.
                TransmitFileResultEnum.CODE_210,
                TransmitFileResultEnum.CODE_220,
                TransmitFileResultEnum.CODE_300,
                TransmitFileResultEnum.CODE_400,
                TransmitFileResultEnum.CODE_9529,
                TransmitFileResultEnum.CODE_205,
                TransmitFileResultEnum.CODE_9528 -> {
                    logI("删除失败9528")
                    ToastUtils.showLong(R.string.delete_file_failed)
                    launch {
                        onDeleteFailed()
                    }
                }
                // CODE_230 only shows the in-meeting dialog; the queue is not restarted here.
                TransmitFileResultEnum.CODE_230 -> {
                    TransmitFileDialogManager.showInMeetingDialog()
                }
                // CODE_9527 offers a reconnect and, if the user accepts, shows the delete again
                // for this path.
                TransmitFileResultEnum.CODE_9527 -> {
                    logI("删除失败9527")
                    launch {
                        onDeleteFailedWithFilePath(filePath)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * A null uri list leaves fileList and the screen unchanged; otherwise fileList is rebuilt from
     * scratch and emitted.
     */
    fun initRefreshList(context: Context, fileUris: MutableList<Uri>?) {
        fileUris?.let {
            fileList = makeDataList(context, it)
            launch {
                fileDisplayListFlow.emit(fileList)
            }
        }
    }

    suspend fun addFileUris(context: Context, fileUris: MutableList<Uri>) {
        // Entries are copied so the emitted list shares no objects with fileList; the new files
        // are appended only to this emitted list, not to fileList.
        val tempList = fileList.map { it.copy() }.toMutableList()
        tempList.addAll(makeDataList(context, fileUris))
        fileDisplayListFlow.emit(tempList)
        startUpload(context)
    }

    private fun makeDataList(
        context: Context,
        fileUris: List<Uri>,
    ): MutableList<TransmitFileEntity> {
        val tempList = mutableListOf<TransmitFileEntity>()
        //当前时间戳加入到文件唯一标识中
        val currentTimeMillis = System.currentTimeMillis()

        fileUris.forEach { uri ->
            println("uri = $uri")
            val fileName = CzurFileUtils.getFileName(context, uri)
            val fileSize = CzurFileUtils.getFileSize(context, uri)

            // One timestamp is taken per call, so all entries from one call share the prefix; e.g.
            // time 1000 and path /x/a.pdf give 1000/x/a.pdf.
            val filePath = currentTimeMillis.toString() + uri.path

            var status = UploadFileEnum.UPLOADING

            // A missing size counts as 0, so it never marks the entry LARGE_SIZE_ERROR.
            if ((fileSize?.toLong() ?: 0L) > MAX_FILE_SIZE) {
                status = UploadFileEnum.LARGE_SIZE_ERROR
            }

            // An entry whose name comes back as this marker is left out of the list.
            if ("fileNOTFoundEXCEPTION" != fileName) {
                logD("fileName = $fileName,fileSize = $fileSize,filePath = $filePath")
                tempList.add(
                    TransmitFileEntity(
                        fileName = fileName,
                        fileSize = fileSize.toString(),
                        filePath = filePath,
                        uri = uri,
                        status = status
                    )
                )
            }
        }

        return tempList
    }

    /**
     * Works on copies, so the input keeps its states; only FAIL, PAUSE and UPLOADING move to
     * targetEnum, e.g. [FAIL, LARGE_SIZE_ERROR] with UPLOADING gives [UPLOADING,
     * LARGE_SIZE_ERROR].
     */
    fun changeAllFileState(list: List<TransmitFileEntity>, targetEnum: UploadFileEnum): MutableList<TransmitFileEntity> {
        val tempList = list.map {
            it.copy()
        }.toMutableList()

        tempList.forEach {
            if (it.status == UploadFileEnum.FAIL || it.status == UploadFileEnum.PAUSE || it.status == UploadFileEnum.UPLOADING) {
                it.status = targetEnum
            }
        }
        return tempList
    }

    private fun postResultOnMain(postFileResult: Long) {
        TransmitFileHttpClient.handleResultMessage(postFileResult, false)
    }

    private fun reconnectDialogResult(
        context: Context,
        reconnectResult: (Boolean) -> Unit,
    ): (Boolean, DialogInterface?) -> Unit = { isReconnect, dialog ->
        dialog?.dismiss()
        reconnectResult(isReconnect)
    }

    /**
     * Asks the box to drop what it holds of the file; the job ends with the box's code as its
     * cancel message. The file is stopped first when it is the one uploading.
     */
    private suspend fun deleteFromStarryRequest(
        dataList: List<TransmitFileEntity>,
        job: Job?,
        context: Context,
        filePath: String
    ) {
        // A path not found in dataList ends the job normally, with no code.
        val entity = dataList.find { it.filePath == filePath } ?: return
        // The file being uploaded has its post aborted and its job cancelled with
        // STOP_CURRENT_UPLOAD before the device is asked to delete it.
        if (currentUploadFileEntity?.filePath == filePath) stopUpload()
        val code = TransmitFileHttpClient.deleteFile(context, entity, applicationViewModel.currentIP)
        job?.cancel(CancellationException(code.toString()))
    }

    private suspend fun onDeleteSucceeded(
        dataList: List<TransmitFileEntity>,
        filePath: String,
        context: Context
    ) {
        // fileList becomes a copy of dataList without the deleted path; the next UPLOADING entry
        // then starts, unless an upload job is still active.
        fileList = dataList.filter { it.filePath != filePath }.map { it.copy() }.toMutableList()
        fileDisplayListFlow.emit(fileList)
        startUpload(context)
    }

    private fun onDeleteFailed() {
        startUpload(getApplication<Application>())
    }

    private fun onDeleteFailedWithFilePath(filePath: String) {
        showReconnectUploadDialog(getApplication<Application>()) { reconnect ->
            if (reconnect) {
                // showReDeleteFileDialog reads currentUploadFileEntity, so the entry for this path
                // is stored there first.
                currentUploadFileEntity = fileList.find { it.filePath == filePath }
                showReDeleteFileDialog()
            }
        }
    }

    /**
     * 显示断开连接上传窗口
     */
    private suspend fun finishAfterStopping(activity: Activity) {
        withContext(Dispatchers.Main) {
            // Choosing cancel keeps the upload running; the other button stops it and closes the
            // activity with RESULT_OK.
            TransmitFileDialogManager.finishUploadActivityDialog(CloudCommonPopupConstants.UPLOAD_FILE_TWO_BUTTON, R.string.transmit_cancel_upload_dialog, activity) { isCanceled, dialog ->
                if (isCanceled) {
                    dialog?.dismiss()
                } else {
                    stopUpload()
                    dialog?.dismiss()
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }
    }

    fun stopUploadAndFinish(activity: Activity) {
        // Only UPLOADING or PAUSE entries bring up the confirm dialog; with none of them the
        // activity closes right away.
        if (fileList.any { it.status == UploadFileEnum.UPLOADING || it.status == UploadFileEnum.PAUSE }) {
            launch(Dispatchers.Main) {
                finishAfterStopping(activity)
            }
        } else {
            stopUpload()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    private fun checkDeviceAndNetIsConnected(currentDevice: Device?): Boolean {
        return currentDevice?.ipAddress != null
    }

    var a: String by Delegates.observable("asd") { _, old, new ->

    }

}
