/*
 * Lists the files of one folder on the device at applicationViewModel.currentIP. The user can open
 * subfolders and move back along a tab strip of visited folders, and the chosen files go to
 * TransmitFileDownloadActivity. Each listing is fetched on the IO dispatcher with
 * TransmitFileHttpClient.getFileList and passed to handleFileList, where the first entry's result
 * code decides between showing the files and one of several status screens. Entries with no
 * thumbImageDataKey are put into fileEntityQueue for the loop that startThumbThread launches, and
 * the scroll listener fills or empties that queue depending on how fast the list moves. After
 * initAdapter, fileTabHistoryList starts with the root folder, and back navigation trims it until
 * only the root is left, after which the activity finishes.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.common.NetUrls
import com.meldenix.czurwma.eshare.adapter.FileBrowserAdapter
import com.meldenix.czurwma.eshare.adapter.FileBrowserTabAdapter
import com.meldenix.czurwma.eshare.receiver.CastStateListener
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.myentity.BrowserFileType
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

/**
 * Expects the extras rootType and fileName, and optionally needPwd and pwd; the same password
 * settings are used for every listing here and are passed on to the download screen.
 */
class TransmitChildFileBrowserActivity : StarryBaseActivity() {
    private val userBackBtn by lazy { findViewById<ImageView>(R.id.user_back_btn) }

    internal val userTitle by lazy {
        findViewById<TextView>(R.id.user_title)
    }

    internal val fileBrowserTabRv by lazy { findViewById<RecyclerView>(R.id.file_browser_tab_rv) }
    internal val fileBrowserRv by lazy { findViewById<RecyclerView>(R.id.file_browser_rv) }
    internal val applicationViewModel: EShareApplicationViewModel by lazy {
        (applicationContext as CzurWMAApplication).getEshareViewModel()
    }

    private val cancelTv by lazy { findViewById<TextView>(R.id.cancel_tv) }
    internal val startTv by lazy { findViewById<TextView>(R.id.start_tv) }
    private val fileBrowserFolderStatusTv by lazy { findViewById<TextView>(R.id.file_browser_folder_status_tv) }
    private val fileBrowserFolderStatusIv by lazy { findViewById<ImageView>(R.id.file_browser_folder_status_iv) }

    /**
     * Set by onScrolled when the list jumps more than six rows twice within 250 ms; while true,
     * the idle callback rebuilds the thumbnail queue once scrolling stops.
     */
    internal var isFastScroll = false
    /**
     * Entries that still need thumbnails; null until the first root listing arrives, then replaced
     * for each root listing.
     */
    internal var fileEntityQueue: ArrayBlockingQueue<FileBrowserEntity.FileEntity>? = null
    /**
     * First visible position at the last jump of more than six rows; the next jump is measured
     * from here.
     */
    internal var lastSixPosition = 0
    /**
     * Time of the last jump of more than six rows; a new jump within 250 ms of it counts as fast
     * scrolling.
     */
    internal var lastSixScrollTime: Long = 0
    /**
     * Top row at the last thumbnail request, so thumbnails are queued again only when the top row
     * changes.
     */
    private var previousFirstVisPosition = 0
    /**
     * Time fast scrolling was last detected; small scrolls within 300 ms after it queue no
     * thumbnails.
     */
    private var fastScrollTime: Long = 0
    private var mCastStateListener: CastStateListener? = null

    lateinit var transmitFileBrowserAdapter: FileBrowserAdapter
    lateinit var transmitFileBrowserTabAdapter: FileBrowserTabAdapter

