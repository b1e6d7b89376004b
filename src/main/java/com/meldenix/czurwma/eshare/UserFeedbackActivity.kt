/*
 * Shows a feedback form with an email field and a feedback text field, and posts their contents as
 * JSON to a feedback service. onCreate must call setContentView before initComponent and
 * registerEvent, because the lazy view fields look their views up in the inflated layout. Text
 * watchers on both fields recolor the submit button whenever either field changes. A click on the
 * button goes through onClick, which checks the feedback text, and then through feedback(), which
 * checks connectivity and the email format before it builds and enqueues the request.
 */
package com.meldenix.czurwma.eshare

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.RegexUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.R
import com.meldenix.czurwma.StarryBaseActivity
import com.meldenix.czurwma.utils.Validator
import com.meldenix.czurwma.utils.uploadLog.UploadLogUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class UserFeedbackActivity : StarryBaseActivity(), View.OnClickListener {
    /**
     * Each view is looked up on first access, so none of these fields may be read before
     * setContentView in onCreate; user_title is nullable and is dereferenced with !! in
     * initComponent.
     */
    private val user_title: TextView? by lazy { findViewById(R.id.user_title) }

    private val commit_btn: TextView by lazy { findViewById(R.id.commit_btn) }

    private val user_back_btn: ImageView by lazy { findViewById(R.id.user_back_btn) }

    private val user_mail_edt: EditText by lazy { findViewById(R.id.user_mail_edt) }

    private val user_feedback_edt: EditText by lazy { findViewById(R.id.user_feedback_edt) }

    private var userFeedbackEdt: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarColor(this, resources.getColor(R.color.white), true)
        BarUtils.setStatusBarLightMode(window, true)
        setContentView(R.layout.activity_user_feedback)
        initComponent()
        registerEvent()
    }

    private fun initComponent() {
        user_title!!.setText(R.string.feedback)
    }

    private fun registerEvent() {
        commit_btn.setOnClickListener(this)

        user_back_btn.setOnClickListener(this)

        user_mail_edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (user_mail_edt.text.isNotEmpty() && user_feedback_edt.text.isNotEmpty()) {
                    commit_btn.setClickable(true)
                    commit_btn.setEnabled(true)
                    commit_btn.setTextColor(ColorUtils.getColor(R.color.red_de4d4d))
                } else {
                    commit_btn.setClickable(false)
                    commit_btn.setEnabled(true)
                    commit_btn.setTextColor(ColorUtils.getColor(R.color.gray_c4))
                }
            }
        })
        // Applies the same rule as the mail watcher, so the order in which the two fields are
        // filled does not matter.
        user_feedback_edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (user_mail_edt.text.isNotEmpty() && user_feedback_edt.text.isNotEmpty()) {
                    commit_btn.setClickable(true)
                    commit_btn.setEnabled(true)
                    commit_btn.setTextColor(ColorUtils.getColor(R.color.red_de4d4d))
                } else {
                    commit_btn.setClickable(false)
                    commit_btn.setEnabled(true)
                    commit_btn.setTextColor(ColorUtils.getColor(R.color.gray_c4))
                }

            }
        })
    }

    /**
     * The checks run in order: with no connection a message is shown and nothing else happens, and
     * a mail that fails RegexUtils.isEmail shows an error and returns before any request is built
     * or any log is written.
     */
    private fun feedback() {

        if (!NetworkUtils.isConnected()) {
            showMessage(R.string.no_connection_network)
        } else {

            if (!RegexUtils.isEmail(user_mail_edt.text.toString())) {
                showMessage(R.string.login_alert_mail_error)
                return
            }
            //手机信息
            val phoneinfo: String = Build.MODEL + "\n" + Build.BRAND
            val mail: String = if (Validator.isEmpty(user_mail_edt.text.toString())) {
                ""
            } else {
                user_mail_edt.text.toString()
            }
            val appName = getString(R.string.app_name)
            val content: String = "$mail $phoneinfo $appName${user_feedback_edt.text}"
            // Platform, version and language are fixed values sent with every submission, and the
            // string template serializes the object as the JSON body.
            val params = JSONObject()
            params.put("platform", "Android")
            params.put("version", "2.5.0")
            params.put("language", "国内")
            params.put("content", content)
            val body: RequestBody =
                RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), "$params")
            val request = Request.Builder()
                .post(body)
                .url("https://feedback-api.example/api/common/feedback")
                .build()
            val okHttpClient = OkHttpClient()
            val call = okHttpClient.newCall(request)
            // Both callbacks run off the main thread, so their messages are posted through
            // runOnUiThread. On a failure or a refusal the screen stays open.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logTagD("EShareWidgetProvider", "e.message" + e.message)
                    runOnUiThread { showMessage(R.string.network_error) }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be read only once, and it is consumed here for the log, so the
                    // check below relies only on the HTTP status. Any 2xx status counts as
                    // success, whatever the body says.
                    logTagD("EShareWidgetProvider", "result" + response.body!!.string())
                    if (!response.isSuccessful) {
                        runOnUiThread { showMessage(R.string.network_error) }
                        return
                    }
                    // The screen is finished first, and the success message is posted to the UI
                    // thread afterward.
                    ActivityUtils.finishActivity(this@UserFeedbackActivity)
                    runOnUiThread {
                        showMessage(R.string.commit_success)
                    }
                }
            })
            // These lines run right after enqueue, not after the response arrives, so the content
            // is logged and a log upload starts even if the request later fails.
            logI("$content")
            UploadLogUtils.uploadLogFile()
        }
    }

    /**
     * Only the back and commit buttons are handled. The mail field is not checked here; it is
     * checked inside feedback(), after the feedback text has passed Validator.isNotEmpty.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.user_back_btn -> ActivityUtils.finishActivity(this)
            R.id.commit_btn ->if (Validator.isNotEmpty(user_feedback_edt.text.toString())) {
                feedback()
            } else {
                showMessage(R.string.commit_empty)
            }
        }
    }
}
