/*
 * Drives a queue of file downloads from the device at applicationViewModel.currentIP, one file per
 * run of a background coroutine, and reports progress and results to the screen through shared
 * flows. startDownload takes the first entry in fileList marked DOWNLOADING, checks the server,
 * the password and the file with TransmitFileHttpClient, downloads it while pushing throttled
 * copies of fileList to fileDisplayListFlow, then compares MD5 hashes. Each exit path stores a
 * result in currentFileDownloadResultPair before the job ends, and the job's completion handler
 * turns that pair into a finishDownloadFilePathAndResult event or a reconnect dialog. Deleting
 * local downloads and leaving the screen go through TransmitFileDialogManager dialogs, and the
 * choice to skip the delete dialog is kept on the shared application view model.
 */
package com.meldenix.czurwma.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.myentity.FileBrowserEntity.FileEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.widget.CloudCommonPopupConstants
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.meldenix.starry.device.file.server.DownloadProgressListener
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 文件传输下载
 * 下载状态同样使用UploadFileEnum
 */
class TransmitFileDownloadViewModel(application: Application) : AndroidViewModel(application) {

    var reconnectEshareTimeVM: MutableSharedFlow<Long> = MutableSharedFlow()

    // 进度条弹窗
    var displayProgressDialogFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()

    /**
     * Receives a new list of copies of fileList on each throttled progress update and once more
     * after downloadFile returns; with no replay or buffer, emit waits until current collectors
     * have taken the value.
     */
    var fileDisplayListFlow: MutableSharedFlow<List<FileEntity>> = MutableSharedFlow()

    //所有文件
    var fileList: ArrayList<FileBrowserEntity.FileEntity> = arrayListOf()

    internal val TAG = "TransmitFileDownloadViewModel"

    private val MAX_FILE_SIZE = 4096L * 1024 * 1024 // 4g

    /**
     * Cancellation message used by stopDownload; the completion handler treats it like any message
     * other than NO_DOWNLOAD_FILE.
     */
    internal val STOP_CURRENT_DOWNLOAD = "STOP_CURRENT_DOWNLOAD"

    internal val STOP_ALL_DOWNLOAD = "STOP_ALL_DOWNLOAD"

    /**
     * Message of the cause given when no entry is DOWNLOADING; the completion handler matches it
     * to emit an empty path with CODE_200.
     */
    internal val NO_DOWNLOAD_FILE = "NO_DOWNLOAD_FILE"

    internal val applicationViewModel by lazy { EShareApplicationViewModel.getModel(application) }

    var lastErrorFilePath = ""

    /**
     * Emitted by the completion handler of downloadLaunch: either the stored pair for the file
     * just handled, or an empty path with CODE_200 once nothing is left to download.
     */
    var finishDownloadFilePathAndResult:
            MutableSharedFlow<Pair<String, TransmitFileResultEnum>> = MutableSharedFlow()

    /**
     * Passed unchanged to downloadFile; this class only reads these two values.
     */
    var needPwd = false
    var pwd = ""

    /**
     * Guards startDownload against a second concurrent run: a new job starts only when this is
     * null or no longer active.
     */
    var downloadLaunch: Job? = null

    var currentDownloadFileEntity: FileEntity? = null

    /**
     * Each run resets this to the file's path with CODE_9528 and overwrites it at every exit
     * before the job completes, so the completion handler reads the outcome of that run.
     */
    var currentFileDownloadResultPair: Pair<String, TransmitFileResultEnum> =
        Pair("", TransmitFileResultEnum.CODE_9528)

    var currentDownLoadFileEntity: FileEntity? = null

    /**
     * 初始化文件列表
     */
    fun initRefreshFileList(fileList: List<FileEntity>) {
        // The cast requires callers to pass an ArrayList.
        this.fileList = fileList as ArrayList<FileEntity>
    }

