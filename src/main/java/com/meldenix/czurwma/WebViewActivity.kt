package com.meldenix.czurwma

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Shows a web page: the "title" extra in the bar, the "url" extra below it.
 */
class WebViewActivity : StarryBaseActivity() {

    private val webview_back_btn by lazy { findViewById<ImageView>(R.id.webview_back_btn) }
    private val webview_title_tv by lazy { findViewById<TextView>(R.id.webview_title_tv) }
    private val web_frame by lazy { findViewById<FrameLayout>(R.id.web_frame) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webview_title_tv.text = intent.getStringExtra("title")
        webview_back_btn.setOnClickListener { finish() }
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        web_frame.addView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: return)
    }
}
