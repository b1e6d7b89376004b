/*
 * Lists screen-sharing devices found by the EShare SDK, connects to one, and returns its name to
 * the caller. A connection starts from a list tap, the typed code or address, or a QR scan result.
 * Each path clears the shared connection fields, runs the SDK connect on one background thread,
 * and on success calls checkPinCode. That step asks the device whether it needs a password and
 * tries a saved or scanned PIN silently; only if that fails is ShowInputDialog sent through the
 * shared flow, whose main-thread collector opens the password dialog. On success the device goes
 * into the application-wide view model, result code 20 carries DEVICE_NAME, and the screen
 * finishes.
 */
package com.meldenix.czurwma.eshare

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.BaseActivity
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.eventbusevent.EventBusEvent
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.AppClearUtils
import com.meldenix.czurwma.utils.NetConnectListenerUtil
import com.meldenix.czurwma.utils.RomUtils
import com.meldenix.czurwma.utils.Tools
import com.meldenix.czurwma.utils.WifiUtils
import com.meldenix.czurwma.utils.addNoMinusFilter
import com.meldenix.czurwma.utils.dp2px
import com.meldenix.czurwma.utils.launch
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.utils.downloadapk.UpdateUtil
import com.meldenix.czurwma.widget.MyInputDialog
import com.eshare.api.EShareAPI
import com.eshare.api.IDevice
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.callback.FindDeviceCallback
import com.eshare.api.utils.EShareException
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Minimum gap in milliseconds between accepted taps. Both the device-list guard below and
 * ConnectButtonClickListener use it.
 */
internal const val FAST_CLICK_DELAY_TIME = 800L
/**
 * Top-level, so it is shared by every instance of this screen. The list handler only updates it
 * once permission is granted. Example: an accepted tap at 1000 ms makes a tap at 1500 ms (gap 500
 * < 800) ignored, while one at 1900 ms passes.
 */
internal var lastClickTime: Long = 0

/**
 * Registers as a network listener so that onNetConnectedChange can restart the search when
 * connectivity changes.
 */
class FindDeviceActivity : StarryBaseActivity(), NetConnectListenerUtil.NetStateListener {

    // 当前连接的设备
    internal var currentDevice: Device? = null

    private var firstIn: Boolean = false

    /**
     * Internal so other classes in this package can emit. Built with defaults, so it has no
     * replay: an event emitted while nothing collects is lost, and emit suspends until the
     * collector has taken it.
     */
    internal val _uiEventFlow = MutableSharedFlow<UIEvent>()
    private val uiEventFlow = _uiEventFlow.asSharedFlow()


    /**
     * UI事件收集器
     */
    private fun setupUIEventCollector() {
        // lifecycleScope runs the collector on the main thread, so showInputDialog is safe to call
        // here even though checkPinCode and silentAuthPassword emit from IO coroutines. Collection
        // stops when the activity is destroyed.
        lifecycleScope.launch {
            // selDevice is null on the silent-auth failure path, so showInputDialog then gets an
            // empty name and falls back to deviceName for the title.
            uiEventFlow.collect { event ->
                when (event) {
                    is UIEvent.ShowInputDialog -> showInputDialog(selDevice?.name ?: "")
                    else -> {}
                }
            }
        }
    }

    /**
     *  网络监听初始化
     */
    private fun initNetListener() {
        // The listener added here is removed again in onDestroy.
        NetConnectListenerUtil.init()
        NetConnectListenerUtil.addNetListener(this)
    }

    /**
     * Runs when the screen is brought back with a new intent. It drops the device that was waiting
     * for a password from the list, closes any password dialog, and autoRefresh fires the refresh
     * listener, which calls findDevices.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logI("FindDeviceActivity.连接失败, 刷新页面")
        selDevice?.let {
            deviceAdapter.removeDevice(it)
        }
        dismissInputDialog()
        refresh_layout.autoRefresh()
    }

    /**
     * The PIN typed into the password dialog. eShareAuthPwd authenticates with it and
     * enterEShareMain copies it into the input field; clearCurrentDeviceState empties it before
     * each new connection.
     */
    internal var currentPinCode : String = ""



