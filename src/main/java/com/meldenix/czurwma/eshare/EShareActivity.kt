/*
 * Runs the phone side of a screen-casting session through the EShare API: it connects to a box,
 * mirrors the screen, tracks play and full-screen state, handles the pen overlay and sends files
 * to or from the box. onCreate wires a network listener, click listeners, two heartbeat-flow
 * collectors and a cast-state callback. If nothing is playing, it then opens FindDeviceActivity. A
 * result code of 20 from that screen shows the device name, registers the client name and starts
 * EShareHeartBeatService. Play state lives in the application-wide view model and in companion
 * flags, so it outlives this screen. Stopping paths (stopMirror, disConnectDevice, the countdown
 * timeout) pause the mirror, then stop it, then close the pen.
 */
package com.meldenix.czurwma.eshare

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logD
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.common.EshareConstants
import com.meldenix.czurwma.eshare.receiver.CastStateListener
import com.meldenix.czurwma.eshare.transmitfile.TransmitFileUpLoadActivity
import com.meldenix.czurwma.eshare.view.PaintController
import com.meldenix.czurwma.eshare.view.PlaceHolderLayerController
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.NetConnectListenerUtil
import com.meldenix.czurwma.utils.PermissionUtil
import com.meldenix.czurwma.utils.RomUtils
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import com.meldenix.czurwma.viewmodel.EShareViewModel
import com.meldenix.czurwma.widget.TransmitFileDialogManager
import com.eshare.api.EShareAPI
import com.eshare.api.IDevice
import com.eshare.api.IMedia
import com.eshare.api.IScreen
import com.eshare.api.callback.MediaStateCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.Thread.sleep

/**
 * Receives cast states through CastStateListener.Callback (onCastStateChanged) and network changes
 * through NetStateListener (onNetConnectedChange).
 */
class EShareActivity : StarryBaseActivity(), CastStateListener.Callback , NetConnectListenerUtil.NetStateListener {

    /**
     * Companion members are shared by every instance and outlive any one of them, so the pen
     * controller and the session flags survive a recreated screen.
     */
    companion object {
        private const val MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 1001
        private const val REQ_CODE_START_SCREEN_MIRROR = 100
        private const val TAG = "EShareActivity"
        val ACTION_CAST_START = "com.eshare.action.mirror.connected"
        val ACTION_CAST_STOP = "com.eshare.action.mirror.disconnected"
        var mPaintController: PaintController? = null
        /**
         * Cleared by stopMirror, by the countdown timeout and by disConnectDevice.
         */
        var eshareIsRunning = false//开启了 投屏
        /**
         * onResume reads this: if it is true, the screen disconnects, shows a failure toast,
         * reopens the finder and then clears it. While it is true, file picks are ignored.
         */
        var needIntentToFindDeviceAty = false//如果出现slave 端挤压------关闭主端设备 然后跳转页面
        set(value) {
            field = value
            logTagD(TAG,"set needIntentToFindDeviceAty=$needIntentToFindDeviceAty")
        }
    }