    /**
     * 开启下载
     * 如果下载协程正在运行则直接返回，否则开启下载协程
     * 下载结束后根据结果通知界面
     */
    fun startDownload(context: Context) {
        logTagD(
            TAG,
            "startUpload.isActive = ${downloadLaunch?.isActive}"
        )

        if (downloadLaunch?.isActive == true) {
            return
        }

        downloadLaunch = launch(Dispatchers.IO) {

            // Besides the pause, this delay lets the assignment to downloadLaunch finish before
            // the body cancels itself through that field.
            delay(3000L)

            //1.1寻找正在下载的文件，找不到代表全部下载完毕
            val activeFile =
                this@TransmitFileDownloadViewModel.fileList.find { it.status == UploadFileEnum.DOWNLOADING }

            if (activeFile == null) {
                // Cancelling with this message, rather than returning normally, is what lets the
                // completion handler tell an empty queue apart from a per-file result.
                downloadLaunch?.cancel(CancellationException(NO_DOWNLOAD_FILE))
                return@launch
            }

            currentDownloadFileEntity = activeFile.copy()

            val filePath = activeFile.absPath!!
            currentFileDownloadResultPair = Pair(filePath, TransmitFileResultEnum.CODE_9528)

            // Each of the three checks stores its own code in the pair and cancels the job, so the
            // completion handler reports that file; checkServer returning false maps to CODE_9527.
            val checkServerWeb = TransmitFileHttpClient.checkServer(applicationViewModel.currentIP)
            if (checkServerWeb == false) {
                currentFileDownloadResultPair = Pair(filePath, TransmitFileResultEnum.CODE_9527)
                downloadLaunch?.cancel()
                return@launch
            }

            val verifyCodeResult = withContext(Dispatchers.IO) {
                //校验下载的文件是否带密码
                return@withContext TransmitFileHttpClient.verifyCode(
                    this@TransmitFileDownloadViewModel,
                    TransmitFileHttpClient::verificationResultVMHandle
                )
            }

            //校验结果,true试用下载功能
            //false 则停止下载线程
            val passwordResult = withContext(Dispatchers.Main) {
                // The verdict is computed on the main thread; on false, the pair takes the enum
                // found for the code in verifyCodeResult.
                return@withContext TransmitFileHttpClient.verifyCodeHandleResult(verifyCodeResult)
            }

            if (!passwordResult) {
                currentFileDownloadResultPair = Pair(
                    filePath, TransmitFileHttpClient.findTransmitResultEnum(verifyCodeResult.code)
                )
                downloadLaunch?.cancel()
                return@launch
            }

            val checkFile = withContext(Dispatchers.IO) {
                return@withContext TransmitFileHttpClient.checkFile(
                    context, activeFile, this@TransmitFileDownloadViewModel,
                    TransmitFileHttpClient::checkFileVMHandle
                )
            }
            //判断是否可以继续传输
            val checkFileResultPassword = withContext(Dispatchers.Main) {
                // false here means the chunk may not be fetched, and the pair gets the enum found
                // for the checkFile code.
                checkFileHandleResult(checkFile.toLong())
            }

            if (!checkFileResultPassword) {
                currentFileDownloadResultPair =
                    Pair(filePath, TransmitFileHttpClient.findTransmitResultEnum(checkFile.toLong()))
                downloadLaunch?.cancel()
                return@launch
            }

            //1.2下载文件
            var currentDownloadFileTime = 0L
            // Filled by the progress listener; both stay empty if no byte arrives.
            var localFilePath = ""
            var fileMD5 = ""
            var lastCopy: List<FileEntity>? = null

            // Resumes from activeFile.currentChunkNumber and runs directly on the IO coroutine;
            // the returned code is turned into a Long to compare with the enum codes below.
            val downloadFileCode = TransmitFileHttpClient.downloadFile(
                context,
                filePath, applicationViewModel.currentIP,
                activeFile.currentChunkNumber,
                needPwd,
                pwd,
                object : DownloadProgressListener {
                    override fun update(
                        currentChunkDownloadSize: String,
                        currentChunkFileSize: String,
                        currentChunkNumber: String,
                        allChunkFileSize: String,
                        totalChunkNumber: String,
                        currentChunkFileMD5: String,
                        localChunkPath: String
                    ) {
                        // Overwritten on every callback, so after the call these hold the path and
                        // MD5 from the last callback.
                        localFilePath = localChunkPath
                        fileMD5 = currentChunkFileMD5
                        // The screen replaces fileList with copies, so the entry is looked up in
                        // the current list each time.
                        val entry = fileList.find { it.absPath == filePath } ?: return
                        entry.currentChunkDownloadSize = currentChunkDownloadSize
                        entry.currentChunkFileSize = currentChunkFileSize
                        entry.allChunkFilesSize = allChunkFileSize
                        entry.totalChunkNumber = totalChunkNumber
                        val allSize = allChunkFileSize.toLongOrNull() ?: 0L
                        if (allSize > 0) {
                            // Progress counts earlier chunks plus the current one over the whole
                            // size, e.g. 2000 done before, 500 in this chunk, total 10000 gives
                            // 100 * 2500 / 10000 = 25; a total of 0 or a non-numeric total leaves
                            // progress unchanged.
                            entry.progress = 100f * (entry.hasDownloadedChunkFilesSize.toLong() +
                                    currentChunkDownloadSize.toLong()) / allSize
                        }
                        val now = System.currentTimeMillis()
                        // Refreshes at most every 500 ms, and always at the chunk's last bytes.
                        if (now - currentDownloadFileTime > 500 || currentChunkDownloadSize == currentChunkFileSize) {
                            // The first callback always emits, because currentDownloadFileTime
                            // starts at 0.
                            currentDownloadFileTime = now
                            val copyList = fileList.map { it.copy() }
                            // Kept so the final state can be sent once more after downloadFile
                            // returns.
                            lastCopy = copyList
                            // Emitted in order from this coroutine: the screen replaces fileList
                            // with each copy it collects, so an older copy never lands last.
                            runBlocking {
                                // update is not a suspend function, so runBlocking is used; it
                                // holds the download thread until collectors take the list.
                                fileDisplayListFlow.emit(copyList)
                            }
                        }
                    }
                }
            ).toLong()
            logI("currentDownloadFileResultCode $downloadFileCode")
            // Once this returns, the screen has taken the last copy, with the chunk's full count
            // that its result handler adds.
            lastCopy?.let { fileDisplayListFlow.emit(it) }

            var currentDownloadFileCode = downloadFileCode

            // The MD5 check runs for every code except CODE_9527; a local hash that differs and is
            // not null overrides the code with CODE_9528 and deletes the chunk, while a null hash
            // keeps the server's code.
            if (currentDownloadFileCode != TransmitFileResultEnum.CODE_9527.code) {
                //MD5校验
                val md5 = CzurFileUtils.getFileMD5(File(localFilePath))
                val sameMD5 = (md5 == fileMD5)
                //检查下载结果
                if (!sameMD5 && md5 != null) {
                    currentDownloadFileCode = TransmitFileResultEnum.CODE_9528.code
                    try {
                        // Delete errors are ignored; the result stays CODE_9528 either way.
                        File(localFilePath).delete()
                    } catch (e: Exception) {

                    }
                }
            }

            currentFileDownloadResultPair = Pair(
                filePath,
                TransmitFileHttpClient.findTransmitResultEnum(currentDownloadFileCode)
            )

            // The Boolean from the handler is dropped here; the stored pair alone decides what the
            // completion handler reports.
            withContext(Dispatchers.Main) {
                //1.3根据下载的结果处理View
                reportDownloadResult(currentDownloadFileCode)
            }
        }

        // Runs after every end of the job, normal or cancelled; it launches a new coroutine
        // because emit suspends and this handler is not a suspend function.
        downloadLaunch?.invokeOnCompletion {
            logTagD(TAG, "invokeOnCompletion = ${it?.message}")
            logTagD(
                TAG,
                "currentFilePostResult = ${currentFileDownloadResultPair.first} ${currentFileDownloadResultPair.second}"
            )
            launch(Dispatchers.IO) {
                // 根据停止原因和当前文件的结果通知界面
                when {
                    // A normal finish has no cause, so it, like other cancellations, falls through
                    // to the checks on the stored pair.
                    it?.message == NO_DOWNLOAD_FILE ->
                        finishDownloadFilePathAndResult.emit(Pair("", TransmitFileResultEnum.CODE_200))

                    // For CODE_9529 nothing is emitted; the user is asked to reconnect and, on
                    // yes, startDownload runs again, which the guard allows because this job has
                    // already ended.
                    currentFileDownloadResultPair.second == TransmitFileResultEnum.CODE_9529 ->
                        showReconnectDownloadDialog(context) { reconnect ->
                            if (reconnect) {
                                startDownload(context)
                            }
                        }

                    else -> finishDownloadFilePathAndResult.emit(currentFileDownloadResultPair)
                }
            }
        }

    }