    /**
     * setContentView must come before initView, because the lazy view properties call findViewById
     * the first time they are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this, false)
        setContentView(R.layout.eshare_activity_find_device)
        EventBus.getDefault().register(this)
        initView()
        initData()

        setupUIEventCollector()


        // A refresh is started here only when there is no network. Other searches start from
        // onNetConnectedChange, a pull on the list, or the retry area.
        if (!NetworkUtils.isConnected()) {
            refresh_layout.autoRefresh()
        }
        initNetListener()
    }

    /**
     * The SDK is initialised with this activity the first time the property is read.
     */
    internal val mDeviceManager: IDevice by lazy {
        EShareAPI.init(this).device()
    }

    /**
     * One worker thread, so connect requests run one after another in the order they are
     * submitted. onDestroy shuts it down; execute would then throw RejectedExecutionException.
     */
    private val mExecutorService: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * Taken from the application object, so saved PIN codes and the current device outlive this
     * activity.
     */
    internal val viewModel by lazy{
        (applicationContext as CzurWMAApplication).getEshareViewModel()
}

    var netIsConnect: Boolean = true

    /**
     * Replaced by the connected device's name on success and emptied by clearCurrentDeviceState.
     * It serves as the dialog-title fallback and as the DEVICE_NAME extra in the result.
     */
    internal var deviceName : String = "eshare_czur"

    internal val deviceAdapter by lazy {
        DeviceAdapter(this)
    }

    /**
     * contactName holds the normalised input and controls the connect button. contactNameOld is
     * never reassigned here, so clearing the field sets contactName to empty and disables the
     * button.
     */
    private var contactName: String = ""
    private var contactNameOld: String = ""

    /**
     * The list device that is waiting for a password. checkPinCode sets it; dismissInputDialog,
     * clearCurrentDeviceState and a failed silent auth clear it.
     */
    private var selDevice: Device? = null

    private val scan_btn by lazy {
        findViewById<ImageView>(R.id.scan_btn)
    }
    private val user_more_btn by lazy {
        findViewById<ImageView>(R.id.user_more_btn)
    }
    private val user_back_btn by lazy {
        findViewById<ImageView>(R.id.user_back_btn)
    }
    internal val refresh_layout by lazy {
        findViewById<SmartRefreshLayout>(R.id.refresh_layout)
    }
    private val lv_devices_list by lazy {
        findViewById<ListView>(R.id.lv_devices_list)
    }
    internal val eshare_pincode by lazy {
        findViewById<EditText>(R.id.eshare_pincode)
    }
    internal val eshare_connect by lazy {
        findViewById<ImageView>(R.id.eshare_connect)
    }
    private val eshare_scaning_ll by lazy {
        findViewById<LinearLayout>(R.id.eshare_scaning_ll)
    }
    private val eshare_scan by lazy {
        findViewById<ImageView>(R.id.eshare_scan)
    }
    private val eshare_scaning by lazy {
        findViewById<TextView>(R.id.eshare_scaning)
    }
    private val red_pont_fl by lazy {
        findViewById<FrameLayout>(R.id.red_pont_fl)
    }
    private val user_title by lazy {
        findViewById<TextView>(R.id.user_title)
    }



    private fun initView() {

        // 初始化红点状态
        val app = EventBus.getDefault().getStickyEvent(EventBusEvent::class.java)
        app?.let {
            onEvent(it)
        } ?: run {
            red_pont_fl.visibility = View.GONE
        }

        logI("FindDeviceActivity.initView.viewModel.inputCode=${viewModel.getPinCode()}")

        initTitleSetting()

        changeUI(0)

        lv_devices_list?.adapter = deviceAdapter
        lv_devices_list?.dividerHeight = dp2px(this, 15f)
        // Position-based click handler. The permission check can finish after the adapter has
        // changed, which is why the device is looked up only inside the callback.
        lv_devices_list?.setOnItemClickListener{ parent, view, position, id ->
            if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME) {
                return@setOnItemClickListener
            }

            AppClearUtils.checkESharePermission(this,this, true) {
                if (it) {
                    lastClickTime = System.currentTimeMillis()
                    // The list may have been refreshed while the permission was asked for.
                    val device = deviceAdapter.getItem(position) ?: return@checkESharePermission
                    showProgressDialogEShare()
                    connectDevice(device)
                }
            }
        }

