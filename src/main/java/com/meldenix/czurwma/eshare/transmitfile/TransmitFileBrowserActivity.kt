/*
 * Shows a menu of five file roots and opens TransmitChildFileBrowserActivity for the one tapped,
 * passing a root key and a localized title. onCreate sets the status bar and layout and registers
 * with EventBus, then initView wires the click listeners. The five root rows use the activity
 * itself as their listener, so their taps reach onClick. The screen closes from the back button or
 * when an "allDownloadDone" String event is posted.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.BarUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.utils.lastClickTime

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TransmitFileBrowserActivity : StarryBaseActivity(){

    private val userBackBtn by lazy { findViewById<ImageView>(R.id.user_back_btn) }
    private val userTitle by lazy { findViewById<TextView>(R.id.user_title) }
    private val localFileCl by lazy { findViewById<ConstraintLayout>(R.id.local_file_cl) }
    // 下载文件
    private val downloadFileCl by lazy { findViewById<ConstraintLayout>(R.id.download_file_cl) }
    // e-share
    private val czurWmaCl by lazy { findViewById<ConstraintLayout>(R.id.czur_wma_cl) }
    // 会议纪要
    private val meetingRecordCl by lazy { findViewById<ConstraintLayout>(R.id.meeting_record_cl) }
    // 照片
    private val photoCl by lazy { findViewById<ConstraintLayout>(R.id.photo_cl) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.eshare_common_bg)
        BarUtils.setStatusBarLightMode(this,false)
        setContentView(R.layout.eshare_activity_file_browser)
        // Registration makes onEvent receive String events posted to the default bus.
        EventBus.getDefault().register(this)
        initView()
        initData()
    }

    private fun initView(){
        userTitle.setText(R.string.eshare_transmit_files_download_str)
        userBackBtn.setOnClickListener {
            val currentClickTime: Long = System.currentTimeMillis()
            //双击事件的时间间隔
            if (currentClickTime - lastClickTime > 350 || it is Checkable) {
                lastClickTime = currentClickTime
                finish()
            }
        }
        // The activity is passed as the listener, so these five rows are handled by the onClick
        // override below.
        localFileCl.setOnClickListener(this)
        downloadFileCl.setOnClickListener(this)
        czurWmaCl.setOnClickListener(this)
        meetingRecordCl.setOnClickListener(this)
        photoCl.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        // The base handler runs first. Any id not matched below is ignored.
        super.onClick(v)
        when(v.id){
            R.id.local_file_cl ->{
                val fileName = getString(R.string.local_files)
                intentToChildBrowserActivity("Root-Local", fileName)
            }
            R.id.download_file_cl ->{
                val fileName = getString(R.string.download_files)
                intentToChildBrowserActivity("Root-Download", fileName)
            }
            R.id.czur_wma_cl ->{
                val fileName = getString(R.string.eshare_title)
                intentToChildBrowserActivity("Root-Share", fileName)
            }
            R.id.meeting_record_cl ->{
                val fileName = getString(R.string.meeting_record)
                intentToChildBrowserActivity("Root-Meeting", fileName)
            }
            R.id.photo_cl ->{
                val fileName = getString(R.string.photo)
                intentToChildBrowserActivity("Root-Picture", fileName)
            }
        }
    }

    /**
     * The root key, such as "Root-Local", and the display title travel as the "rootType" and
     * "fileName" extras.
     */
    private fun intentToChildBrowserActivity(rootType: String, fileName: String){
        val intent = Intent(this,TransmitChildFileBrowserActivity::class.java).apply {
            putExtra("rootType", rootType)
            putExtra("fileName", fileName)
        }
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateEvent: String) {
        if ("allDownloadDone" == updateEvent){
            finish()
        }
    }

    private fun initData(){}
}
