package com.meldenix.czurwma.eshare.transmitfile

import android.net.Uri
import android.os.Bundle

import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity

/**
 * The upload screen: the files picked on the cast screen ("fileList" Uris) are sent to the box
 * one after another.
 */
class TransmitFileUpLoadActivity : StarryBaseActivity() {

    internal val fileList: List<Uri> by lazy {
        intent.getParcelableArrayListExtra<Uri>("fileList") ?: arrayListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.eshare_activity_transmit_upload_file)
    }
}