        user_more_btn?.singleClick {
            ActivityUtils.startActivity(EShareMenuActivity::class.java)
        }

        refresh_layout?.setEnableOverScrollDrag(false)
        refresh_layout?.setEnableOverScrollBounce(false)
        refresh_layout?.setEnableRefresh(true)
        refresh_layout?.setEnableNestedScroll(false)
        // The refresh indicator closes at once while the search goes on in the background;
        // changeUI shows the search state instead.
        refresh_layout?.setOnRefreshListener{
            findDevices()
            it.finishRefresh(true)
        }

        // An address connects by address, an 8-character code by PIN; other input is refused.
        eshare_connect?.setOnClickListener(ConnectButtonClickListener(FAST_CLICK_DELAY_TIME, eshare_connect!!, this))

        // changeUI makes this area clickable only in the failed state (2), so it works as a retry
        // button.
        eshare_scaning_ll?.singleClick {
            changeUI(0)
            refresh_layout?.autoRefresh()
        }

        // contactName is still empty here, so the button starts disabled.
        Tools.setViewButtonEnable(eshare_connect, contactName.isNotEmpty())

        // The watcher is attached only after this line, so the restored PIN does not update
        // contactName. onResume enables the button for it instead.
        eshare_pincode?.setText(viewModel.getPinCode())

