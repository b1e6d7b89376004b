/*
 * Lists the top-level folder groups of the connected device's file-transfer server and opens a
 * child browser for the one the user taps. onCreate wires the event bus and cast-status collector,
 * the back button, then initData, which fetches the root list on the IO dispatcher and fills the
 * RecyclerView on the main thread. A tap on a folder needing a password checks the device's share
 * switch, a per-device lockout window, any saved password and then a password dialog.
 * Wrong-password counts, lock time and the saved password live in ESharePreferences keyed by the
 * current device. An "allDownloadDone" event on the default EventBus closes the screen.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.common.NetUrls
import com.meldenix.czurwma.eshare.adapter.FileRootBrowserAdapter
import com.meldenix.czurwma.myentity.RootFileListEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.lastClickTime
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 模块说明：参考文件路径浏览
 */
class TransmitFileRootBrowserActivity : StarryBaseActivity() {

    /**
     * Supplies currentIP for every server request and currentDevice as the key for all password
     * and lockout preferences.
     */
    private val applicationViewModel: EShareApplicationViewModel by lazy { (application as CzurWMAApplication).getEshareViewModel() }

    /**
     * These views resolve on first access, so they must not be read before setContentView in
     * onCreate.
     */
    private val userBackBtn by lazy { findViewById<ImageView>(R.id.user_back_btn) }
    private val userTitle by lazy { findViewById<TextView>(R.id.user_title) }
    private val rootFileRv by lazy { findViewById<RecyclerView>(R.id.root_file_rv) }

    private val fileBrowserFolderStatusTv by lazy { findViewById<TextView>(R.id.file_browser_folder_status_tv) }
    private val fileBrowserFolderStatusIv by lazy { findViewById<ImageView>(R.id.file_browser_folder_status_iv) }
    private val eshareTopBarBgRl by lazy { findViewById<RelativeLayout>(R.id.eshare_layout_top_bar_rl) }
    private val fileBrowserBgRl by lazy { findViewById<ConstraintLayout>(R.id.file_browser_bg_rl) }