    /** True when the box lets the chunk be downloaded. */
    private fun checkFileHandleResult(code: Long): Boolean =
        TransmitFileHttpClient.handleResultMessage(code, false)

    private fun reportDownloadResult(code: Long) {
        TransmitFileHttpClient.handleResultMessage(code, false)
    }

    /**
     * Returns copies of the entries in which FAIL, PAUSE or UPLOADING becomes targetEnum while
     * other states, such as DOWNLOADING, stay; e.g. [FAIL, DOWNLOADING] with PAUSE gives [PAUSE,
     * DOWNLOADING].
     */
    fun changeAllFileState(list: List<FileEntity>, targetEnum: UploadFileEnum): List<FileEntity> {
        val copyList = arrayListOf<FileEntity>()
        list.forEach {
            copyList.add(it.copy())
        }
        copyList.forEach {
            if (it.status == UploadFileEnum.FAIL || it.status == UploadFileEnum.PAUSE || it.status == UploadFileEnum.UPLOADING) {
                it.status = targetEnum
            }
        }
        return copyList
    }

    /**
     * 查找文件的全部分片，缺少任一分片则返回空列表
     */
    fun findMergeFilesList(
        context: Context,
        fileEntity: FileEntity,
    ): List<File> {
        // Chunks are named name_allSize_index under filesDir/CzurShareDownload; for absPath
        // /x/a.mp4, allChunkFilesSize 900 and totalChunkNumber 3 it checks a.mp4_900_0, _1 and _2
        // in that order. totalChunkNumber must parse as an Int, and 0 also yields an empty list.
        val totalSize = fileEntity.totalChunkNumber.toInt()
        val allSize = fileEntity.allChunkFilesSize
        val fileName = FileUtils.getFileName(fileEntity.absPath)
        val findList = arrayListOf<File>()
        for (i in 0 until totalSize) {
            val filePath = "${fileName}_${allSize}_${i}"
            val targetFile = File(context.filesDir, "CzurShareDownload/" + filePath)
            if (targetFile.exists()) {
                findList.add(targetFile)
            } else {
                return arrayListOf()
            }
        }
        return findList
    }

