package com.meldenix.czurwma.eshare.transmitfile

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.common.TransmitFileEntity
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.eshare.EshareUtils
import com.meldenix.czurwma.eshare.adapter.TransmitFileAdapter
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.utils.dp2px
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.viewmodel.TransmitFileUploadViewModel
import com.meldenix.czurwma.widget.FileListItemDecoration

/**
 * The upload screen: the files picked on the cast screen ("fileList" Uris) are sent to the box
 * one after another. Each job of the view model uploads one file; its result marks the row and
 * the next file starts.
 */
class TransmitFileUpLoadActivity : StarryBaseActivity() {
    private val user_back_btn: ImageView by lazy { findViewById(R.id.user_back_btn) }
    private val user_title: TextView by lazy { findViewById(R.id.user_title) }
    private val file_list_rv: RecyclerView by lazy { findViewById(R.id.file_list_rv) }
    private val empty_tips_tv: TextView by lazy { findViewById(R.id.empty_tips_tv) }
    private val done_tv: TextView by lazy { findViewById(R.id.done_tv) }
    private val add_file_iv: ImageView by lazy { findViewById(R.id.add_file_iv) }

    val viewModel: TransmitFileUploadViewModel by lazy {
        ViewModelProvider(this).get(TransmitFileUploadViewModel::class.java)
    }
    private val transmitFileAdapter = TransmitFileAdapter()

    internal val fileList: List<Uri> by lazy {
        intent.getParcelableArrayListExtra<Uri>("fileList") ?: arrayListOf()
    }

    /** More files, picked as on the cast screen, join the queue. */
    private val addFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uris = mutableListOf<Uri>()
        it.data?.clipData?.let { clipData ->
            for (i in 0 until clipData.itemCount) uris.add(clipData.getItemAt(i).uri)
        } ?: it.data?.data?.let { uri -> uris.add(uri) }
        if (uris.isNotEmpty()) launch { viewModel.addFileUris(this@TransmitFileUpLoadActivity, uris) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.eshare_activity_transmit_upload_file)
        initView()
        initRegister()
        viewModel.initRefreshList(this, fileList.toMutableList())
        viewModel.startUpload(this)
    }

    private fun initView() {
        user_title.setText(R.string.eshare_transmit_files_upload_str)
        user_back_btn.singleClick { viewModel.stopUploadAndFinish(this) }
        done_tv.singleClick { viewModel.stopUploadAndFinish(this) }
        add_file_iv.singleClick { addFileLauncher.launch(EshareUtils.getFileIntent()) }
        file_list_rv.layoutManager = LinearLayoutManager(this)
        file_list_rv.itemAnimator = null
        file_list_rv.addItemDecoration(FileListItemDecoration(dp2px(this, 14f)))
        file_list_rv.adapter = transmitFileAdapter
        transmitFileAdapter.setItemClickListener(object : TransmitFileAdapter.OnItemClickListener {
            override fun onDeleteClick(position: Int, filePath: String) {
                viewModel.deleteFile(this@TransmitFileUpLoadActivity, filePath, transmitFileAdapter.getData())
            }

            override fun onResumeClick(position: Int, filePath: String) {
                val list = viewModel.fileList.map { it.copy() }.toMutableList()
                list.find { it.filePath == filePath }?.status = UploadFileEnum.UPLOADING
                launch {
                    viewModel.fileDisplayListFlow.emit(list)
                    viewModel.startUpload(this@TransmitFileUpLoadActivity)
                }
            }
        })
    }

    private fun initRegister() {
        launch {
            viewModel.displayProgressDialogFlow.collect { show ->
                if (show) showProgressDialog() else hideProgressDialog()
            }
        }
        // Each list the view model emits becomes its queue, so added, resumed and restarted
        // files are uploaded.
        launch {
            viewModel.fileDisplayListFlow.collect { list ->
                viewModel.fileList = list.map { it.copy() }.toMutableList()
                updateUI(viewModel.fileList)
            }
        }
        launch {
            viewModel.finishUploadFilePathAndResult.collect { (filePath, result) ->
                logI("finishUploadFilePathAndResult = path $filePath resultCode $result")
                val list = viewModel.fileList.map { it.copy() }.toMutableList()
                val file = list.find { it.filePath == filePath }
                when (result) {
                    TransmitFileResultEnum.CODE_200, TransmitFileResultEnum.CODE_202 -> file?.apply {
                        status = UploadFileEnum.DONE_UPLOAD
                        progress = 100f
                    }
                    TransmitFileResultEnum.CODE_9529 -> file?.status = UploadFileEnum.FILE_NOT_FOUND
                    TransmitFileResultEnum.CODE_9527 -> {
                        // The box stays unreachable: everything pending waits for a reconnect.
                        list.filter { it.status == UploadFileEnum.UPLOADING }.forEach { it.status = UploadFileEnum.FAIL }
                        viewModel.fileList = list
                        viewModel.fileDisplayListFlow.emit(list)
                        viewModel.showReconnectUploadDialog(this@TransmitFileUpLoadActivity) { reconnect ->
                            if (reconnect) launch { viewModel.restartUpload(this@TransmitFileUpLoadActivity) }
                        }
                        return@collect
                    }
                    else -> file?.status = UploadFileEnum.FAIL
                }
                viewModel.fileList = list
                viewModel.fileDisplayListFlow.emit(list)
                viewModel.startUpload(this@TransmitFileUpLoadActivity)
            }
        }
    }

    private fun updateUI(showList: List<TransmitFileEntity>) {
        // While a file is still uploading the tip shows and done reads as cancel.
        val hasUploading = showList.any { it.status == UploadFileEnum.UPLOADING }
        empty_tips_tv.visibility = if (hasUploading) View.VISIBLE else View.INVISIBLE
        done_tv.setText(if (hasUploading) R.string.transmit_cancel_upload_btn else R.string.transmit_upload_done)
        transmitFileAdapter.setData(showList)
    }
}
