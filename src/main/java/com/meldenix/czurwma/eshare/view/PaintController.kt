/*
 * Runs a floating pen overlay made of two windows added through WindowManager: a drawing canvas
 * window and a draggable menu window holding the pen button, a color-row toggle and seven color
 * swatches. Construction reads the "isShow" flag from the "brush" preferences to show or hide the
 * overlay. It then collects the shared isOpenPaint flow so later emissions call showPaint or
 * hidePaint. The first show inflates both windows and starts a 500 ms loop that re-reads screen
 * size and moves the menu when orientation flips. Choosing a color grows the canvas to full screen
 * and shows it; a later pen click clears it, and close cancels both coroutines and removes the
 * windows.
 */
package com.meldenix.czurwma.eshare.view

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioGroup
import com.blankj.utilcode.util.ColorUtils
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.R
import com.eshare.api.utils.DisplayUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 压感笔相关业务逻辑
 */
class PaintController(context: Context) : View.OnClickListener, View.OnTouchListener {

    /**
     * Root of the menu window; null until the first show, and together with paintCanvas it decides
     * whether the views still need inflating.
     */
    private var penMenu:View? = null
    private var mSelectColor:View? = null
    private var radioGroup:RadioGroup? = null
    private lateinit var mContext:Context
    private var paintCanvas:View? = null
    private var mPenBtn:View? = null
    private var mPixel:View? = null
    private var mPenIcon:ImageView?=null
    private var mWM: WindowManager?=null
    private var mCanvasWMParams: WindowManager.LayoutParams?=null
    private var mPenMenuWMParams: WindowManager.LayoutParams?=null
    private var paintView: AndroidMirrorPaintView?=null
    /**
     * Set by a color choice in updateColorUI and cleared by resetPainting; a pen-button click
     * reads it to choose between resetting and opening the color row.
     */
    private var isdrawing = false
    /**
     * True while the color row (radioGroup) is visible.
     */
    var isShowColorPen = false
    /**
     * Touch position inside the pen button at ACTION_DOWN; onTouch subtracts it from the raw
     * screen position to get the menu window's position.
     */
    private var penStartX:Float? = null
    private var penStartY:Float? = null
    /**
     * Refreshed by refrushScreeen and used both to park the menu on the right and as the snap
     * threshold after a drag.
     */
    private var screenWidth: Int? = 0
    private var screenHeight = 0
    private var penColor:Int? = 0
    /**
     * View id of the swatch currently drawn enlarged; 0 means none has been chosen since creation.
     */
    var lastFlag = 0
    private var clickTimeout: Long = 0
    /**
     * Touch slop in pixels; a press that moves less than this on both axes counts as a tap.
     */
    private var tapThreshold = 0
    private var clickPenDownTime: Long = 0
    private var sp: SharedPreferences? = null
    private var visibilityJob:Job?=null
    var isPenShow = false
    private var rotationJob:Job?=null
    private var penCurrentX = 0f
    private var penCurrentY = 0f
    companion object {
        /**
         * Shared by every instance; it has no replay, so a value emitted before a collector
         * subscribes is not delivered to it.
         */
        val isOpenPaint = MutableSharedFlow<Boolean>()
    }
    init{
        // Must be set before init(), which reads it to reach the window manager and preferences.
        mContext = context
        init()
        // 监听压感笔的显示状态
        visibilityJob = MainScope().launch {
            // MainScope runs on the main thread, so show and hide touch views on it; collection
            // lasts until close cancels visibilityJob.
            isOpenPaint.collect(PaintVisibilityCollector(this@PaintController))
        }
    }
    /**
     * 压感笔相关初始化
     */
    private fun init(){
        mWM = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (sp == null){
            sp = mContext.getSharedPreferences("brush", Context.MODE_PRIVATE)
        }
        // The key defaults to true, so the overlay is shown when nothing has been stored under it
        // yet.
        if (sp!!.getBoolean("isShow", true)){
            showPaint()
        }else {
            hidePaint()
        }
    }
    /**
     * 显示压感笔
     */
    fun showPaint(){
        Log.i("PaintController","PaintController.showPaint")
        // Inflation and the rotation loop run only when both views are null, so repeated calls add
        // no second windows. The VISIBLE posts here are followed by resetPainting's GONE post on
        // the canvas. The canvas therefore ends hidden with its strokes cleared, and only the menu
        // stays visible until a color is chosen.
        isPenShow = true
        // 只在首次创建时初始化
        if (paintCanvas==null&& penMenu==null) {
            initCanvas()
            initPaint()
            initSensor()
        }
        if (paintCanvas!=null&& paintCanvas!=null) {
            paintCanvas!!.post{ paintCanvas?.visibility = View.VISIBLE}
        }
        if (penMenu!=null&& penMenu!=null) {
            penMenu!!.post{ penMenu?.visibility = View.VISIBLE}
        }
        resetPainting()
    }
    /**
     * 隐藏压感笔
     */
    fun hidePaint(){
        // The windows stay attached and only become GONE, so a later show reuses them without
        // inflating again.
        isPenShow = false
        Log.i("PaintController","PaintController.hidePaint")
        if (paintCanvas!=null&& paintCanvas!=null) {
            paintCanvas!!.post{ paintCanvas?.visibility = View.GONE}
        }
        if (penMenu!=null&& penMenu!=null) {
            penMenu!!.post{ penMenu?.visibility = View.GONE}
        }
    }
    /**
     * The canvas window starts WRAP_CONTENT and hidden; only updateColorUI grows it to full
     * screen. TYPE_APPLICATION_OVERLAY needs the overlay permission, and addView throws without
     * it.
     */
    private fun initCanvas(){
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.pen_for_android_mirror, null
        )
        paintCanvas = view
        paintView = view?.findViewById(R.id.paint_view)
        mCanvasWMParams = WindowManager.LayoutParams()
        mCanvasWMParams!!.format = PixelFormat.RGBA_8888
        mCanvasWMParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        mCanvasWMParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        mCanvasWMParams!!.flags= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        mCanvasWMParams!!.type= WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        mWM?.addView(paintCanvas,mCanvasWMParams)
        paintCanvas?.post { paintCanvas?.visibility=View.GONE }
        paintView?.post { paintView?.visibility=View.GONE }
    }
    private fun initPaint(){
        // Screen size must be current before the menu's starting position is computed below.
        refrushScreeen()
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.pen_menu_for_mirror_layout, null
        )
        penMenu = view
        // 找到View
        mPenBtn = penMenu?.findViewById(R.id.pen_layout)
        mPenIcon = penMenu?.findViewById(R.id.pen_iv)
        mSelectColor = penMenu?.findViewById(R.id.select_layout)
        radioGroup = penMenu?.findViewById(R.id.color_layout)
        //LayoutParams
        mPenMenuWMParams = WindowManager.LayoutParams()
        // The screen stays on for as long as the menu window is shown; not being focusable leaves
        // key input to the windows behind.
        mPenMenuWMParams!!.flags = (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        mPenMenuWMParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        mPenMenuWMParams!!.format = PixelFormat.RGBA_8888
        mPenMenuWMParams!!.gravity = Gravity.TOP or Gravity.LEFT
        // With gravity TOP|LEFT this is the right edge. On a 1080x1920 screen the start is (1080,
        // 1152), since 1920*3/5 = 1152.
        mPenMenuWMParams!!.x = screenWidth!!//靠右侧展示
        mPenMenuWMParams!!.y = screenHeight *3/5
        mPenMenuWMParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        mPenMenuWMParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        mWM?.addView(penMenu, mPenMenuWMParams)
        //添加事件监听
        mPenBtn?.setOnTouchListener(this::onTouch)
        mPenBtn?.setOnClickListener(this::onClick)
        mSelectColor?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.red)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.white)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.black)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.green)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.yello)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.cblue)?.setOnClickListener(this::onClick)
        penMenu?.findViewById<View>(R.id.blue)?.setOnClickListener(this::onClick)
        tapThreshold = ViewConfiguration.get(mContext).scaledTouchSlop
        clickTimeout = ViewConfiguration.getTapTimeout().toLong()
    }

    /**
     * 初始化屏幕方向监测
     */
    fun initSensor() {
        // Starts as portrait, so a device already in landscape triggers one menu update on the
        // first poll.
        var isLastLandscape = false
        rotationJob = MainScope().launch {
            if (!isActive) return@launch
            delay(500)

            // Polls rather than listening; delay is cancellable, so cancelling rotationJob in
            // close ends the loop.
            while (true) {
                val rotation = getSystemRotation()

                // 0 和 2 是竖屏，1 和 3 是横屏
                val isLandscape = (rotation == 1 || rotation == 3)

                if (isLandscape != isLastLandscape) {
                    logTagD("song", "🔄 屏幕方向改变: ${if (isLandscape) "横屏" else "竖屏"} (角度=$rotation)")

                    // 立即更新
                    refrushScreeen(isLandscape)
                    // 但不重置绘画状态
                    updatePenMenu()
                    isLastLandscape = isLandscape
                }

                if (!isActive) return@launch
                delay(500)
            }
        }
    }

    /**
     * 刷新屏幕信息
     */
    fun refrushScreeen(isLand: Boolean = false) {
        // 使用原生API获取系统分辨率
        val displayMetrics = getSystemDisplayMetrics()
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        logTagD("song", "📱 屏幕尺寸更新: ${screenWidth}x${screenHeight}")
    }

    /**
     * 使用Android原生API获取系统显示指标
     */
    private fun getSystemDisplayMetrics(): DisplayMetrics {
        // A fresh DisplayMetrics holds zeros, so if both lookups yield nothing the size becomes
        // 0x0 and the menu is placed at x 0.
        val displayMetrics = DisplayMetrics()
        try {
            // 使用applicationContext获取系统分辨率
            val systemContext = mContext.applicationContext
                ?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

            systemContext?.defaultDisplay?.getMetrics(displayMetrics)
        } catch (e: Exception) {
            // 出现异常时使用默认方式
            mWM?.defaultDisplay?.getMetrics(displayMetrics)
        }
        return displayMetrics
    }

    /**
     * 获取屏幕旋转角度，使用多种方式尝试
     */
    private fun getSystemRotation(): Int {
        // The application context is tried first and this context second. If both give null, or
        // any step throws, 0 (portrait) is returned.
        return try {
            // 方式1：使用 applicationContext 获取. From Android 11 Context.display throws for a
            // context without a window, as these are, so the default display is taken from
            // DisplayManager.
            val rotation1 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (mContext.applicationContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation
            } else {
                val systemContext = mContext.applicationContext
                    ?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                systemContext?.defaultDisplay?.rotation
            }

            // 方式2：使用当前上下文获取
            val rotation2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (mContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                    ?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation
            } else {
                mWM?.defaultDisplay?.rotation
            }

            // 取非空的值，优先使用 rotation1
            rotation1 ?: rotation2 ?: 0
        } catch (e: Exception) {
            0 // 默认竖屏
        }
    }

    /**
     * 更新压感笔菜单
     */
    fun updatePenMenu() {
        // Does nothing until initPaint has created the params.
        mPenMenuWMParams?.let {
            // 更新菜单尺寸
            penMenu?.measure(0, 0)
            val menuWidth = penMenu?.measuredWidth ?: 100
            // 调整菜单位置（保持在右侧）
            it.x = (screenWidth!! - menuWidth).coerceAtLeast(0)
            it.y = screenHeight *3/5
            mWM?.updateViewLayout(penMenu, it)
            logTagD("song", "📍 菜单位置更新: (${it.x}, ${it.y})")
        }
    }
    /**
     * 获取状态
     */
    fun getBoolean(ctx: Context, key: String, defaultValue: Boolean): Boolean {
        // Opens the same "brush" file lazily, sharing sp with init.
        if (sp == null) {
            sp = ctx.getSharedPreferences("brush", Context.MODE_PRIVATE)
        }
        return sp!!.getBoolean(key, defaultValue)
    }
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v?.id==R.id.pen_layout){
            // Raw values are screen coordinates, while event.x/y are relative to the pen button.
            // For example, a finger at raw (900, 1300), pressed 30, 40 into the button, puts the
            // window at (870, 1260).
            penCurrentX = Math.abs(event!!.rawX)
            penCurrentY = Math.abs(event.rawY)
            when (event.action){
                MotionEvent.ACTION_DOWN ->{
                    penStartX = event.x
                    penStartY = event.y
                    clickPenDownTime = System.currentTimeMillis()
                }
                MotionEvent.ACTION_MOVE -> {
                    //跟随手指坐标移动
                    if (Math.abs(event.x - penStartX!!) >= tapThreshold ||
                        Math.abs(event.y - penStartY!!) >= tapThreshold){
                        mPenMenuWMParams?.x=Math.abs(penCurrentX - penStartX!!).toInt()
                        mPenMenuWMParams?.y=Math.abs(penCurrentY - penStartY!!).toInt()
                        mWM?.updateViewLayout(penMenu, mPenMenuWMParams)
                    }

                }
                MotionEvent.ACTION_UP->{
                    if (Math.abs(event.x - penStartX!!) < tapThreshold
                        && Math.abs(event.y - penStartY!!) < tapThreshold) {
                        // A tap is left unconsumed so the click listener sees it.
                        return false
                    }
                    //手指抬起，判断当前坐标更靠近哪一侧，进行靠边吸附
                    if (mPenMenuWMParams!!.x>=screenWidth!!/2){
                        mPenMenuWMParams!!.x= screenWidth!!
                    }else{
                        mPenMenuWMParams!!.x=20
                    }
                    if (mPenMenuWMParams != null) {
                        mPenMenuWMParams!!.y = Math.abs(penCurrentY - penStartY!!).toInt()
                    }
                    mWM?.updateViewLayout(penMenu,mPenMenuWMParams)
                    return true
                }
            }
        }
        return false
    }
    /**
     * 压感笔点击事件
     */
    override fun onClick(v: View?) {
        // The pen button has two outcomes: while drawing or with the row open, it clears strokes,
        // hides the canvas and collapses the row; otherwise it opens the color row.
        when (v!!.id) {
            R.id.pen_layout -> {
                if (isdrawing){
                    resetPainting()
                }else if(isShowColorPen){
                    //已经展开颜色 点击后收起颜色选项
                    resetPainting()
                }else{
                    mPenIcon?.setBackgroundResource(R.mipmap.white_back_icon)
                    //没有笔迹 展开颜色
                    showColorPens()
                }
            }
            // Each color case follows the same order: enlarge the swatch and show the full-screen
            // canvas, apply the resolved color resource to the paint view, then close the row.
            R.id.black -> {
                updateColorUI(R.id.black)
                penColor= ColorUtils.getColor(R.color.black)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.white -> {
                updateColorUI(R.id.white)
                penColor= ColorUtils.getColor(R.color.white)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.red -> {
                updateColorUI(R.id.red)
                penColor= ColorUtils.getColor(R.color.red_d54146)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.green -> {
                updateColorUI(R.id.green)
                penColor= ColorUtils.getColor(R.color.green_8ae5b1)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.yello -> {
                updateColorUI(R.id.yello)
                penColor= ColorUtils.getColor(R.color.yellow_faec94)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.cblue -> {
                updateColorUI(R.id.cblue)
                penColor= ColorUtils.getColor(R.color.blue_c)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.blue -> {
                updateColorUI(R.id.blue)
                penColor= ColorUtils.getColor(R.color.blue_a)
                if (paintView!=null) {
                    paintView?.setColor(penColor!!)
                }
                hideColorPens()
            }
            R.id.select_layout ->{
                //切换画笔颜色选项的展开状态
                if (isShowColorPen==true){
                    hideColorPens()
                }else{
                    showColorPens()
                }
            }
        }
    }
    /**
     * 展开颜色选项
     */
    private fun showColorPens(){
        // The icon switches to the cancel image to signal that the next pen click resets; the
        // toggle is hidden while the row is open.
        isShowColorPen=true
        radioGroup?.visibility = View.VISIBLE
        mPenIcon?.setBackgroundResource(R.mipmap.icon_draw_cancel)
        hideSelectButton()
    }
    /**
     * 关闭颜色选项
     */
    private fun hideColorPens(){
        // Leaves the pen icon and isdrawing unchanged, so after a color choice the next pen click
        // still resets.
        isShowColorPen=false
        radioGroup?.visibility = View.GONE
    }
    /**
     * 展开选择按钮
     */
    private fun showSelectButton(){
        // View.findViewById matches the view itself first, so this targets mSelectColor, which was
        // found by the same id.
        mSelectColor?.findViewById<View>(R.id.select_layout)?.visibility=View.VISIBLE
    }
    private fun hideSelectButton(){
        mSelectColor?.findViewById<View>(R.id.select_layout)?.visibility=View.GONE
    }
    /**
     * 更改颜色选择的显式
     * @param flag 颜色Id
     */
    private fun updateColorUI(flag:Int){
        // Only one swatch is enlarged at a time: the new one gets the size computed from 25 and
        // the previous one goes back to the size from 20; choosing the same swatch again leaves it
        // enlarged.
        isdrawing=true
        //将当前选中的颜色进行一个放大
        penMenu?.findViewById<View>(flag)?.layoutParams?.width= DisplayUtils.dip2px(mContext, 25f)
        penMenu?.findViewById<View>(flag)?.layoutParams?.height= DisplayUtils.dip2px(mContext, 25f)
        if (lastFlag!=0&&lastFlag!=flag){
            penMenu?.findViewById<View>(lastFlag)?.layoutParams?.width= DisplayUtils.dip2px(mContext, 20f)
            penMenu?.findViewById<View>(lastFlag)?.layoutParams?.height= DisplayUtils.dip2px(mContext, 20f)
        }
        lastFlag = flag
        // A full-screen canvas lets strokes cover the whole display. While visible, this window
        // takes touches everywhere, since it is not marked untouchable.
        mCanvasWMParams?.width=WindowManager.LayoutParams.MATCH_PARENT
        mCanvasWMParams?.height= WindowManager.LayoutParams.MATCH_PARENT
        mWM?.updateViewLayout(paintCanvas,mCanvasWMParams)
        paintCanvas?.post { paintCanvas?.visibility=View.VISIBLE }
        paintView?.post { paintView?.visibility=View.VISIBLE }
        showSelectButton()
    }
    /**
     * 重置绘图面板
     */
    private fun resetPainting(){
        Log.i("PaintController","PaintController.resetPainting")
        // Clears strokes first, then hides the canvas; the canvas params stay MATCH_PARENT while
        // it is hidden.
        paintView?.reset()

        paintCanvas?.post { paintCanvas?.visibility=View.GONE }
        paintView?.post { paintView?.visibility=View.GONE }
        hideColorPens()
        mPenIcon?.setBackgroundResource(R.mipmap.icon_pen_def)
        isdrawing = false
        hideSelectButton()
        // lastFlag is kept, so the next color choice still knows which swatch to shrink.
        if (lastFlag!=0){
            radioGroup?.clearCheck()
            penMenu?.findViewById<View>(lastFlag)?.layoutParams?.width= DisplayUtils.dip2px(mContext, 20f)
            penMenu?.findViewById<View>(lastFlag)?.layoutParams?.height= DisplayUtils.dip2px(mContext, 20f)
        }
    }
    fun close(){
        Log.i("PaintController","PaintController.close")
        try {
            // Both coroutines are cancelled before the windows are removed so no later show or
            // rotation update touches detached views; errors such as removing windows that were
            // never added are caught and printed.
            visibilityJob?.cancel()
            rotationJob?.cancel()
            mWM?.removeViewImmediate(penMenu)
            mWM?.removeViewImmediate(paintCanvas)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    
    fun show() {
        Log.i("PaintController","PaintController.show")
        // Same as showPaint but without resetPainting, so the canvas is left visible along with
        // any existing strokes and color state.
        isPenShow = true
        if (paintCanvas==null&& penMenu==null) {
            initCanvas()
            initPaint()
            initSensor()
        }
        if (paintCanvas!=null&& paintCanvas!=null) {
            paintCanvas!!.post{ paintCanvas?.visibility = View.VISIBLE}
        }
        if (penMenu!=null&& penMenu!=null) {
            penMenu!!.post{ penMenu?.visibility = View.VISIBLE}
        }
    }
}