    var parentFilePath: String = ""
    var parentFileName: String = ""
    internal var castStatus: Int = 0
    var needPwd = false
    var pwd: String = ""
    /**
     * Breadcrumb shown by the tab adapter: index 0 is the root from the intent, and the last entry
     * is the folder on screen.
     */
    var fileTabHistoryList = mutableListOf<FileBrowserEntity.FileEntity>()
    /**
     * Copy of the root listing that addImagesThumbs indexes by adapter position.
     */
    var fileDataList = arrayListOf<FileBrowserEntity.FileEntity>()
    /**
     * Job of the thumbnail loop, kept so that a rerun of startThumbThread can cancel it.
     */
    private var threadLaunch: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_bg_gray_f5)
        setContentView(R.layout.eshare_activity_child_file_browser)
        // The order matters: initIntent fills parentFilePath before initAdapter seeds the tab
        // history with it, and initAdapter sets the lateinit transmitFileBrowserAdapter before
        // initData reads it.
        initRegister()
        initIntent()
        initView()
        initAdapter()
        initData()
    }

    private fun initRegister() {
        EventBus.getDefault().register(this)
        // Cast state changes from the heartbeat service are handed to CastStatusCollector for as
        // long as this coroutine runs.
        this.launch {
            EShareHeartBeatService.castStatusChanged.collect(
                CastStatusCollector(this@TransmitChildFileBrowserActivity, this)
            )
        }

        // Back presses, including the title bar button through onBackPressed, go up one folder
        // instead of closing the screen until only the root tab is left.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                pressBackBtn()
                isEnabled = true
            }
        }
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun initIntent() {
        // Every caller gives rootType and fileName; the older fixed-roots screen gives no
        // password, which is then none.
        parentFilePath = intent.getStringExtra("rootType").toString()
        parentFileName = intent.getStringExtra("fileName").toString()
        needPwd = intent.getBooleanExtra("needPwd", false)
        pwd = intent.getStringExtra("pwd") ?: ""
    }

    private fun initView() {
        // Without an item animator, rows that are updated in place are redrawn with no change
        // animation.
        fileBrowserRv.itemAnimator = null
        userTitle.text = parentFileName
        userBackBtn.setOnClickListener {
            onBackPressed()
        }
        startTv.setOnClickListener {
            // With nothing selected there is nothing to download, so the tap is ignored.
            if (transmitFileBrowserAdapter.selectList.isEmpty()) return@setOnClickListener
            val intent = Intent(this, TransmitFileDownloadActivity::class.java)
            // The selection is copied into a new ArrayList, the type this extra takes. This screen
            // then finishes, so leaving the download screen does not come back here.
            intent.putParcelableArrayListExtra(
                "downloadList",
                ArrayList(transmitFileBrowserAdapter.selectList)
            )
            intent.putExtra("needPwd", needPwd)
            intent.putExtra("pwd", pwd)
            startActivity(intent)
            finish()
        }
        cancelTv.setOnClickListener {
            finish()
        }
    }

    private fun initData() {
        // The thumbnail loop is started before the listing is fetched, so it is already running
        // when the queue is first filled.
        startThumbThread()
        this.launch {
            transmitFileBrowserAdapter.selectedItems.setListener(
                SelectListObserver(
                    this@TransmitChildFileBrowserActivity
                )
            )
        }
        // handleFileList hides this dialog whatever code comes back.
        showProgressDialog()
        this.launch(Dispatchers.IO) {
            val result =
                TransmitFileHttpClient.getFileList(
                    parentFilePath,
                    applicationViewModel.currentIP,
                    needPwd,
                    pwd
                )
            // fileDataList is replaced rather than filled in place, so addImagesThumbs reads
            // either the old listing or the complete new one.
            fileDataList = arrayListOf<FileBrowserEntity.FileEntity>().apply {
                addAll(result)
            }

            cleanFilesQueue()
            // Push an empty entry into the old queue before replacing it
            fileEntityQueue?.offer(FileBrowserEntity.FileEntity())
            // The capacity matches the listing, so addImagesThumbs can offer one entry per file.
            // An empty listing gets capacity 1 because ArrayBlockingQueue rejects a capacity of 0.
            fileEntityQueue = if (result.isEmpty()) {
                ArrayBlockingQueue<FileBrowserEntity.FileEntity>(1)
            }else {
                ArrayBlockingQueue<FileBrowserEntity.FileEntity>(result.size)
            }
            val isStatus200 = handleFileList(result, isRoot = true)
            // handleFileList can resume before its Main-thread setData runs. The 300 ms wait and
            // the post to the RecyclerView give the new rows time to be laid out before the last
            // visible position is read; with no layout it is -1 and addImagesThumbs queues
            // nothing.
            if (isStatus200 && NetUrls.CLIENT_API_VERSION.isNotEmpty()) {
                delay(300)
                if (result.isNotEmpty() && NetUrls.CLIENT_API_VERSION.isNotEmpty()) {
                    fileBrowserRv.post {
                        fileBrowserRv.run {
                            val linearLayoutManager = layoutManager as LinearLayoutManager
                            val firstPos = 0
                            val lastPos = linearLayoutManager.findLastVisibleItemPosition()
                            addImagesThumbs(firstPos, lastPos)
                        }
                    }
                }
            }
        }
    }


    /**
     * Refills the queue with the visible rows plus one row below them, skipping rows that already
     * have a thumbImageDataKey. For firstPos 0, lastPos 7 and 20 files it checks positions 0 to 8;
     * with 8 files there is no row 8, so it stops at 7. A negative position, as RecyclerView
     * reports when no rows are visible, queues nothing.
     */
    internal fun addImagesThumbs(firstPos: Int, lastPos: Int) {
        if (firstPos < 0 || lastPos < 0) return
        // Clearing first drops requests for rows that have scrolled out of view.
        fileEntityQueue?.clear()
        for (position in (firstPos..if (lastPos + 1 <= fileDataList.size - 1) lastPos + 1 else lastPos)) {
            val fileEntity = fileDataList[position]
            if (fileEntity.thumbImageDataKey.isEmpty()) {
                fileEntityQueue?.offer(fileEntity)
            }
        }
    }

    /**
     * Starts one IO coroutine for each call and runs loadImageThumb for that entry with this
     * activity.
     */
    internal fun loadImagesThumbs(fileEntity: FileBrowserEntity.FileEntity) {
        this.launch(Dispatchers.IO) {
            loadImageThumb(fileEntity, this@TransmitChildFileBrowserActivity)
        }
    }

    private fun initAdapter() {
        // Each call installs a new layout manager and adapter, so a 404 rerun also resets the
        // scroll position and leaves the old adapter's selection behind.
        fileBrowserRv.layoutManager = LinearLayoutManager(this)
        // initAdapter runs again on a 404, so the listener of the run before goes first.
        fileBrowserRv.clearOnScrollListeners()
        fileBrowserRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs once fast scrolling settles: the queue is rebuilt for the rows now visible,
                // and the top row is recorded so onScrolled does not queue them again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isFastScroll) {
                    isFastScroll = false
                    recyclerView.run {
                        val linearLayoutManager = layoutManager as LinearLayoutManager
                        val firstPos = linearLayoutManager.findFirstVisibleItemPosition()
                        val lastPos = linearLayoutManager.findLastVisibleItemPosition()
                        cleanFilesQueue()
                        addImagesThumbs(firstPos, lastPos)

                        previousFirstVisPosition = firstPos
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstPos = linearLayoutManager.findFirstVisibleItemPosition()
                val lastPos = linearLayoutManager.findLastVisibleItemPosition()
                // Example: with lastSixPosition 10, a top row of 17 is a jump of 7. If the
                // previous jump was recorded 180 ms earlier, this counts as fast scrolling and
                // pending thumbnails are dropped.
                if (abs(firstPos - lastSixPosition) > 6) {
                    lastSixPosition = firstPos
                    if (System.currentTimeMillis() - lastSixScrollTime < 250) {
                        fastScrollTime = System.currentTimeMillis()
                        isFastScroll = true

                        cleanFilesQueue()
                    }
                    lastSixScrollTime = System.currentTimeMillis()
                } else {
                    // For small moves, thumbnails are queued only when the top row has changed and
                    // more than 300 ms have passed since fast scrolling was last seen.
                    if (previousFirstVisPosition != firstPos) {
                        if (System.currentTimeMillis() - fastScrollTime > 300) {
                            isFastScroll = false
                            addImagesThumbs(firstPos, lastPos)
                        }
                        previousFirstVisPosition = firstPos
                    }
                }
            }
        })

        // 初始化适配器
        transmitFileBrowserAdapter = FileBrowserAdapter(this, applicationViewModel.currentIP)
        fileBrowserRv.adapter = transmitFileBrowserAdapter
        transmitFileBrowserAdapter.setItemClickListener(object : FileBrowserAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, fileEntity: FileBrowserEntity.FileEntity) {
                // Only folders react in this listener; a tap on any other file type does nothing
                // here.
                if (fileEntity.fileType == BrowserFileType.FOLDER.typeName) {
                    loadFolderList(
                        fileEntity,
                        EntityLoadItemClick(this@TransmitChildFileBrowserActivity, fileEntity)
                    )
                }
            }
        })

        // Each call restarts the history at the root, to match the fresh root listing that
        // initData loads next.
        fileTabHistoryList.clear()
        fileTabHistoryList.add(
            FileBrowserEntity.FileEntity(absPath = parentFilePath, name = parentFileName)
        )

        fileBrowserTabRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        transmitFileBrowserTabAdapter = FileBrowserTabAdapter()
        fileBrowserTabRv.adapter = transmitFileBrowserTabAdapter
        transmitFileBrowserTabAdapter.setData(fileTabHistoryList)
        transmitFileBrowserTabAdapter.setItemClickListener(object: FileBrowserTabAdapter.OnItemClickListener {
            override fun onItemClick(entity: FileBrowserEntity.FileEntity) {
                // Tapping a tab reloads that folder, and TabLoadItemClick receives the result of
                // the load.
                loadFolderList(
                    entity,
                    TabLoadItemClick(this@TransmitChildFileBrowserActivity, entity)
                )
            }
        })

    }

    /**
     * Trims the history back to a folder that is already in it, or adds a folder that is not, then
     * redraws the tabs on Main.
     */
    internal fun loadFolderTabList(fileEntity: FileBrowserEntity.FileEntity) {
        this.launch(Dispatchers.IO) {
            val tab = fileTabHistoryList.find { it.absPath == fileEntity.absPath }
            if (tab != null) {
                // Example: with history [root, A, B], choosing A gives indexOf 1 and subList(0,
                // 2), which leaves [root, A].
                fileTabHistoryList =
                    fileTabHistoryList.subList(0, fileTabHistoryList.indexOf(tab) + 1)
            } else {
                fileTabHistoryList.add(fileEntity)
            }
            withContext(Dispatchers.Main) {
                updateFolderTabs(this@TransmitChildFileBrowserActivity)
            }
        }
    }

    /**
     * Shows the progress dialog and loads the folder on IO through loadFolderFiles, which receives
     * handleFinish; the default handleFinish does nothing.
     */
    private fun loadFolderList(
        fileEntity: FileBrowserEntity.FileEntity,
        handleFinish: (Boolean) -> Unit = {}
    ) {
        showProgressDialog()
        this.launch(Dispatchers.IO) {
            loadFolderFiles(fileEntity, this@TransmitChildFileBrowserActivity, handleFinish)
        }
    }

    /**
     * Resumes with true only for code 200. Every other code, an empty list included, resumes with
     * false. The UI changes are launched separately on Main, so the caller can resume
     * before they have run. A 404 for the root itself ([isRoot]) is shown like other errors, as
     * loading the root again would only repeat it.
     */
    internal suspend fun handleFileList(fileList: ArrayList<FileBrowserEntity.FileEntity>, isRoot: Boolean = false): Boolean =
        suspendCoroutine { continuation ->
            this.launch(Dispatchers.Main) {
                // This launch runs for every outcome, so the dialog opened by initData or
                // loadFolderList is closed each time.
                hideProgressDialog(true)
                fileBrowserTabRv.visibility = View.VISIBLE
                cancelTv.visibility = View.VISIBLE
                startTv.visibility = View.VISIBLE
            }
            if (fileList.isNotEmpty()) {
                // The first entry's resultEnumCode stands for the status of the whole listing.
                val errorCode = fileList[0].resultEnumCode

                if (errorCode == TransmitFileResultEnum.CODE_200.code) {
                    this.launch(Dispatchers.Main) {
                        transmitFileBrowserAdapter.setData(fileList)
                        fileBrowserFolderStatusTv.visibility = View.GONE
                        fileBrowserFolderStatusIv.visibility = View.GONE
                        if (fileList.isNotEmpty()) {
                            fileBrowserRv.post(ScrollToTopRunnable(this@TransmitChildFileBrowserActivity))
                        }
                    }
                    continuation.resume(true)
                } else if (errorCode == TransmitFileResultEnum.CODE_220.code) {
                    // Code 220 shows the switch icon and hides the start and cancel buttons, so
                    // nothing can be started from this screen.
                    this.launch(Dispatchers.Main) {
                        transmitFileBrowserAdapter.setData(arrayListOf())
                        fileBrowserFolderStatusTv.visibility = View.VISIBLE
                        fileBrowserFolderStatusIv.visibility = View.VISIBLE
                        cancelTv.visibility = View.GONE
                        startTv.visibility = View.GONE
                        fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_transmit_file_switch)
                        if (NetUrls.CLIENT_API_VERSION >= 2.toString()) {
                            fileBrowserFolderStatusTv.setText(R.string.encrypt_transmit_switch_off_new_on2)
                        } else {
                            fileBrowserFolderStatusTv.setText(R.string.eshare_transmit_file_dialog_retry_title)
                        }
                    }
                    continuation.resume(false)
                } else if (errorCode == TransmitFileResultEnum.CODE_405.code) {
                    // Code 405 marks a locked folder: the list is cleared and the lock icon and
                    // tip are shown.
                    this.launch(Dispatchers.Main) {
                        transmitFileBrowserAdapter.setData(arrayListOf())
                        fileBrowserFolderStatusTv.visibility = View.VISIBLE
                        fileBrowserFolderStatusIv.visibility = View.VISIBLE
                        cancelTv.visibility = View.GONE
                        startTv.visibility = View.GONE
                        fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_folder_locked)
                        if (NetUrls.CLIENT_API_VERSION >= 2.toString()) {
                            fileBrowserFolderStatusTv.setText(R.string.browser_folder_locked_tips_new_on2)
                        } else {
                            fileBrowserFolderStatusTv.setText(R.string.browser_folder_locked_tips)
                        }
                    }
                    continuation.resume(false)
                } else if (errorCode == TransmitFileResultEnum.CODE_404.code && !isRoot) {
                    // A 404 for a subfolder rebuilds the adapters and reloads the root from the
                    // intent, which also resets the tab history to the root.
                    this.launch(Dispatchers.Main) {
                        initAdapter()
                        initData()
                    }
                    continuation.resume(false)
                } else if (errorCode == TransmitFileResultEnum.CODE_406.code) {
                    this.launch(Dispatchers.Main) {
                        // onEvent closes this activity if a PWD_ERROR_406 event arrives.
                        showEncryptStarryChangePwd()
                    }
                    continuation.resume(false)
                } else {
                    this.launch(Dispatchers.Main) {
                        transmitFileBrowserAdapter.setData(arrayListOf())
                        fileBrowserFolderStatusTv.visibility = View.VISIBLE
                        fileBrowserFolderStatusIv.visibility = View.VISIBLE
                        cancelTv.visibility = View.GONE
                        startTv.visibility = View.GONE
                        // Any other code is shown as an empty folder while the network is
                        // connected. With no network, or with CODE_9527, the network error is
                        // shown instead.
                        if (NetworkUtils.isConnected() && fileList[0].resultEnumCode != TransmitFileResultEnum.CODE_9527.code) {
                            fileBrowserTabRv.visibility = View.INVISIBLE
                            fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_empty_folder)
                            fileBrowserFolderStatusTv.setText(R.string.browser_no_file_tips)
                        } else {
                            fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_net_error)
                            fileBrowserFolderStatusTv.setText(R.string.eshare_error_net_str)
                        }
                    }
                    continuation.resume(false)
                }
            } else {
                // An empty result carries no code, so it is shown as an empty folder and the tab
                // strip is hidden.
                this.launch(Dispatchers.Main) {
                    transmitFileBrowserAdapter.setData(arrayListOf())
                    fileBrowserFolderStatusTv.visibility = View.VISIBLE
                    fileBrowserFolderStatusIv.visibility = View.VISIBLE
                    cancelTv.visibility = View.GONE
                    startTv.visibility = View.GONE
                    fileBrowserTabRv.visibility = View.INVISIBLE
                    fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_empty_folder)
                    fileBrowserFolderStatusTv.setText(R.string.browser_no_file_tips)
                }
                continuation.resume(false)
            }
        }

    private fun pressBackBtn() {
        // With only the root tab left, back closes the screen; otherwise it opens the
        // second-to-last tab.
        if (fileTabHistoryList.size == 1) {
            finish()
        } else {
            selectPreviousTab()
        }
    }

    private fun selectPreviousTab() {
        // Example: with history [root, A, B] this loads A, and loadFolderTabList then trims the
        // history to [root, A]. The lambda ignores the Boolean it is given.
        val entity = fileTabHistoryList[fileTabHistoryList.size - 2]
        loadFolderList(entity) {
            loadFolderTabList(entity)
        }
    }

    internal fun cleanFilesQueue() {
        fileEntityQueue?.clear()
    }

    private fun startThumbThread() {
        val activity = this
        // The loop is launched from a post to the list, so it starts on the main thread after the
        // current work, such as onCreate, has finished.
        fileBrowserRv.post {
            // initData runs again on a 404; the loop of the run before ends at its next delay.
            threadLaunch?.cancel()
            threadLaunch = this.launch(Dispatchers.IO) {
                thumbThreadLoop(activity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the subscription that initRegister began, so onEvent is no longer delivered after
        // destruction.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread. Only PWD_ERROR_406 is handled, and it closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: EventBusEvent) {
        if (updateEvent.event == "PWD_ERROR_406") {
            finish()
        }
    }
}
