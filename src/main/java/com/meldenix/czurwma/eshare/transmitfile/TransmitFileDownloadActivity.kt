/*
 * Shows the progress of downloading a list of files received through the intent, and reacts to
 * each per-file result reported by TransmitFileDownloadViewModel. onCreate starts three flow
 * collectors, reads the intent list, builds the RecyclerView, seeds the view model and then calls
 * startDownload. The view model emits progress-dialog visibility, the display list and (path,
 * result code) pairs. The activity rewrites copies of the list, emits them back to
 * fileDisplayListFlow and, for most codes, calls startDownload again. The fileDisplayListFlow
 * collector copies every emitted list into viewModel.fileList and the adapter.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.eshare.adapter.TransmitFileDownloadFileAdapter
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.utils.dp2px
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import com.meldenix.czurwma.viewmodel.TransmitFileDownloadViewModel
import com.meldenix.czurwma.widget.FileListItemDecoration
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File

class TransmitFileDownloadActivity : StarryBaseActivity() {
    private val user_back_btn: ImageView by lazy { findViewById(R.id.user_back_btn) }
    private val user_title: TextView by lazy { findViewById(R.id.user_title) }
    private val file_list_rv: RecyclerView by lazy {findViewById(R.id.file_list_rv) }
    private val empty_tips_tv: TextView by lazy {findViewById(R.id.empty_tips_tv) }
    private val show_more_history_tv: TextView by lazy {findViewById(R.id.show_more_history_tv) }
    private val done_tv: TextView by lazy {findViewById(R.id.done_tv) }
    private val open_file_browser_iv: ImageView by lazy { findViewById(R.id.open_file_browser_iv) }

    val viewModel: TransmitFileDownloadViewModel by lazy {
        ViewModelProvider(this).get(TransmitFileDownloadViewModel::class.java)
    }
    private val applicationViewModel: EShareApplicationViewModel by lazy {
        (applicationContext as CzurWMAApplication).getEshareViewModel()
    }
    var reconnectEshareTime = 0L       //上次重连的时间

    private lateinit var transmitFileAdapter: TransmitFileDownloadFileAdapter
    /**
     * Only the list read from the intent at start-up; the live list is held in viewModel.fileList
     * once the flow collector runs.
     */
    private val fileEntityList = ArrayList<FileBrowserEntity.FileEntity>()
    /**
     * Both values are copied into the view model in initIntent, before any download starts.
     */
    var needPwd = false
    var pwd = ""

    /**
     * Collectors are registered before startDownload so result handlers already exist. initView
     * must run before initData, because updateUI reaches transmitFileAdapter, a lateinit field set
     * in initAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.eshare_activity_transmit_download_file)
        launch {  }
        // Stamped 60 * 1000 = 60,000 ms (one minute) before creation time.
        reconnectEshareTime = System.currentTimeMillis() - 60 * 1000
        initRegister()
        initIntent()
        initView()
        initData()
        viewModel.startDownload(this)
    }

    private fun initRegister() {
        launch {    //是否显示进度框
            viewModel.displayProgressDialogFlow.collect { show ->
                if (show) {
                    showProgressDialog()
                } else {
                    hideProgressDialog()
                }
            }
        }
        // Copies are made on the IO dispatcher, and only the adapter update is switched to Main.
        launch(Dispatchers.IO) {    //获取进度条信息, 同步到UI
            viewModel.fileDisplayListFlow.collect { list ->
                val copy = list.map { it.copy() }
                // The result handlers below read this list as their starting point, so it must
                // match what was last displayed.
                viewModel.fileList = ArrayList(copy)
                withContext(Dispatchers.Main) {
                    updateUI(ArrayList(copy))
                }
            }
        }
        // Each result is a Pair of the file's absPath and a TransmitFileResultEnum. Every branch
        // edits a copied list and emits it, instead of mutating viewModel.fileList in place.
        launch {
            viewModel.finishDownloadFilePathAndResult.collect {
                logI("finishUploadFilePathAndResult = path ${it.first} resultCode ${it.second}" )
                when (it.second) {
                    TransmitFileResultEnum.CODE_9527 -> {
                        // Every file still marked DOWNLOADING is shown as failed before the
                        // reconnect dialog appears.
                        val downloadList = viewModel.fileList
                        val oldList = downloadList.map { it.copy() }.toMutableList()
                        oldList.forEach { fileEntity ->
                            if(fileEntity.status == UploadFileEnum.DOWNLOADING) {
                                fileEntity.status = UploadFileEnum.FAIL
                            }
                        }
                        viewModel.fileDisplayListFlow.emit(oldList)
                        viewModel.showReconnectDownloadDialog(this@TransmitFileDownloadActivity) { result->
                            logI("finishDownloadFilePathAndResult result = $result")
                            // Declining stops the transfer, hides the progress dialog and reports
                            // the file as failed by the network (9529), which asks nothing again.
                            // Accepting resets every file to DOWNLOADING, records the reconnect
                            // time, and starts the download again.
                            launch(Dispatchers.IO){
                                if(!result){
                                    logI("finishUploadFilePathAndResult CODE_9527" )
                                    viewModel.stopDownload()
                                    viewModel.displayProgressDialogFlow.emit(false)
                                    // This 9529 comes back through this same collector and lands
                                    // in the 9528/9529 branch below, which marks that path failed,
                                    // shows its message and calls startDownload.
                                    viewModel.finishDownloadFilePathAndResult.emit(Pair(it.first, TransmitFileResultEnum.CODE_9529))
                                    return@launch
                                }
                                viewModel.stopDownload()
                                viewModel.displayProgressDialogFlow.emit(false)
                                val downloadList = viewModel.fileList
                                val resetList = viewModel.changeAllFileState(downloadList, UploadFileEnum.DOWNLOADING)
                                viewModel.reconnectEshareTimeVM.emit(System.currentTimeMillis())
                                viewModel.fileDisplayListFlow.emit(resetList)
                                viewModel.startDownload(this@TransmitFileDownloadActivity)
                            }
                        }
                    }
                    // A chunk of the file at that path finished. The sizes and counters are
                    // numeric strings, so toLong() throws on any value that is not a plain
                    // integer.
                    TransmitFileResultEnum.CODE_200, TransmitFileResultEnum.CODE_202 -> {
                        val downloadList = viewModel.fileList
                        val oldList = downloadList.map { file -> file.copy() }.toMutableList()
                        val file = oldList.find { file -> file.absPath == it.first }
                        // If no file matches the path, nothing is emitted and startDownload is not
                        // called for this result.
                        if (file != null) {
                            file.apply {
                                // Example: with currentChunkDownloadSize "1000" and totals
                                // "3000"/"3", after three results counting from "0" the fields
                                // read "3000" and "3", and the file completes.
                                hasDownloadedChunkFilesSize = (hasDownloadedChunkFilesSize.toLong() + currentChunkDownloadSize.toLong()).toString()
                                currentChunkNumber = (currentChunkNumber.toLong() + 1).toString()
                                // The comparison is textual, so the totals must be written in the
                                // same decimal form that Long.toString produces.
                                if(hasDownloadedChunkFilesSize == allChunkFilesSize && currentChunkNumber == totalChunkNumber ) {
                                    status = UploadFileEnum.DONE_DOWNLOAD
                                    //合并一个文件
                                    val fileList = viewModel.findMergeFilesList(this@TransmitFileDownloadActivity, file)
                                    // name!! throws if the entity has no name; merging happens
                                    // here on the collector's coroutine.
                                    CzurFileUtils.mergeFiles(this@TransmitFileDownloadActivity, fileList, name!!)
                                    logI("合并文件完成")
                                }
                            }
                            viewModel.fileDisplayListFlow.emit(oldList)
                            viewModel.initRefreshFileList(oldList)
                            logI("重新开始下载")
                            // Called after every chunk result, so the next chunk or file is
                            // requested only once this one has been recorded.
                            viewModel.startDownload(this@TransmitFileDownloadActivity)
                        }
                    }
                    // All downloading files are marked FAIL, and no startDownload follows, so the
                    // queue stays stopped until the user resumes a file.
                    TransmitFileResultEnum.CODE_210, TransmitFileResultEnum.CODE_220,
                    TransmitFileResultEnum.CODE_230,
                    TransmitFileResultEnum.CODE_406,
                    TransmitFileResultEnum.CODE_405, -> {
                        val downloadList = viewModel.fileList
                        val oldList = downloadList.map { file -> file.copy() }.toMutableList()
                        oldList.forEach { fileEntity ->
                            if(fileEntity.status == UploadFileEnum.DOWNLOADING) {
                                fileEntity.status = UploadFileEnum.FAIL
                            }
                        }
                        viewModel.fileDisplayListFlow.emit(oldList)
                        // Code 406 uses the longer handleResultMessage overload with this
                        // activity; the other codes here use the single-argument form.
                        if(it.second == TransmitFileResultEnum.CODE_406) {
                            launch(Dispatchers.Main) {
                                TransmitFileHttpClient.handleResultMessage(it.second.code,false,true, this@TransmitFileDownloadActivity)
                            }
                        } else {
                            launch(Dispatchers.Main) {
                                //其他错误调用
                                TransmitFileHttpClient.handleResultMessage(it.second.code)
                            }
                        }
                    }
                    // Only the file at this path is marked FAIL, and the queue moves on with
                    // startDownload.
                    TransmitFileResultEnum.CODE_205,
                    TransmitFileResultEnum.CODE_300,
                    TransmitFileResultEnum.CODE_400,
                    TransmitFileResultEnum.CODE_9528, TransmitFileResultEnum.CODE_9529 -> {
                        val downloadList = viewModel.fileList
                        val oldList = downloadList.map { file -> file.copy() }.toMutableList()
                        val findFile = oldList.find { file -> file.absPath == it.first }
                        findFile?.apply {
                            // A file keeps its state only when it is both DONE_DOWNLOAD and at
                            // progress 100f. For example, DONE_DOWNLOAD at 99f still becomes FAIL.
                            if(status != UploadFileEnum.DONE_DOWNLOAD || progress!= 100f) {
                                status = UploadFileEnum.FAIL
                            }
                        }
                        //提示弹窗
                        TransmitFileHttpClient.handleResultMessage(it.second.code)
                        viewModel.fileDisplayListFlow.emit(oldList)
                        viewModel.startDownload(this@TransmitFileDownloadActivity)
                    }
                    // Same handling as the branch above, except the file is marked FILE_NOT_FOUND
                    // instead of FAIL.
                    TransmitFileResultEnum.CODE_404 -> {
                        val downloadList = viewModel.fileList
                        val oldList = downloadList.map { file -> file.copy() }.toMutableList()
                        val findFile = oldList.find { file -> file.absPath == it.first }
                        findFile?.apply {
                            if(status != UploadFileEnum.DONE_DOWNLOAD || progress!= 100f) {
                                status = UploadFileEnum.FILE_NOT_FOUND
                            }
                        }
                        //提示弹窗
                        TransmitFileHttpClient.handleResultMessage(it.second.code)
                        viewModel.fileDisplayListFlow.emit(oldList)
                        viewModel.startDownload(this@TransmitFileDownloadActivity)
                    }
                    else -> {
                        // Any other code leaves the list untouched and only asks for the next
                        // download.
                        viewModel.startDownload(this@TransmitFileDownloadActivity)
                    }
                }
            }
        }
    }


    /**
     * The typed getParcelableArrayListExtra is used on API 33 and above, and the older untyped
     * call below that. If the extra is absent, fileEntityList stays empty.
     */
    private fun initIntent() {
        needPwd = intent.getBooleanExtra("needPwd", false)
        pwd = intent.getStringExtra("pwd").toString()
        viewModel.needPwd = needPwd
        viewModel.pwd = pwd
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                "downloadList",
                FileBrowserEntity.FileEntity::class.java
            )?.let { fileList ->
                fileEntityList.addAll(formatData(fileList))
            }
        } else {
            (intent.getParcelableArrayListExtra<FileBrowserEntity.FileEntity>(
                "downloadList"
            ) as? ArrayList<FileBrowserEntity.FileEntity>)?.apply {
                fileEntityList.addAll(formatData(this))
            }
        }
    }

    /**
     * 文件数据处理
     * */
    private fun formatData(data: ArrayList<FileBrowserEntity.FileEntity>): List<FileBrowserEntity.FileEntity> {
        // Copies are edited, so the entities taken from the intent keep their original status.
        val copyList = data.map { it.copy() }.toMutableList()
        copyList.forEach{
            // Zero-byte files are marked as not downloadable before they are shown.
            if(it.fileSize == 0L) {
                it.status = UploadFileEnum.CAN_NOT_DOWNLOAD_EMPTY
            }
        }
        return copyList
    }

    private fun initData() {
        CzurFileUtils.createDownloadCzurWMAFolder(this)
        val transmitPath = File(filesDir, "CzurShareDownload")
        // Everything under filesDir/CzurShareDownload is deleted before the first render, so this
        // directory starts empty for each screen.
        transmitPath.deleteRecursively()
        updateUI(fileEntityList)
        // Seeds the view model with the intent list before onCreate calls startDownload.
        viewModel.initRefreshFileList(fileEntityList)

    }

    private fun initView() {
        open_file_browser_iv.visibility = View.VISIBLE
        user_title.setText(R.string.eshare_transmit_files_download_str)
        // Back and done both leave through stopDownloadAndFinish. Done also posts the
        // "allDownloadDone" string on the default EventBus first.
        user_back_btn.singleClick {
            viewModel.stopDownloadAndFinish(this@TransmitFileDownloadActivity)
        }
        done_tv.singleClick {
            EventBus.getDefault().post("allDownloadDone")
            viewModel.stopDownloadAndFinish(this@TransmitFileDownloadActivity)
        }
        // Used only in the toast text below: a fixed "sdcard/Download" on Android 10 and later,
        // and the public Downloads directory path before that.
        val sdPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "sdcard/Download"
        } else {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        }
        // The icon only shows a toast with the download path; it does not open any browser.
        open_file_browser_iv.singleClick {
            ToastUtils.showLong(getString(R.string.transmit_download_path_tip, "$sdPath/CzurShareDownload"))
        }
        initAdapter()
    }

    private fun initAdapter() {
        transmitFileAdapter = TransmitFileDownloadFileAdapter()
        file_list_rv.layoutManager = LinearLayoutManager(this@TransmitFileDownloadActivity)
        file_list_rv.setHasFixedSize(true)
        file_list_rv.adapter = transmitFileAdapter
        // With no item animator, each replacement of the list during progress updates is drawn
        // without change animations.
        file_list_rv.itemAnimator = null
        file_list_rv.addItemDecoration(FileListItemDecoration(dp2px(this, 14f)))
        file_list_rv.setItemViewCacheSize(20)
        transmitFileAdapter.setItemClickListener(object : TransmitFileDownloadFileAdapter.OnItemClickListener{
            override fun onDeleteClick(position: Int, filePath: String) {
                // Deletion is handed to the view model together with the adapter's current data.
                viewModel.deleteDownloadFile(this@TransmitFileDownloadActivity, filePath, transmitFileAdapter.getData())
            }

            // Only the clicked file is set back to DOWNLOADING. The copied list is emitted first,
            // and startDownload follows after a 500 ms delay.
            override fun onResumeClick(position: Int, filePath: String) {
                val oldList =  transmitFileAdapter.getData().map { fileEntity -> fileEntity.copy() }.toMutableList()
                val file = oldList.find { fileEntity -> fileEntity.absPath == filePath }
                file?.apply {
                    status = UploadFileEnum.DOWNLOADING
                }
                launch {
                    viewModel.fileDisplayListFlow.emit(oldList)
                    //重新开始下载
                    delay(500L)
                    viewModel.startDownload(this@TransmitFileDownloadActivity)
                }
            }
        })
    }

    /**
     * While any file is DOWNLOADING, empty_tips_tv is visible and the done button reads as cancel.
     * Otherwise it is invisible and the button reads as done. An empty list counts as nothing
     * downloading.
     */
    internal fun updateUI(showList: List<FileBrowserEntity.FileEntity>) {
        val hasDownloading = showList.any { it.status  == UploadFileEnum.DOWNLOADING }
        if (hasDownloading) {
            empty_tips_tv.visibility = View.VISIBLE
            done_tv.text = resources.getString(R.string.transmit_cancel_download_btn)
        } else {
            empty_tips_tv.visibility = View.INVISIBLE
            done_tv.text = resources.getString(R.string.transmit_download_done)
        }
        updateList(showList)
    }

    private fun updateList(showList: List<FileBrowserEntity.FileEntity>) {
        // setData runs in a coroutine on the main dispatcher, because updateUI is called both from
        // onCreate and from the flow collector.
        launch(Dispatchers.Main) {
            transmitFileAdapter.setData(showList)
        }
    }
}