    /**
     * 删除文件
     */
    fun deleteDownloadFile(
        context: Context,
        filePath: String,
        dataList: List<FileEntity>
    ) {
        // Once the user has ticked the close option in the delete dialog, deletions skip the
        // confirmation.
        if (applicationViewModel.isCloseDOWNTransmitFileDeleteRemindDialog) {
            launch {
                deleteFileFromLocal(context, filePath, dataList)
            }
        } else {
            deleteFileWithDialog(context, filePath, dataList)
        }
    }

    /**
     * 显示弹窗
     */
    private fun deleteFileWithDialog(
        context: Context,
        filePath: String,
        dataList: List<FileEntity>
    ) {
        TransmitFileDialogManager.showDeleteFileDialog(context) { isDeleteBtn, dialog, isCloseDialog ->
            if (isDeleteBtn) {
                launch {
                    deleteFileFromLocal(context, filePath, dataList)
                }
                // The choice is saved only when Delete is pressed; cancelling leaves the stored
                // setting as it was.
                applicationViewModel.isCloseDOWNTransmitFileDeleteRemindDialog = isCloseDialog
                dialog?.dismiss()
            } else {
                dialog?.dismiss()
            }
        }
    }

    /**
     * 删除本地文件
     */
    internal fun deleteFileFromLocal(
        context: Context,
        filePath: String,
        dataList: List<FileEntity>,
    ) {

        // deleteLocalFiles gets this coroutine's scope; the handler below reads the outcome only
        // from the message of the exception the job ends with.
        val launchOnIoThread = launch(Dispatchers.IO) {
            deleteLocalFiles(dataList, this, this@TransmitFileDownloadViewModel, filePath)
        }

        launchOnIoThread.invokeOnCompletion {
            logI("删除:deleteLaunch.invokeOnCompletion = ${it?.message}")
            // A missing or non-numeric message becomes 0 before the lookup. CODE_200 and CODE_202
            // count as success and run deleteFileFromLocalSuccess in a new coroutine, the listed
            // failure codes show a toast, and CODE_230 shows the in-meeting dialog.
            when (TransmitFileResultEnum.find(it?.message?.toLongOrNull() ?: 0L)) {
                TransmitFileResultEnum.CODE_200, TransmitFileResultEnum.CODE_202 -> {
                    logI("删除成功")
                    launch {
                        deleteFileFromLocalSuccess(
                            dataList,
                            filePath,
                            this@TransmitFileDownloadViewModel,
                            context
                        )
                    }
                }
                TransmitFileResultEnum.CODE_9527 -> {
                    logI("删除失败9527")
                }
                TransmitFileResultEnum.CODE_400,
                TransmitFileResultEnum.CODE_210,
                TransmitFileResultEnum.CODE_220,
                TransmitFileResultEnum.CODE_300,
                TransmitFileResultEnum.CODE_9529,
                TransmitFileResultEnum.CODE_205,
                TransmitFileResultEnum.CODE_9528 -> {
                    logI("删除失败9528")
                    ToastUtils.showLong(R.string.delete_file_failed)
                }
                TransmitFileResultEnum.CODE_230 -> {
                    TransmitFileDialogManager.showInMeetingDialog()
                }
                else -> {
                }
            }


        }
    }