    /**
     * Created with the activity; its click listener and data are only attached inside initData
     * once the root list has loaded.
     */
    val adapter = FileRootBrowserAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.eshare_activity_file_browser)
        // Runs after setContentView because the status collector and initView touch the lazy
        // views.
        initRegister()
        initView()
        initData()
    }

    private fun initRegister() {
        EventBus.getDefault().register(this)
        launch {
            EShareHeartBeatService.castStatusChanged.collect {
                // When the status flow emits 5, the list is hidden, the error image and text are
                // shown, and both bars are repainted white with dark icons and text; nothing in
                // this screen switches them back.
                if (it == 5) {
                    rootFileRv.visibility = View.GONE
                    fileBrowserFolderStatusTv.visibility = View.VISIBLE
                    fileBrowserFolderStatusIv.visibility = View.VISIBLE
                    eshareTopBarBgRl.background = null
                    fileBrowserBgRl.background = null
                    eshareTopBarBgRl.setBackgroundColor(resources.getColor(R.color.white))
                    fileBrowserBgRl.setBackgroundColor(resources.getColor(R.color.white))
                    userBackBtn.setColorFilter(resources.getColor(R.color.black_22), PorterDuff.Mode.SRC_IN)
                    userTitle.setTextColor(resources.getColor(R.color.black_2a))
                    setStatusBarColor(R.color.white)
                    BarUtils.setStatusBarLightMode(this@TransmitFileRootBrowserActivity, true)
                    fileBrowserFolderStatusIv.setImageResource(R.mipmap.ic_net_error)
                    fileBrowserFolderStatusTv.setText(R.string.eshare_error_net_str)
                }
            }
        }
    }
    private fun initView() {
        userTitle.setText(R.string.eshare_transmit_files_download_str)
        userBackBtn.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // Ignores a click within 350 ms of the shared lastClickTime unless the view is
            // Checkable; e.g. last click at 1000, click at 1200 gives 200, so it is dropped, while
            // a click at 1400 passes and records 1400.
            if (!(currentTime - lastClickTime > 350L || it is Checkable)) {
                return@setOnClickListener
            } else {
                lastClickTime = currentTime
            }
            finish()
        }
    }

    private fun initData() {
        // The root-list request is blocking, so it runs off the main thread.
        launch(Dispatchers.IO) {
            var rootGroupItemList: MutableList<RootFileListEntity.RootGroupItem> = mutableListOf()
            val currentIP = applicationViewModel.currentIP
            val rootListResultEntity = TransmitFileHttpClient.getRootList(currentIP)
            // A 200 result shows the server's groups, and null content becomes an empty group
            // list, which yields an empty display list; any other code falls back to the fixed
            // six-item list.
            if (rootListResultEntity.code == TransmitFileResultEnum.CODE_200.code) {
                val gson = Gson()
                val rootGroupDataSource = rootListResultEntity.content?: RootFileListEntity.RootGroupResponse(emptyList())

                // 展示的数据
                rootGroupItemList = formatListData(rootGroupDataSource)
            }else {
                rootGroupItemList = makeFixedRootGroupItemList()
            }
            // Views and the adapter may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                val layoutManager = LinearLayoutManager(this@TransmitFileRootBrowserActivity)
                rootFileRv.layoutManager = layoutManager

                adapter.setItemClickListener(object : FileRootBrowserAdapter.OnItemClickListener{
                    override fun onItemClick(position: Int, fileEntity: RootFileListEntity.RootGroupItem) {
                        // Password-protected folders must first pass the share-switch, lockout and
                        // password checks; others only need the server to respond.
                        if (fileEntity.needPwd) {
                            if (!NetworkUtils.isConnected()) {
                                ToastUtils.showLong(R.string.eshare_error_net_str)
                                return
                            }
                            launch(Dispatchers.IO) {
                                val resultEntity = TransmitFileHttpClient.getStarryTransmitSwitchStatus(applicationViewModel.currentIP)
                                // A false result ends this coroutine without opening anything.
                                if (!TransmitFileHttpClient.handleResultMessage(resultEntity.code, true)) {
                                    return@launch
                                }
                                withContext(Dispatchers.Main) {
                                    if (resultEntity.content?.enableShareFile == true) {
                                        val encryptLockedTime = ESharePreferences.getInstance().getEncryptLockedTime(applicationViewModel.currentDevice)!!
                                        val currentTime = System.currentTimeMillis()
                                        // The lock time is stored as a string; an empty value
                                        // gives a duration of 0, treated as never locked.
                                        val encryptDuration = if (encryptLockedTime.isNotEmpty()) currentTime - encryptLockedTime.toLong() else 0L
                                        // 12*60*60*1000 is 43,200,000 ms. Locked at T and tapped
                                        // at T+1 h gives 3,600,000, which shows the lock dialog;
                                        // if the stored time reads back as "0", the duration
                                        // equals the current epoch time and passes.
                                        if (encryptDuration >= 12*60*60*1000 || encryptDuration == 0L) {
                                            // The inn label lets a successful saved-password check
                                            // leave just this coroutine without showing the
                                            // dialog.
                                            launch inn@ {
                                                val encryptPwd = ESharePreferences.getInstance().getEncryptPwd(applicationViewModel.currentDevice)!!
                                                if (encryptPwd.isNotEmpty()) {
                                                    // 如果有保存密码，进行验证，验证成功则直接进入
                                                    val checkPwdSuccess = checkEncryptPwd(encryptPwd, fileEntity, true)
                                                    if (checkPwdSuccess) {
                                                        return@inn
                                                    }
                                                }
                                                // 没有保存密码或者保存的密码验证失败，要求输入密码
                                                TransmitFileDialogManager.showEncryptPwdDialog(this@TransmitFileRootBrowserActivity) { pwd ->
                                                    if (!NetworkUtils.isConnected()) {
                                                        ToastUtils.showLong(R.string.eshare_error_net_str)
                                                        return@showEncryptPwdDialog
                                                    }
                                                    // 验证输入密码
                                                    if (pwd.isNotEmpty()) {
                                                        // The dialog callback is not a suspend function, so
                                                        // the check gets its own coroutine.
                                                        launch {
                                                            checkEncryptPwd(pwd, fileEntity)
                                                        }
                                                    }
                                                }
                                            }
                                        }else {
                                            // 加密数字输错3次后，12小时内不能再浏览加密文件
                                            TransmitFileDialogManager.showEncryptLockedDialog(applicationViewModel.currentDevice, this@TransmitFileRootBrowserActivity)
                                            return@withContext
                                        }
                                    }else {
                                        //  CLIENT_API_VERSION >= 2
                                        if (NetUrls.CLIENT_API_VERSION.compareTo("2") >= 0) {
                                            ToastUtils.showLong(R.string.encrypt_transmit_switch_off_new_on2)
                                        }else {
                                            ToastUtils.showLong(R.string.encrypt_transmit_switch_off)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reachability is confirmed before opening the child browser; failure
                            // is reported through the generic CODE_9527 message.
                            launch(Dispatchers.IO) {
                                val currentIP = applicationViewModel.currentIP
                                val checkServerSuccess = TransmitFileHttpClient.checkServer(currentIP)
                                if (checkServerSuccess) {
                                    intentToChildBrowserActivity(fileEntity)
                                }else {
                                    TransmitFileHttpClient.handleResultMessage(TransmitFileResultEnum.CODE_9527.code, true)
                                }
                            }
                        }
                    }
                })
                // The listener is set before the adapter is attached so the first rows are already
                // clickable.
                rootFileRv.adapter = adapter

                adapter.setData(rootGroupItemList)
            }
        }
    }

    // 验证密码
    private suspend fun checkEncryptPwd(pwd: String, fileEntity: RootFileListEntity.RootGroupItem, justCheck: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when the server content reports checkRes true. Codes other than 200
        // and 406 are shown through handleResultMessage and change no stored state, while 200 and
        // 406 both fall through to the success and failure handling.
        val checkResultEntity = TransmitFileHttpClient.checkEncryptPwd(applicationViewModel.currentIP, pwd, fileEntity.rootKey)
        // Missing content counts as a failed check.
        val checkPwdSuccess = checkResultEntity.content?.checkRes?:false
        if (checkResultEntity.code != TransmitFileResultEnum.CODE_200.code && checkResultEntity.code != TransmitFileResultEnum.CODE_406.code) {
            TransmitFileHttpClient.handleResultMessage(checkResultEntity.code, true)
        }else if (checkPwdSuccess) {
            // 加密数字输对后清零
            ESharePreferences.getInstance().setEncryptLockedTime(applicationViewModel.currentDevice, 0)
            ESharePreferences.getInstance().setPwdWrongTimes(applicationViewModel.currentDevice, 0)
            ESharePreferences.getInstance().setEncryptPwd(applicationViewModel.currentDevice, pwd)
            withContext(Dispatchers.Main) { intentToChildBrowserActivity(fileEntity, pwd) }
        }else {
            // Any failed check removes the saved password so the next tap asks again.
            ESharePreferences.getInstance().setEncryptPwd(applicationViewModel.currentDevice, "")
            if (!justCheck) {
                // 加密数字输错，累计输错数加+1
                val pwdWrongTimesStr = ESharePreferences.getInstance().getPwdWrongTimes(applicationViewModel.currentDevice)!!
                // An empty stored count is read as 0.
                var pwdWrongTimes = if (pwdWrongTimesStr.isNotEmpty()) Integer.parseInt(pwdWrongTimesStr) else 0
                pwdWrongTimes += 1
                ESharePreferences.getInstance().setPwdWrongTimes(applicationViewModel.currentDevice, pwdWrongTimes)
                // The third consecutive wrong entry starts the 12-hour lockout; e.g. a stored
                // count of 2 plus this failure gives 3.
                if (pwdWrongTimes >= 3) {
                    ESharePreferences.getInstance().setEncryptLockedTime(applicationViewModel.currentDevice, System.currentTimeMillis())
                    withContext(Dispatchers.Main) {
                        TransmitFileDialogManager.showEncryptLockedDialog(applicationViewModel.currentDevice, this@TransmitFileRootBrowserActivity)
                    }
                }else {
                    // The count is read back from preferences and the remaining tries shown as 3
                    // minus it; after the first failure, 3 - 1 shows 2.
                    val pwdWrongTimesStr = ESharePreferences.getInstance().getPwdWrongTimes(applicationViewModel.currentDevice)!!
                    val pwdWrongTimes = if (pwdWrongTimesStr.isNotEmpty()) Integer.parseInt(pwdWrongTimesStr) else 0
                    withContext(Dispatchers.Main) {
                        ToastUtils.showLong(getString(R.string.encrypt_pwd_error, (3 - pwdWrongTimes).toString()))
                    }
                }
            }
        }
        // The result matters only to the saved-password path, which skips the dialog on true.
        checkPwdSuccess
    }

    // 去往子文件夹浏览界面
    private fun intentToChildBrowserActivity(fileEntity: RootFileListEntity.RootGroupItem, pwd: String = "") {
        // Passes the folder key, display name, protection flag and password to the child browser;
        // pwd is empty for unprotected folders.
        Intent(this, TransmitChildFileBrowserActivity::class.java).also {
            it.putExtra("rootType", fileEntity.rootKey)
            it.putExtra("fileName", fileEntity.name)
            it.putExtra("needPwd", fileEntity.needPwd)
            it.putExtra("pwd", pwd)
            startActivity(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: String) {
        // Any post of the exact string "allDownloadDone" on the default bus closes this screen.
        if (updateEvent == "allDownloadDone") {
            finish()
        }
    }

    /**
     * Fallback when the root-list request fails. None of these entries require a password, and the
     * Root-Line entry with an empty name uses the same key formatListData inserts between groups.
     */
    private fun makeFixedRootGroupItemList(): MutableList<RootFileListEntity.RootGroupItem> {
        val rootItemList = mutableListOf<RootFileListEntity.RootGroupItem>()
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Local", false, getString(R.string.local_files)))
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Download", false, getString(R.string.download_files)))
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Share", false, getString(R.string.eshare_title)))
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Line", false, ""))
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Meeting", false, getString(R.string.meeting_record)))
        rootItemList.add(RootFileListEntity.RootGroupItem("Root-Picture", false, getString(R.string.photo)))
        return rootItemList
    }

    private fun formatListData(rootGroupResponse: RootFileListEntity.RootGroupResponse): MutableList<RootFileListEntity.RootGroupItem> {
        val rootItemList = rootGroupResponse.rootGroup
        // 展示的数据
        val rootGroupItemList = mutableListOf<RootFileListEntity.RootGroupItem>()
        // Flattens the groups in order, adding a Root-Line item after every group but the last.
        // Groups [[A,B],[C]] give A, B, Line, C; an empty middle group still adds its line, so
        // [[A],[],[C]] gives A, Line, Line, C.
        rootItemList.forEachIndexed { index, groupItems ->
            // 每一组
            groupItems.forEach {
                // A Root-Encrypt folder is listed only when it requires a password.
                if (it.rootKey == "Root-Encrypt" && !it.needPwd) {
                    // 加密文件夹不要求密码时不展示
                } else {
                    // 如果没有加密文件夹，或者如果有加密文件夹，且要求密码
                    rootGroupItemList.add(it)
                }
            }
            if (index != rootItemList.size - 1) {
                rootGroupItemList.add(RootFileListEntity.RootGroupItem("Root-Line", false))
            }
        }
        return rootGroupItemList
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check keeps unregister from running when the bus has no registration
        // for this activity.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