        // The keyboard's Go action submits through the same listener as the connect button.
        eshare_pincode?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if(actionId == EditorInfo.IME_ACTION_GO){
                    eshare_connect?.performClick()
                    return true
                }
                return false
            }

        })


        // Strips spaces, upper-cases, and trims input longer than 15 by Tools.getTextLength, then
        // mirrors the result into contactName.
        eshare_pincode?.addTextChangedListener(object : TextWatcher {
            private var temp: CharSequence? = null //监听之前的内容
            private var selectionStart = 0
            private var selectionEnd = 0
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                temp = s
            }

            override fun afterTextChanged(s: Editable) {
                selectionStart = eshare_pincode?.getSelectionStart() ?: 0
                selectionEnd = eshare_pincode?.getSelectionEnd() ?: 0
                val inputValue = temp.toString().replace(" ", "")
                if (!TextUtils.isEmpty(inputValue)) {
                    if (Tools.getTextLength(inputValue) > 15) {
                        //删除多余输入的字（不会显示出来）
                        s.delete(selectionStart - 1, selectionEnd)
                        var tempSelection = selectionEnd
                        eshare_pincode?.setText(s)
                        eshare_pincode?.setSelection(tempSelection)
                    }
                    var inputStr = s.toString()
                    // setText re-enters this watcher. On the second pass the text is already
                    // upper-case with no spaces, so this branch is skipped and the recursion
                    // stops. Example: typing "ab 1" becomes "AB1".
                    if(inputStr!=inputStr.uppercase(Locale.getDefault()) || inputStr.contains(" ")){
                        inputStr=inputStr.replace(" ", "").uppercase(Locale.getDefault())
                        eshare_pincode.setText(inputStr)
                        eshare_pincode?.setSelection(eshare_pincode.text.length)
                    }


                    this@FindDeviceActivity.contactName = inputStr
                } else {
                    this@FindDeviceActivity.contactName = contactNameOld
                }
                Tools.setViewButtonEnable(eshare_connect, this@FindDeviceActivity.contactName.isNotEmpty())
            }

        })


        eshare_pincode?.addNoMinusFilter()


        scan_btn?.singleClick {
            AppClearUtils.checkCameraPermission(this,this, true) {
                openCamera()
            }
        }


        // A missing extra is treated as the normal type. INPUT focuses the field and keeps the
        // keyboard open, SCAN goes straight to the camera, and NORMAL and FIND add nothing.
        val type = intent.getStringExtra("eshareEmptyType") ?: "ESHARE_EMPTY_TYPE_NORMAL"
        logI("FindDeviceActivity.type=$type")
        when(type){
            "ESHARE_EMPTY_TYPE_NORMAL"->{

            }
            "ESHARE_EMPTY_TYPE_INPUT"->{
                eshare_pincode?.let { editText ->
                    editText.isFocusable = true
                    editText.isFocusableInTouchMode = true
                    editText.requestFocus()
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }

            }
            "ESHARE_EMPTY_TYPE_SCAN"->{
                AppClearUtils.checkCameraPermission(this,this, true) {
                    openCamera()
                }
            }
            "ESHARE_EMPTY_TYPE_FIND"->{

            }
        }



    }

    /**
     * Moves the title to the left with a fixed margin, shows the more and scan buttons, and hides
     * back, since this screen is entered without a back action.
     */
    private fun initTitleSetting() {
        val params = user_title.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.starryMargin20)
        user_title.layoutParams = params
        user_title.text = getString(R.string.title_search_devices)
        user_more_btn.visibility = View.VISIBLE
        user_back_btn.visibility = View.GONE
        scan_btn.visibility = View.VISIBLE
    }


    internal fun openCamera() {
        var isRefuseSecondPermission = false
        val requestPermissionClickTime = System.currentTimeMillis()
        // The scanner opens only when both camera and vibrate are granted. Request code 30 is the
        // one onActivityResult waits for.
        PermissionUtils.permission(
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE
        ).rationale { activity, shouldRequest ->
            shouldRequest.again(true)
            // Marks that the rationale was shown, meaning the user already refused once during
            // this request.
            isRefuseSecondPermission = true
        }
            .callback(object : PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: List<String?>) {
                    if (permissionsGranted.size == 2) {
                        // 获得了必要权限
                        val intent = Intent(this@FindDeviceActivity, EShareScanActivity::class.java)
                        startActivityForResult(intent, 30)
                    }
                }

                override fun onDenied(
                    permissionsDeniedForever: List<String?>,
                    permissionsDenied: List<String?>
                ) {
                    // Acts only on permanent denials. After a rationale it shows a message.
                    // Otherwise, a denial that arrives within CAMERA_REFUSE_TIME_THRESHOLD of the
                    // request opens the settings page; for example, a denial 120 ms after the
                    // request gives 120 < 500, so settings opens.
                    if (!permissionsDeniedForever.isEmpty()) {
                        // 勾了不在询问 或者 点击了两次拒绝
                        if (isRefuseSecondPermission) {
                            showMessage(R.string.can_not_open_camera)
                        } else if (System.currentTimeMillis() - requestPermissionClickTime < CAMERA_REFUSE_TIME_THRESHOLD) {
                            val topActivity = ActivityUtils.getTopActivity()
                            RomUtils.PermissionPageManagement.goToSetting(topActivity)
                        }
                    }
                }
            })
            .request()
    }


    private fun initData() {
        // Every 10 seconds, while BaseActivity.isActive stays true, it removes devices the adapter
        // treats as timed out.
        launch {
            while(BaseActivity.isActive){
                delay(10000)
                deviceAdapter.clearTimeOutDevices()
            }
        }

    }


    /**
     *
     * @param needClearList 是否先清空已查找到的设备
     */
    private fun findDevices(needClearList: Boolean = true) {
        // Records when the user refreshed, optionally clears the SDK's device list, and stops any
        // earlier search. After one second it empties the adapter and starts a new search.
        launch {

            deviceAdapter.userFreshListTime = System.currentTimeMillis()

            if (needClearList) mDeviceManager.clearDevices()
            mDeviceManager.stopFindDevice()
            delay(1000)
             deviceAdapter.clearAllDevices()
            mDeviceManager.findDevices(object : FindDeviceCallback {
                // SDK callbacks may arrive off the main thread, so the results are applied inside
                // runOnUiThread. An empty result keeps the scanning state (0); devices switch to
                // the list (1).
                override fun onSuccess(devices: List<Device>?) {
                    runOnUiThread {
                        if (devices.isNullOrEmpty()) {
                            changeUI(0)
                        } else {
                            deviceAdapter.setDevices(devices)
                            changeUI(1)
                        }
                    }
                }

                override fun onError(e: EShareException) {
                    runOnUiThread {
                        changeUI(2)
                    }
                }
            })
        }
    }



    /**
     * flag  0 正在搜索设备
     *     1 显示设备列表
     *     2 搜索设备失败，可点击重新搜索
     */
    internal fun changeUI(flag : Int){
        // Any flag other than 0, 1 or 2 changes nothing. States 0 and 2 share the same view but
        // differ in text and in whether it can be tapped to retry.
        when(flag){
            0->{
                eshare_scaning_ll?.visibility = View.VISIBLE
                lv_devices_list?.visibility = View.GONE
                eshare_scaning?.text = getString(R.string.eshare_scaning)
                eshare_scaning_ll?.isClickable = false
                eshare_scaning_ll?.isEnabled = false

            }
            1->{
                eshare_scaning_ll?.visibility = View.GONE
                lv_devices_list?.visibility = View.VISIBLE
            }
            2->{
                eshare_scaning_ll?.visibility = View.VISIBLE
                lv_devices_list?.visibility = View.GONE
                eshare_scaning?.text = getString(R.string.eshare_scaning_msg2)
                eshare_scaning_ll?.isClickable = true
                eshare_scaning_ll?.isEnabled = true
            }
        }
    }


    /** 连接列表中选中的设备
     * @param device 要连接的设备
     */
    internal fun connectDevice(device : Device) {
        // 清除设备状态
        clearCurrentDeviceState()
        // Connects on the executor. On success it records the device and name and moves on to
        // checkPinCode; on failure it hides the progress dialog and shows an error on the UI
        // thread.
        mExecutorService.execute {
            mDeviceManager.connectDevice(device, null, object : ConnectDeviceCallback {
                override fun onSuccess(connectedDevice: Device) {
                    currentDevice = connectedDevice
                    deviceName = connectedDevice.name
                    checkPinCode(connectedDevice)
                }

                override fun onError(e: EShareException) {
                    runOnUiThread {
                        hideProgressDialogEShare()
                        showMessage(R.string.eshare_miracast_clean_connect_error)
                    }
                }
            })
        }
    }

    /**
     * 清除当前设备连接状态
     */
    private fun clearCurrentDeviceState() {
        // Run before every connection attempt so that the name, PIN and pending device from an
        // earlier attempt cannot reach the new dialog title or the saved PIN.
        deviceName = ""
        currentDevice = null
        currentPinCode = ""
        selDevice = null
    }


    /**
     * Connects using the code typed on this screen. On success the code goes to the one-argument
     * savePinCode, the same call clearInputCode makes with an empty string.
     */
    internal fun pincodeConnectDevice(pincode : String) {
        // 清除设备状态
        clearCurrentDeviceState()
        mExecutorService.execute {

            mDeviceManager.connectDeviceWithPin(pincode, "", object : ConnectDeviceCallback {
                override fun onSuccess(connectedDevice: Device) {
                    currentDevice = connectedDevice
                    deviceName = connectedDevice.name
                    viewModel.savePinCode(pincode)
                    checkPinCode(connectedDevice)
                }

                override fun onError(e: EShareException) {
                    runOnUiThread {
                        hideProgressDialogEShare()
                        showMessage(R.string.eshare_miracast_clean_connect_error)
                    }
                }
            })
            Log.e("Jason", "pincodeConnectDevice.Thread.currentThread().getId() = ${Thread.currentThread().id}")
        }
    }


    /**
     * 清空输入的pincode
     */
    private fun  clearInputCode() {

        viewModel.savePinCode("")

        eshare_pincode?.setText("")

        Tools.setViewButtonEnable(eshare_connect,false)
    }


    /**
     * 通过设备地址连接设备
     * @param address 设备地址
     */
    internal fun connectDeviceByAddress(address : String) {
        // 清除设备状态
        clearCurrentDeviceState()

        // Same flow as connectDevice, but the device is reached by its address.
        mExecutorService.execute {

            mDeviceManager.connectDevice(address, "", object : ConnectDeviceCallback {
                override fun onSuccess(connectedDevice: Device) {
                    currentDevice = connectedDevice
                    deviceName = connectedDevice.name
                    checkPinCode(connectedDevice)
                }

                override fun onError(e: EShareException) {
                    logI("connectDeviceByAddress.onError address=$address")
                    runOnUiThread {
                        hideProgressDialogEShare()
                        showMessage(R.string.eshare_miracast_clean_connect_error)
                    }
                }
            })

        }
    }


    /**
     * Used for QR scan results. If the scan carried a PIN, silentAuthPassword tries it directly
     * instead of looking up a saved one; otherwise checkPinCode runs as for the other paths.
     */
    @SuppressLint("NotifyDataSetChanged")
    internal fun connectDeviceByNameAndAddress(address : String, name : String, password : String = "", pinCode : String = "") {
        // 清除设备状态
        clearCurrentDeviceState()

        mExecutorService.execute {
            mDeviceManager.connectDevice(address, "", object : ConnectDeviceCallback {
                override fun onSuccess(connectedDevice: Device) {
                    currentDevice = connectedDevice
                    deviceName = connectedDevice.name
                    if (pinCode.isNotEmpty()) {
                        silentAuthPassword(pinCode)
                    } else {
                        checkPinCode(connectedDevice)
                    }
                }

                override fun onError(e: EShareException) {
                    logI("connectDeviceByNameAndAddress.onError address=$address")
                    runOnUiThread {
                        hideProgressDialogEShare()
                        showMessage(R.string.eshare_miracast_clean_connect_error)
                    }
                }
            })
        }
    }


    /** EShare需要验证PinCode
     *
     */
    internal suspend fun eShareAuthPwd() : Boolean = withContext(Dispatchers.IO){

         // Tries currentPinCode in upper case and, if that is refused, retries once after 300 ms;
         // the retry's result is returned. Example: false then true gives true.
         val result=  mDeviceManager.authPassword(currentPinCode.uppercase())

        if(!result){
            delay(300)
            mDeviceManager.authPassword(currentPinCode.uppercase())
        }else{
            result
        }
    }


    /** 静默验证PINCODE
     * @param pincode 要验证的PINCODE
     */
    internal fun silentAuthPassword(pincode: String) {
        // Runs on IO. A false from checkPassword is checked again once after 500 ms; if it is
        // still false, the device is treated as needing no password, an empty PIN is saved for its
        // address, and the main screen opens.
        launch(Dispatchers.IO) {
            try{
                // 先检查设备是否需要密码
                var needPassword = mDeviceManager.checkPassword()
                // 如果检查失败，延迟500ms后重试
                if(!needPassword){
                    delay(500)
                    needPassword = mDeviceManager.checkPassword()
                }

                // 如果设备不需要密码，直接进入主界面
                if(!needPassword){
                    viewModel.savePinCode(currentDevice?.ipAddress ?: "", "")
                    enterEShareMain()
                    return@launch
                }


                // 尝试使用传入的密码进行认证
                var isPasswordValid = mDeviceManager.authPassword(pincode.uppercase())

                // 如果验证失败，延迟300ms后重试
                if (!isPasswordValid) {
                    delay(300)
                    isPasswordValid = mDeviceManager.authPassword(pincode.uppercase())
                }

                // 验证成功的话进入主界面
                if(isPasswordValid){
                    // 连接成功，保存设备pin码和地址到本地
                    viewModel.savePinCode(currentDevice?.ipAddress ?: "", pincode.uppercase())
                    enterEShareMain()
                    return@launch
                }

                // 如果静默验证失败，显示输入对话框，允许用户手动输入密码
                logI("silentAuthPassword failed, show input dialog")

                // Clearing selDevice makes the dialog title fall back to deviceName. A failed
                // silent attempt therefore leads to manual entry, not to an error.
                selDevice = null
                _uiEventFlow.emit(UIEvent.ShowInputDialog)

            }catch (e: Exception){
                e.printStackTrace()
                // 如果静默验证出现异常，提示连接失败
                runOnUiThread {
                    hideProgressDialogEShare()
                    showMessage(R.string.eshare_miracast_clean_connect_error)
                }
            }
        }
    }


    /** 输入框有内容时启用连接按钮
     */
    override fun onResume() {
        // Covers the PIN restored in initView, which was set before the TextWatcher could react to
        // it.
        super.onResume()
        eshare_pincode?.let {
            if(it.text != null && it.text.length > 0){
                Tools.setViewButtonEnable(eshare_connect,true)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logI("onActivityResult.requestCode=${requestCode},resultCode=${resultCode}")
        when(requestCode){
            30->{
                // Both the request code and the scanner's result code are 30. A missing extra
                // becomes an empty string, and an empty pinCode leads to the checkPinCode path.
                if(resultCode == 30){
                    val pinCode=data?.getStringExtra("DEVICE_PINCODE") ?:""
                    val name=data?.getStringExtra("DEVICE_NAME") ?: ""
                    val address=data?.getStringExtra("DEVICE_ADRESS") ?: ""
                    val ssid=data?.getStringExtra("DEVICE_SSID") ?: ""
                    val password=data?.getStringExtra("DEVICE_PASSWORD") ?: ""
                    logI("onActivityResult.pinCode=${pinCode},address=${address},ssid=${ssid}")
                    connectDeviceByNameAndAddress(address,name,password,pinCode)
                }
            }
        }
    }



    private fun connectDeviceWifi(address: String, ssid: String, password: String) {
        logI("connectDeviceWifi.")
        launch {
            // lastSSID is reset and the Wi-Fi list is loaded before connecting. The 300 ms pause
            // gives the Wi-Fi list time to load.
            WifiUtils.getInstance(applicationContext).lastSSID = ""
            WifiUtils.getInstance(applicationContext).loadWifiList()
            delay(300) // 等待获取wifi列表
            // The callback switches to the main thread and hides the progress dialog. Only a
            // successful join goes on to connectDeviceByAddress.
            WifiUtils.getInstance(applicationContext).connectWiFi(ssid, password) { isConnected ->
                launch(Dispatchers.Main) {
                    hideProgressDialogEShare()
                    if (isConnected) {
                        connectDeviceByAddress(address)
                    } else {
                        showMessage(R.string.eshare_miracast_clean_connect_error)
                    }
                }
            }
        }
    }


    /**
     * The one password dialog currently open. showInputDialog replaces it and dismissInputDialog
     * clears it.
     */
    private var pwdDialog : MyInputDialog? = null

    /** 检查设备是否需要pin验证
     *
     */
     internal fun checkPinCode(device : Device) {
        // Runs on IO with the same 500 ms recheck of checkPassword as silentAuthPassword. A PIN
        // saved under the device's IP address is tried silently; with none saved, the device is
        // kept in selDevice and the dialog is requested through the flow.
        launch(Dispatchers.IO) {
            try{
                // 先检查设备是否需要密码
                var needPassword = mDeviceManager.checkPassword()
                // 如果检查失败，延迟500ms后重试
                if (!needPassword) {
                    delay(500)
                    needPassword = mDeviceManager.checkPassword()
                }
                if(needPassword){
                    // An empty address string is used as the key when the device has no IP
                    // address.
                    var pinCode = viewModel.esharePreferences.getESharePinCode(currentDevice?.ipAddress ?: "")
                    if(pinCode.length > 0){
                        logI("checkPinCode: found saved password, try silent auth")
                        silentAuthPassword(pinCode)
                        return@launch
                    }

                    // 如果没有找到保存的密码，显示输入对话框
                    logI("checkPinCode: no saved password, show input dialog")
                    selDevice = device
                    _uiEventFlow.emit(UIEvent.ShowInputDialog)
                    return@launch
                }

                // 如果设备不需要密码，直接进入主界面
                viewModel.savePinCode(currentDevice?.ipAddress ?: "", "")
                enterEShareMain()

            }catch (e : Exception){
                // An exception only hides the progress dialog. No message is shown, and the screen
                // stays open for another attempt.
                e.printStackTrace()
                hideProgressDialogEShare()
            }
        }
    }


    internal fun enterEShareMain(){

        // Setting the field text touches a view, so it is posted to the UI thread because this
        // method can be called from an IO coroutine.
        if(currentPinCode.length > 0) runOnUiThread { eshare_pincode?.setText(currentPinCode.uppercase()) }

        hideProgressDialogEShare()

        // 保存当前连接的设备到ViewModel
        viewModel.currentDevice = this.currentDevice

        val data = Intent()
        data.putExtra("DEVICE_NAME", deviceName)
        this.setResult(20, data)
        this@FindDeviceActivity.finish()
    }

    internal fun dismissInputDialog(){
        // Dismissing can throw if the dialog's window is already gone; that error is ignored so
        // the references below are always cleared.
        try {
            pwdDialog?.dismiss()
        } catch (e: Exception) {

        }
        pwdDialog = null
        selDevice = null

    }

    /**
     * The title uses the given name, or deviceName when it is empty, and the message shows the
     * device's IP address.
     */
    internal fun showInputDialog(name : String) {
        val tName = if (name.isEmpty()) deviceName else name
        val title = getString(R.string.eshare_input_title, tName)
        val message = currentDevice?.ipAddress ?: ""

        val callback = object : MyInputDialog.clickCallBack {
            override fun yesClick(dialog: MyInputDialog?) {
                // An empty PIN leaves the dialog open with a toast. If the device link has
                // dropped, the dialog just closes. Otherwise the PIN is checked through
                // eShareAuthPwd; a wrong PIN shows an error and keeps the dialog open for another
                // try.
                currentPinCode = dialog?.editText?.text.toString()
                if (currentPinCode.isEmpty()) {
                    ToastUtils.showLong(R.string.eshare_pincode_null)
                    return
                } else if (!mDeviceManager.isDeviceConnect()) {
                    dismissInputDialog()
                    return
                } else if (currentPinCode.isNotEmpty()) {
                    logI("showInputDialog.yesClick")
                    launch {
                        showProgressDialogEShare()
                        if (eShareAuthPwd()) {
                            viewModel.savePinCode(currentDevice?.ipAddress ?: "", currentPinCode.uppercase())
                            dismissInputDialog()
                            enterEShareMain()
                        } else {
                            hideProgressDialogEShare()
                            showMessage(R.string.eshare_miracast_clean_pwd_error)
                        }
                    }
                }
            }

            // Cancelling stops the heartbeat service, hides the progress dialog and refreshes the
            // list before closing the dialog.
            override fun noClick(dialog: MyInputDialog?) {
                logI("showInputDialog.noClick")
                EShareHeartBeatService.stopService(this@FindDeviceActivity)
                lifecycleScope.launch{
                    hideProgressDialogEShare()
                    refresh_layout?.autoRefresh()
                }
                dismissInputDialog()
            }
        }

        val inputDialog = MyInputDialog(this, title, message, "", callback)
        inputDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        inputDialog.show()
        this.pwdDialog = inputDialog
    }

    /**
     * The executor is shut down and the SDK search is stopped and cleared before the activity is
     * torn down, so no new connect jobs or discovery results arrive afterwards.
     */
    override fun onDestroy() {
        mExecutorService.shutdown()
        mDeviceManager.clearDevices()
        mDeviceManager.stopFindDevice()
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }

        NetConnectListenerUtil.removeNetListener(this)
        super.onDestroy()
    }

    /**
     * Wrappers around the base-class progress dialog, kept internal so other classes in this
     * package can call them.
     */
    internal fun hideProgressDialogEShare(immediately: Boolean = false){
        hideProgressDialog(immediately)
    }
    internal fun showProgressDialogEShare(isDark: Boolean = false){
        showProgressDialog(isDark)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var ret = false
        // Back quits the app through exitApp and consumes the key instead of returning to an
        // earlier screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp()
            ret = true
        } else {
            ret = super.onKeyDown(keyCode, event)
        }
        return ret
    }


    companion object {
        /**
         * 相机权限请求拒绝时间阈值
         */
        private const val CAMERA_REFUSE_TIME_THRESHOLD = 500
    }


    /**
     * Delivered on the main thread, and also called directly from initView with the sticky event.
     * Event strings that match none of the three cases are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: EventBusEvent) {
        when(updateEvent.getEvent()){
            "APP_UPDATE_NO_UPDATE_INFO" -> { // APP是最新版本
                red_pont_fl.visibility = View.GONE
            }

            "APP_UPDATE_HAS_UPDATE_INFO" -> { // APP有更新包
                red_pont_fl.visibility = View.VISIBLE
            }

            "APP_UPDATE_RETRY" -> { // 重试获取服务器APP更新信息
                logI("重试更新APP_UPDATE_RETRY")
                launch{
                    UpdateUtil.retryUpdate()
                }
            }
        }
    }

    override fun onNetConnectedChange(isConnected: Boolean) {
        // Both branches refresh, which empties the adapter and starts a new search. Only a
        // restored connection also checks for updates and resets the view to the scanning state
        // first.
        if (isConnected) {
            launch(Dispatchers.Main) {
                UpdateUtil.checkUpdate()
                changeUI(0)
                refresh_layout?.autoRefresh()
            }
        } else {
            launch(Dispatchers.Main) {
                refresh_layout?.autoRefresh()
            }
        }
    }
}