    /**
     * 弹窗重连
     */
    fun showReconnectDownloadDialog(context: Context, reconnectResult: (reconnect: Boolean) -> Unit) {
        // Switches to the main thread because callers such as the completion handler run on IO;
        // the dialog is dismissed before the callback gets the user's choice.
        launch(Dispatchers.Main) {
            TransmitFileDialogManager.showReConnectDialog(CloudCommonPopupConstants.DOWNLOAD_FILE_ERROR_NET) { isReconnect, dialog ->
                dialog?.dismiss()
                reconnectResult(isReconnect)
            }
        }
    }

    /**
     * The client is told to stop first, then the job is cancelled; its completion handler still
     * emits the stored pair unless that pair holds CODE_9529.
     */
    fun stopDownload() {
        TransmitFileHttpClient.stopCurrentDownload()
        downloadLaunch?.cancel(CancellationException(STOP_CURRENT_DOWNLOAD))
    }

    /**
     * 如果没有正在下载或暂停的文件，直接停止下载并关闭页面
     * 否则弹窗提示
     */
    fun stopDownloadAndFinish(activity: Activity) {
        // Any entry in DOWNLOADING or PAUSE counts as unfinished work and sends the user to the
        // confirmation dialog instead of closing at once.
        var hasWorkFile = false

        fileList.forEach {
            if (it.status == UploadFileEnum.DOWNLOADING || it.status == UploadFileEnum.PAUSE) {
                hasWorkFile = true
            }
        }

        if (hasWorkFile) {
            launch(Dispatchers.Main) {
                waitForDownloadsThenFinish(activity, this@TransmitFileDownloadViewModel)
            }
        } else {
            stopDownload()
            activity.finish()
        }
    }

}

/**
 * On the two-button choice the dialog is only dismissed and the screen stays; the other choice
 * stops the current download, sets RESULT_OK and finishes the activity.
 */
fun waitForDownloadsThenFinish(activity: Activity, model: TransmitFileDownloadViewModel) {
    TransmitFileDialogManager.finishUploadActivityDialog(CloudCommonPopupConstants.DOWNLOAD_FILE_TWO_BUTTON, R.string.transmit_cancel_download_dialog, activity) { isTwoButton, dialog ->
        if (isTwoButton) {
            dialog?.dismiss()

        } else {
            model.stopDownload()
            dialog?.dismiss()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }
    }
}
