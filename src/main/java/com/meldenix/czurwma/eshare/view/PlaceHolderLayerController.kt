/*
 * Manages a 1x1 overlay window and tracks whether the brush layer is shown. On construction it
 * reads the isShow flag from the brush preferences, defaulting to true, to show or hide the layer.
 * It then collects the shared isOpenPaint flow on the main scope, so later emissions call
 * showPaint or hidePaint. showPaint inflates and adds the overlay once through initCanvas, and
 * visibility changes are posted to the views.
 */
package com.meldenix.czurwma.eshare.view

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.meldenix.czurwma.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

class PlaceHolderLayerController(context: Context) {
    var isPenShow:Boolean = false
    private var mContext: Context? = null
    private var mWM: WindowManager? = null
    private var mCanvasWMParams: WindowManager.LayoutParams? = null
    private var penMenu: View? = null
    private var paintCanvas: View? = null
    private var placeHolderTv: TextView? = null
    private var sp: SharedPreferences? = null
    private var job:Job? = null
    companion object{
        /**
         * Shared by all instances; with no replay, values emitted before a collector subscribes
         * are lost.
         */
        val isOpenPaint = MutableSharedFlow<Boolean>()
    }
    init {
        mContext = context
        this.init()
        // Collection never ends on its own, since a shared flow never completes; it stops only if
        // this job is cancelled.
        job = MainScope().launch {
            isOpenPaint.collect {
                if (it){
                    showPaint()
                } else {
                    hidePaint()
                }
            }
        }
    }
    private fun init() {
        mWM = mContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (sp == null) {
            sp = mContext?.getSharedPreferences("brush", 0)
        }
        if (sp?.getBoolean("isShow", true) == true) {
            showPaint()
        } else {
            hidePaint()
        }
    }

    internal fun showPaint() {
        isPenShow = true
           Log.i("PaintController", "PaintController.showPaint")
           // Inflates and adds the overlay only on the first show; later calls just change
           // visibility.
           if (null == paintCanvas && null == penMenu) {
               initCanvas()
           }
           if (null != paintCanvas &&  paintCanvas != null) {
               // Visibility is set through post, so it runs from the view's message queue rather
               // than immediately.
               paintCanvas!!.post { paintCanvas?.visibility = View.VISIBLE }
           }
           if (null != penMenu &&  penMenu != null) {
               penMenu!!.post { penMenu?.visibility = View.VISIBLE }
           }
    }

    internal fun hidePaint() {
        isPenShow = false
        Log.i("PaintController", "PaintController.hidePaint")

            if (null != paintCanvas &&  paintCanvas != null) {
                paintCanvas!!.post { paintCanvas?.visibility = View.GONE }
            }
            if (null != penMenu &&  penMenu != null) {
                penMenu!!.post { penMenu?.visibility = View.GONE }
            }
    }

    fun initCanvas() {
        if(paintCanvas == null && penMenu == null){
            paintCanvas = LayoutInflater.from(mContext).inflate(R.layout.place_holder_float_window, null)
            placeHolderTv = paintCanvas?.findViewById(R.id.place_holder_tv)
            mCanvasWMParams = WindowManager.LayoutParams()
            mCanvasWMParams?.width = 1
            mCanvasWMParams?.height = 1
            mCanvasWMParams?.x = 0
            mCanvasWMParams?.y = 0
            mCanvasWMParams?.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            // TYPE_APPLICATION_OVERLAY places the window above other apps, which needs the overlay
            // permission; FLAG_NOT_FOCUSABLE lets key input pass to windows behind it.
            mCanvasWMParams?.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            mWM?.addView(paintCanvas, mCanvasWMParams)
            if(null != placeHolderTv){placeHolderTv!!.post{placeHolderTv?.visibility = View.VISIBLE}}
        }
    }

}