    /**
     * The single countdown job. countDownTimer cancels the previous one before launching, so this
     * field never tracks two at once.
     */
    var job : Job? = null
    /**
     * Each heartbeat flow is collected in its own job so onDestroy can cancel both.
     */
    private var jobCastState : Job? = null
    private var jobReCastState : Job? = null
    private var mCastStateListener: CastStateListener? = null
    private var exitTime: Long = 0
    private var needIntentToFindDevice = false
    /**
     * Both getMediaState callbacks set this to false, so it clears whether the query succeeds or
     * fails.
     */
    var btnStatusFlag = false //按钮倒计时---不允许连续点击
    /**
     * When set to true, the countdown loop ends early with timeCount still positive, so no timeout
     * teardown runs. countDownTimer sets it back to false on each start.
     */
    var callBack = false//倒计时--当前从前end
    var isFullScreenState = false//当前全局状态
    /**
     * Each manager is built on first use from its own EShareAPI.init(this) call.
     */
    private val mScreenManager: IScreen by lazy { EShareAPI.init(this).screen() }
    internal val mDeviceManager: IDevice by lazy { EShareAPI.init(this).device() }
    internal val viewModel : EShareViewModel by lazy { ViewModelProvider(this)[EShareViewModel::class.java] }
    /**
     * Held by the application, so esharePlayStatus and currentDevice persist across this
     * activity's instances.
     */
    internal val applicationViewModel : EShareApplicationViewModel by lazy { (applicationContext as CzurWMAApplication).getEshareViewModel() }
    private val preference: ESharePreferences by lazy { ESharePreferences.getInstance() }
    private val user_back_btn: ImageView by lazy { findViewById(R.id.user_back_btn) }
    private val btn_mirror: Button by lazy { findViewById(R.id.btn_mirror) }
    internal val eshare_mid_btn_play: ImageView by lazy { findViewById(R.id.eshare_mid_btn_play) }
    internal val eshare_disconnect_ll: ConstraintLayout by lazy { findViewById(R.id.eshare_disconnect_cl) }
    internal val eshare_mid_play_name: TextView by lazy { findViewById(R.id.eshare_mid_play_name) }
    internal val eshare_fullscreen_ll : Group by lazy { findViewById(R.id.eshare_fullscreen_ll)}
    internal val eshare_paint_cl : Group by lazy { findViewById(R.id.eshare_paint_cl)}
    private val eshare_paint_iv : ImageView by lazy { findViewById(R.id.eshare_paint_iv)}
    private val eshare_paint_tv : TextView by lazy { findViewById(R.id.eshare_paint_tv)}
    private val eshare_main_bottom_doc_ll : LinearLayout by lazy { findViewById(R.id.eshare_main_bottom_doc_ll)}
    private val eshare_main_bottom_pic_ll : LinearLayout by lazy { findViewById(R.id.eshare_main_bottom_pic_ll)}
    private val eshare_main_bottom_vdo_ll : LinearLayout by lazy { findViewById(R.id.eshare_main_bottom_vdo_ll)}
    private val eshare_main_bottom_cam_ll : LinearLayout by lazy { findViewById(R.id.eshare_main_bottom_cam_ll)}
    internal val eshare_fullscreen_iv : ImageView by lazy { findViewById(R.id.eshare_fullscreen_iv)}
    internal val eshare_fullscreen_tv : TextView by lazy { findViewById(R.id.eshare_fullscreen_tv)}
    private val eshare_device_name_tv : TextView by lazy { findViewById(R.id.eshare_device_name_tv)}
    private val eshare_fullscreen_iv_cancel : ImageView by lazy { findViewById(R.id.eshare_fullscreen_iv_cancel)}
    internal val eshare_transmit_upload_file_cl : ConstraintLayout by lazy { findViewById(R.id.eshare_transmit_upload_file_cl)}
    internal val eshare_transmit_download_file_cl : ConstraintLayout by lazy { findViewById(R.id.eshare_transmit_download_file_cl)}
    private val download_title_tv : TextView by lazy { findViewById(R.id.download_title_tv)}
    private val upload_title_tv : TextView by lazy { findViewById(R.id.upload_title_tv)}
    internal val mMediaManager: IMedia by lazy { EShareAPI.init(this).media() }
    private var isFirstStart = true
    /**
     * Seconds left in countDownTimer; set to TIME_OUT_COUNT (8) on each start and counted down
     * once per second.
     */
    private var timeCount = 0
    /**
     * With the one-second delay per step, 8 gives about 8 s before the timeout teardown.
     */
    private val TIME_OUT_COUNT = 8
    /**
     * Replaced by the Bluetooth adapter name when BLUETOOTH_CONNECT is granted. The box sees this
     * name through setClientName, and disConnectDevice passes it too.
     */
    private var mobileName: String = Build.MODEL
    private val bgServiceChecker : BackgroundServiceChecker by lazy { BackgroundServiceChecker(this) }
    private val resolveListener = EShareResolveListener()
    private var mCastReceiver: CastReceiver? = null
    private val REQUEST_EXTERNAL_ESHARE = 1
    /**
     * checkPermissions tests only the first entry but requests both.
     */
    private val PERMISSIONS_ESHARE = arrayOf(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.RECORD_AUDIO)
    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the result API requires.
     */
    val selectFileResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        if (it.resultCode == Activity.RESULT_OK) {
            if (EShareActivity.needIntentToFindDeviceAty)return@registerForActivityResult//不能连接上不允许传输文件
            val contentIDArr = mutableListOf<Uri>()
            // A multi-select result arrives in clipData; a single pick arrives in data, and a
            // camera's photo at the Uri it was given. If all are absent, the upload screen still
            // opens, with an empty list.
            it.data?.clipData?.let { clipData->
                val itemCount = clipData.itemCount
                // Three picked files give itemCount 3, and their Uris are added at indices 0, 1, 2
                // in pick order.
                for (i in 0 until itemCount) {
                    val item = clipData.getItemAt(i)
                    val uri = item.uri!!
                    contentIDArr.add(uri)
                }
                val intent = Intent(this, TransmitFileUpLoadActivity::class.java)
                // putParcelableArrayListExtra takes an ArrayList, hence the copy of the mutable
                // list.
                intent.putParcelableArrayListExtra("fileList", ArrayList(contentIDArr))
                // RESULT_TRANSFER_FILE_CODE is received in onActivityResult but takes no action there.
                startActivityForResult(intent, EshareConstants.RESULT_TRANSFER_FILE_CODE)
            } ?: kotlin.run {
                // A picker result's own Uri wins; otherwise the Uri kept for the camera capture is
                // used.
                val fileUri = it.data?.data ?: EshareUtils.cameraUri
                fileUri?.let {
                    uri -> contentIDArr.add(uri)
                }
                val intent = Intent(this, TransmitFileUpLoadActivity::class.java)
                intent.putParcelableArrayListExtra("fileList", ArrayList(contentIDArr))
                startActivityForResult(intent, EshareConstants.RESULT_TRANSFER_FILE_CODE)
            }
        }

    }
    internal var screenFullVisible = false //全屏--隐藏顶部
    private var isConnectView = false //界面显示---连接终端界面

    /**
     * The layout must be set before initComponent, because its lazy view fields call findViewById
     * on first touch. The last call restores the play button from the shared play status.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.eshare_activity_main)
        initView()
        initNetListener()
        initComponent()
        initBeatListener()
        initBroadCastListener()
        showPlayBtnStatus(applicationViewModel.esharePlayStatus)
    }

    /**
     * Leaves mobileName as Build.MODEL when BLUETOOTH_CONNECT is not granted. It runs on the IO
     * dispatcher before setClientName.
     */
    private fun getDeviceName() {
        if(ActivityCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mobileName = bluetoothManager.adapter.name
        }
    }
    /**
     * 初始化网络监听类
     */
    private fun initNetListener(){
        // Initialises the utility before this activity registers as a listener. The listener is
        // removed in onDestroy.
        NetConnectListenerUtil.init()
        NetConnectListenerUtil.addNetListener(this)
    }
    private fun initBroadCastListener(){
        // The shared singleton is initialised with this activity, then given it as callback.
        // onDestroy unregisters the callback.
        mCastStateListener = CastStateListener.getSingleton()
        mCastStateListener?.initListener(this)
        mCastStateListener?.registerCallback(this)
    }

    private fun initBeatListener(){
        // Inside launch, this is the coroutine scope, so each collector gets both the activity and
        // the scope, in different argument orders.
        jobCastState = launch {
            EShareHeartBeatService.castStatusChanged.collect(BeatStatusCollector(this@EShareActivity, this))
        }
        jobReCastState = launch {
            EShareHeartBeatService.replyCastState.collect(BeatPlayStatusCollector(this, this@EShareActivity))
        }
    }
    /**
     * Wires every button to its handler, then decides whether the device finder must open.
     */
    private fun initComponent() {
        user_back_btn.visibility = View.VISIBLE
        user_back_btn.singleClick{ backToHome() }
        // Upload and download check the box, ask for its transfer code, then open the picker or
        // the box's folders.
        eshare_transmit_upload_file_cl.setOnClickListener(EShareUploadClickListener(FAST_CLICK_DELAY_TIME, eshare_transmit_upload_file_cl, this))
        eshare_transmit_download_file_cl.setOnClickListener(EShareDownloadClickListener(FAST_CLICK_DELAY_TIME, eshare_transmit_download_file_cl, this))
        btn_mirror.singleClick{ //按钮 连接---断开
        }
        // Play asks the box to mirror (cast request 7) under the 8 s countdown; playing, it stops.
        eshare_mid_btn_play.setOnClickListener(ESharePlayClickListener(FAST_CLICK_DELAY_TIME, eshare_mid_btn_play, this))
        // Full screen asks the box for it (cast request 8), or leaves it.
        arrayOf(eshare_fullscreen_iv,eshare_fullscreen_tv).forEach {
            it.setOnClickListener(EShareFullScreenClickListener(FAST_CLICK_DELAY_TIME, it, this))
        }
        // Disconnect, then the finder opens again.
        eshare_disconnect_ll.setOnClickListener(EShareDisconnectClickListener(FAST_CLICK_DELAY_TIME, eshare_disconnect_ll, this))
        eshare_main_bottom_doc_ll.singleClick {//文档
            selectFileResultLauncher.launch(EshareUtils.getFileIntent())
        }
        eshare_main_bottom_pic_ll.singleClick {//图片
            selectFileResultLauncher.launch(EshareUtils.getPhotoIntent())
        }
        eshare_main_bottom_vdo_ll.singleClick {//视频
            selectFileResultLauncher.launch(EshareUtils.getVideoIntent())
        }
        eshare_main_bottom_cam_ll.singleClick {//相机
            selectFileResultLauncher.launch(EshareUtils.getCameraIntent())
        }
        val multiBtns = mutableListOf(eshare_paint_iv,eshare_paint_tv)
        // Paint closes the pen when it is shown and opens it when not, however it was opened.
        multiBtns.forEach {button->
            button.setOnClickListener(PaintSingleClickListener(FAST_CLICK_DELAY_TIME, button, this))
        }
        // A missing extra falls back to "ESHARE_EMPTY_TYPE_NORMAL" before it is forwarded to the
        // finder.
        val eshareEmptyType = intent.getStringExtra("eshareEmptyType")?: "ESHARE_EMPTY_TYPE_NORMAL"
        onStatusRun(eshareEmptyType)
    }
    /**
     * When nothing is playing, this opens the finder with the empty-type extra. Either way it
     * queries the media state, and both outcomes only log and clear btnStatusFlag.
     */
    private fun onStatusRun(eshareEmptyType : String = ""){
        if (!applicationViewModel.esharePlayStatus){
            intentToFindDeviceActivity(mutableListOf(Pair("eshareEmptyType",eshareEmptyType)))
        }
        mMediaManager.getMediaState(object : MediaStateCallback {
            override fun onSuccess(
                mediaState: Int,
                position: Int,
                duration: Int,
            ) {
                logI("EShareActivity.getMediaState.onSuccess.p0=$mediaState,p1=$position,p2=$duration")
                btnStatusFlag = false
            }

            override fun onError(e: Exception?) {
                logI("EShareActivity.getMediaState.onError.p0=$e")
                btnStatusFlag = false
            }
        })
    }

    private fun initView() {}

    /**
     * Closes any existing controller first, so two never run at once. The icon is then tinted the
     * background colour on a white circle to mark the pen as active.
     */
    internal fun startPaintController(){
        stopPaintController()
        mPaintController = PaintController(applicationContext)
        eshare_paint_iv.setImageResource(R.mipmap.icon_pen_def)
        eshare_paint_iv.setColorFilter(ContextCompat.getColor(this,R.color.eshare_common_bg), android.graphics.PorterDuff.Mode.SRC_IN)
        eshare_paint_iv.background = getDrawable(R.drawable.eshare_circle_with_white)
    }
    /**
     * With no controller present, it only restores the inactive icon: white tint on a dark circle.
     */
    internal fun stopPaintController(){
        mPaintController?.close()
        mPaintController = null
        eshare_paint_iv.setImageResource(R.mipmap.icon_pen_def)
        eshare_paint_iv.setColorFilter(ContextCompat.getColor(this,R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)
        eshare_paint_iv.background = getDrawable(R.drawable.eshare_circle_with_dark)
    }
    /**
     * A false return or an exception from startScreenMirror both reset the play button and show
     * the timeout toast. Success leaves the button as it was.
     */
    internal fun startMirror() {
        logI("EShareActivity.startMirror")
        try {
            if (!mScreenManager.startScreenMirror(this, true)) {
                showPlayBtnStatus(false)
                ToastUtils.showLong(R.string.eshare_mid_timeout_text)
            }
        } catch (e : Exception) {
            showPlayBtnStatus(false)
            ToastUtils.showLong(R.string.eshare_mid_timeout_text)
        }
        logI("EShareActivity.startMirror222.viewModel.esharePlayStatus=${applicationViewModel.esharePlayStatus}")
    }

    /**
     * The UI is disabled and the state cleared before the SDK calls. The pause and stop calls,
     * with the two 100 ms sleeps, hold the calling thread for at least 200 ms. An SDK exception
     * skips closing the pen, though the button is still reset.
     */
    internal fun stopMirror() {
        applicationViewModel.esharePlayStatus = false//显示按钮---暂停
        eshareIsRunning = false
        eshare_mid_btn_play.isEnabled = false
        setViewDisable(eshare_disconnect_ll,false)
        eshare_transmit_upload_file_cl.background = getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
        eshare_transmit_upload_file_cl.isEnabled = false
        eshare_transmit_download_file_cl.background = getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp)
        eshare_transmit_download_file_cl.isEnabled = false
        eshare_mid_play_name.text = getString(R.string.eshare_mid_start_pause)
        eshare_fullscreen_ll.visibility = View.GONE
        eshare_paint_cl.visibility = View.GONE
        try {
            mScreenManager.pauseScreenMirror(this)
            sleep(100)
            mScreenManager.stopScreenMirror(this)
            sleep(100)
            stopPaintController()
        }catch (e : Exception){
            e.printStackTrace()
        }
        // Play and disconnect come back once stopped, whatever the heartbeat reports meanwhile.
        showPlayBtnStatus(false)
    }

    /**
     * Each call resets the count to 8 and replaces any running countdown. Example: if callBack
     * turns true after 3 s, the loop exits at 5 and nothing is torn down. With no callback, eight
     * one-second steps reach 0 and the mirror is stopped.
     */
    fun countDownTimer(needToast: Boolean = false) {
        timeCount = TIME_OUT_COUNT
        callBack = false
        job?.let {
            it.cancel()
            job = null
        }
        job =  launch(Dispatchers.IO) {
            while (timeCount > 0 && !callBack) {
                delay(1000)
                timeCount--
            }
            // Reached by timeout only. An early exit through callBack leaves timeCount above zero,
            // and cancelling the job also interrupts delay.
            if (timeCount <= 0) {
                try {
                    mScreenManager.pauseScreenMirror(this@EShareActivity)
                    sleep(100)
                    mScreenManager.stopScreenMirror(this@EShareActivity)
                    sleep(100)
                    // The pen's views belong to the main thread.
                    withContext(Dispatchers.Main) { stopPaintController() }
                }catch (e : Exception){
                    e.printStackTrace()
                }
                // State is cleared even when the SDK calls threw. showPlayBtnStatus launches its
                // own coroutine, so it is called here without switching to Main.
                applicationViewModel.esharePlayStatus = false
                eshareIsRunning = false
                showPlayBtnStatus(false)
                if (needToast){
                    withContext(Dispatchers.Main){
                        CountDownMirrorFailToast()()
                    }
                }
            }
        }

    }

    /**
     * 显示当前投屏按钮状态
     */
    internal fun showPlayBtnStatus(flag: Boolean) {
        launch {
            applyPlayBtnStatus(flag)
        }
    }

    /**
     * The full-screen and pen groups appear only when playing and isVisible are both true. For
     * example, playing with isVisible false still hides both.
     */
    internal fun isVisibleAllScreen(isVisible : Boolean){
        launch {
            if (applicationViewModel.esharePlayStatus && isVisible){
                eshare_fullscreen_ll.visibility = View.VISIBLE
                eshare_paint_cl.visibility = View.VISIBLE
            }else{
                eshare_fullscreen_ll.visibility = View.GONE
                eshare_paint_cl.visibility = View.GONE
            }
        }
    }
    internal fun updateFullUI(flag : Boolean){
        launch {
            applyFullUI(flag)
        }
    }

    /**
     * A disabled play button means a request is pending. onPause cancelled its countdown, so each
     * resume starts a fresh 8 s one without a toast. The transfer-support flags reset to false on
     * every resume.
     */
    override fun onResume() {
        super.onResume()
        logI("needIntentToFindDeviceAty = $needIntentToFindDeviceAty")
        if (!eshare_mid_btn_play.isEnabled){
            countDownTimer()//启动一个定时器
        }
        hasPaint()
        if (needIntentToFindDeviceAty) {
            disConnectDevice()
           ToastUtils.showLong(R.string.eshare_connect_fail)
            intentToFindDeviceActivity()
        }
        needIntentToFindDeviceAty = false
        viewModel.downloadSupport = false
        viewModel.uploadSupport = false
        logI("EShareActivity.onResume.viewModel.esharePlayStatus=${applicationViewModel.esharePlayStatus}","viewModel.currentDevice=${applicationViewModel.currentDevice}")
    }

    /**
     * A cancelled consent stops the countdown through callBack so no timeout teardown follows. The
     * finder's result code 20 means a device was chosen, and any other finder result falls through
     * to the final branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logI("onActivityResult.requestCode=$requestCode,resultCode=$resultCode")
        if (requestCode == REQ_CODE_START_SCREEN_MIRROR){
            when(resultCode){
                RESULT_OK ->{
                    logD("获取到投屏权限")
                    mScreenManager.setScreenMirrorData(this, requestCode, resultCode, data, null)
                }
                RESULT_CANCELED ->{
                    isFirstStart = true
                    logD("没有获取到投屏权限")
                    callBack = true
                    job?.cancel()
                    showPlayBtnStatus(false)
                }
            }
        }else if (requestCode == EshareConstants.RESULT_FIND_DEVICES_CODE && resultCode == 20){//连接界面
            PlaceHolderLayerController(this).initCanvas()
            isFirstStart = true
            checkAndShowNotification()
            // A missing extra shows "Starry" as the device name.
            val deviceName = data?.getStringExtra("DEVICE_NAME") ?: "Starry"
            eshare_device_name_tv.text = deviceName
            eshare_fullscreen_ll.visibility = View.GONE
            user_back_btn.visibility = View.GONE
            setViewDisable(eshare_disconnect_ll,true)
            setViewDisable(eshare_mid_btn_play,true)
            isConnectView = true
            showPlayBtnStatus(false)
            // On the IO dispatcher, the name is read first, then sent as the client name, then the
            // heartbeat service starts.
            launch(Dispatchers.IO) {
                getDeviceName()
                mDeviceManager.setClientName(mobileName)
                EShareHeartBeatService.startService(this@EShareActivity)
            }

        } else if(requestCode == EshareConstants.RESULT_TRANSFER_FILE_CODE){//文件上下传

        } else if(requestCode == EshareConstants.RESULT_CHECK_OVERLAYS_CODE){//权限
            // Without overlay permission the screen closes. With it, the start-up check from
            // onCreate runs again.
            if (!Settings.canDrawOverlays(this)) {
                logI("StarryActivity.onActivityResult.checkPermission.授权失败")
                finish()
            } else {
                onStatusRun()
            }
        }else if(requestCode == EshareConstants.RESULT_FIND_DEVICES_CODE){
            // A finder result other than 20 closes this screen only when the package name contains
            // "cloud".
            if (packageName.contains("cloud")){
                finish()
            }
        }
    }
    /**
     * For example, flag false leaves the view disabled, unclickable and at alpha 0.6. Flag true
     * restores full opacity.
     */
    internal fun setViewDisable(view : View,flag : Boolean){
        val alpha : Float = if(flag)1.0f else 0.6f
        view.apply {
            isEnabled = flag
            isClickable = flag
            setAlpha(alpha)
        }
    }
    private fun checkPermissions(){
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS_ESHARE[0]) != PackageManager.PERMISSION_GRANTED) {
            logI("申请权限" + PERMISSIONS_ESHARE[0] + "...")
            requestPermissions(PERMISSIONS_ESHARE, REQUEST_EXTERNAL_ESHARE)
        } else {
            ToastUtils.showLong("已申请权限")
            logI("已申请权限" + PERMISSIONS_ESHARE[0])
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result, for FOREGROUND_SERVICE, decides which toast appears.
        if (requestCode == REQUEST_EXTERNAL_ESHARE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                ToastUtils.showLong("已申请权限")
                logI( "已申请权限" + PERMISSIONS_ESHARE[0])
            }
            else{
                ToastUtils.showLong("申请权限失败")
                logI("申请权限失败" + PERMISSIONS_ESHARE[0])
            }
        }
    }


    /**
     * On the connected screen, Back goes through backToHome and returns false instead of taking
     * the default action.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if( keyCode == android.view.KeyEvent.KEYCODE_BACK &&  isConnectView){
            backToHome()
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
    override fun onPause() {
        super.onPause()
        // Ends a running countdown without triggering its timeout teardown, because the loop exits
        // with timeCount still above zero.
        callBack = true
        job?.cancel()
        // Pending transfer dialogs are dismissed on every pause.
        TransmitFileDialogManager.dismissAllDialog()
        hasPaint()
    }
    /**
     * 投屏中且为OPPO设备时重新开启画笔
     */
    private fun hasPaint() {
        if (applicationViewModel.esharePlayStatus && RomUtils.isOppo()){
            lifecycleScope.launch {
                this@EShareActivity.startPaintController()
                val sharedPreferences = this@EShareActivity.getSharedPreferences("brush", Context.MODE_PRIVATE)
                val edit = sharedPreferences.getBoolean("isShow",true)
                PaintController.isOpenPaint.emit(edit)
            }
        }
    }

    override fun onDestroy() {
        // Disconnects before cancelling the heartbeat collectors and unregistering the cast
        // callback, unless the screen is only being recreated (a configuration change): the new
        // one then shows the running session.
        if (!isChangingConfigurations) disConnectDevice()
        jobCastState?.cancel()
        jobReCastState?.cancel()
        mCastStateListener?.unregisterCallback(this)
        NetConnectListenerUtil.removeNetListener(this)
        super.onDestroy()

    }
    /*****************************************************************END展示方法**********************************************/
    /*****************************************************************START公共方法**********************************************/

    /**
     * 断开连接设备
     */
     internal fun disConnectDevice() {
        eshare_fullscreen_ll.visibility = View.GONE
        setViewDisable(eshare_disconnect_ll,false)
        setViewDisable(eshare_mid_btn_play,false)
        try {
            mScreenManager.pauseScreenMirror(this@EShareActivity)
            sleep(200)
            mScreenManager.stopScreenMirror(this@EShareActivity)
            sleep(200)
            if (mDeviceManager.isDeviceConnect) {
                mDeviceManager.disconnectDevice(mobileName)
            }
            stopHostBeat()
        }catch (e : Exception){
            logTagD(TAG,"===调用接口异常==$e")
            e.printStackTrace()
        }
        stopMirror()
        // Clearing the current device and play status after stopMirror leaves the shared view
        // model describing no session.
        applicationViewModel.currentDevice = null
        applicationViewModel.esharePlayStatus = false
        eshareIsRunning = false
        stopPaintController()
         job?.cancel()
    }

    /**
     * 关闭主机心跳
     */
    private fun stopHostBeat(){
        logTagD(TAG,"stopHostBeat")
        EShareHeartBeatService.stopService(this)
    }
    /**
     * 检测悬浮窗权限
     * @return Boolean
     */
    private fun checkPermission(): Boolean {
        return if (!Settings.canDrawOverlays(this)) {
            logI("StarryActivity.checkPermission.当前无权限，请授权")
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, EshareConstants.RESULT_CHECK_OVERLAYS_CODE)
            false
        } else {
            true
        }
    }
    /**
     * 投屏--回调
     */
    override fun onCastStateChanged(castState: Int) {
        logTagD(TAG,"收到回调-onCastStateChanged.castState=$castState")
        when (castState) {
            0 -> {
                hasStop = true
                stopMirror()
                return
            }

            -1 -> {
                return
            }

            1 -> {
                hasStop = false
            }
            else -> {
            }
        }
        when(castState){
            1, 2 ->{
              startPaintController()
            }
            3 ->{
                if (hasStop) stopPaintController() else startPaintController()
            }
            else ->{
                stopPaintController()
            }
        }
    }

    /**
     * Starts true, so a state of 3 before any 1 closes the pen.
     */
    var hasStop: Boolean = true


    /**
     * 这里接管投屏回调
     */
    private class CastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                ACTION_CAST_START -> {
                }
                ACTION_CAST_STOP -> {
                }
            }
        }
    }
    /**
     * The heartbeat service stops before the finder opens. Each pair becomes a string extra, an
     * empty list opens the finder with no extras, and the result returns under
     * RESULT_FIND_DEVICES_CODE.
     */
    internal fun intentToFindDeviceActivity(mutableList: MutableList<Pair<String, String>> = mutableListOf()) {
        EShareHeartBeatService.stopService(this@EShareActivity)
        if (!mutableList.isEmpty()){
            val intent = Intent(this, FindDeviceActivity::class.java)
            mutableList.forEach {
                intent.putExtra(it.first,it.second)
            }
            startActivityForResult(intent, EshareConstants.RESULT_FIND_DEVICES_CODE)
        }else{
            startActivityForResult(Intent(this, FindDeviceActivity::class.java), EshareConstants.RESULT_FIND_DEVICES_CODE)
        }
        hideProgressDialog(true)
    }
    /**
     * Acts only on API 33 and above with notifications off. The permission request runs only when
     * the dialog callback gets a non-null view.
     */
    private fun checkAndShowNotification(){
        applicationContext.let {
            val notificationPermission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                val areNotificationsEnabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
                logI("IndexActivity.checkAndShowPermission.areNotificationsEnabled=$areNotificationsEnabled")
                if (!areNotificationsEnabled) {
                    PermissionUtil.checkPermissionWithDialog(
                        it,
                        it.getString(R.string.starry_popupwindow_title),
                        it.getString(R.string.eshare_notification_permission_explain),
                        it.getString(R.string.go_setting),
                        it.getString(R.string.starry_background_start_msg_cancel)
                    ) {view ->
                        if (view != null)
                            PermissionUtil.useToolsRequestPermission(notificationPermission, NotificationPermissionCallBack())
                    }
                }
            }
        }
    }
    /**
     * Connectivity alone enables or disables both transfer buttons on the main dispatcher.
     * stopMirror also disables them, and this restores them when a connection event follows.
     */
    override fun onNetConnectedChange(isConnect: Boolean) {
        if (isConnect){
            launch(Dispatchers.Main) {
                eshare_transmit_upload_file_cl?.setBackground(getDrawable(R.drawable.eshare_circle_color_white_5dp))
                eshare_transmit_upload_file_cl.isEnabled = true
                eshare_transmit_download_file_cl?.setBackground(getDrawable(R.drawable.eshare_circle_color_white_5dp))
                eshare_transmit_download_file_cl.isEnabled = true
            }
        } else {
            launch(Dispatchers.Main) {
                eshare_transmit_upload_file_cl?.setBackground(getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp))
                eshare_transmit_upload_file_cl.isEnabled = false
                eshare_transmit_download_file_cl?.setBackground(getDrawable(R.drawable.eshare_circle_color_transparent_white_5dp))
                eshare_transmit_download_file_cl.isEnabled = false
            }
        }
    }

}
