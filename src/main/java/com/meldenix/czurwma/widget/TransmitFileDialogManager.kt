/*
 * Shows the file-transfer popups (reconnect, storage full, upload finish, verification code,
 * delete confirm, encryption password and lockout, meeting and hub notices) as CloudCommonDialog
 * instances. Every show method first checks the shared dialog field and returns without doing
 * anything while a dialog is already showing, so only one of these popups is on screen at a time.
 * Each method stores the new dialog in that field and sets a dismiss listener that clears it,
 * which lets the next request through. Button choices go back to callers through lambdas or are
 * handled inline by dismissing, starting an activity or opening a document picker.
 */
package com.meldenix.czurwma.widget

import android.app.Activity
import android.content.Context
import android.content.Context.INPUT_METHOD_SERVICE
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils.getString
import com.blankj.utilcode.util.Utils
import com.meldenix.czurwma.CzurWMAApplication
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.NetUrls
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.eshare.transmitfile.TransmitFileRootBrowserActivity
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.utils.CzurFileUtils
import com.meldenix.czurwma.viewmodel.EShareViewModel
import com.eshare.api.bean.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * A process-wide singleton, so the current dialog and the navigation flag are shared by every
 * screen that calls it.
 */
object TransmitFileDialogManager {

    /**
     * The dialog currently owned by this manager, or null once it has been dismissed. The
     * single-dialog guard reads it, and every dismiss listener resets it.
     */
    var dialog: CloudCommonDialog? = null
    /**
     * Read only by the dismiss listener of the change-password dialog, which resets it to false
     * after each dismissal.
     */
    var needBack = false

    /**
     * Does nothing when no dialog is held. Dismissing fires the dismiss listener, which clears the
     * field.
     */
    fun dismissAllDialog() {
        dialog?.dismiss()
    }

    /**
     * selectBtn receives true for the positive button and false for the negative one, together
     * with the dialog. The dialog is not dismissed here, so the caller must dismiss it.
     */
    fun showReConnectDialog(buttons: CloudCommonPopupConstants, selectBtn: (Boolean, DialogInterface?) -> Unit) {
        // Returns silently, and selectBtn is never called, if another managed dialog is already
        // visible.
        if (dialogIsShowing())
            return
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), buttons)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(Utils.getApp().resources.getString(R.string.transmit_connect_error))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                selectBtn.invoke(true, dialog)
            }.setOnNegativeListener { dialog: DialogInterface, _: Int ->
                selectBtn.invoke(false, dialog)
            }
        dialog = builder.create()
        // Clearing the field on dismiss is what reopens the guard for later calls.
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * One-button notice. Its only button just dismisses the dialog.
     */
    fun showSpaceNotEnoughDialog() {
        if (dialogIsShowing())
            return
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(Utils.getApp().resources.getString(R.string.eshare_transmit_file_toast_store_limited))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * res is a string resource id used as the message. As with the reconnect dialog, the callback
     * gets the button choice and must dismiss the dialog itself.
     */
    fun finishUploadActivityDialog(btns: CloudCommonPopupConstants,
                                   res: Int,
                                   activity: Activity,
                                   selectBtn: (Boolean, DialogInterface?) -> Unit) {
        if (dialogIsShowing())
            return
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), btns)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(Utils.getApp().resources.getString(res))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                selectBtn.invoke(true, dialog)
            }.setOnNegativeListener { dialog: DialogInterface, _: Int ->
                selectBtn.invoke(false, dialog)
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * On a positive click, the typed code is compared with verifyContent. On a match, the code is
     * saved to preferences and the dialog is dismissed. Then DOWNLOAD_TYPE opens the root browser,
     * and any other type launches the document picker through selectFileResultLauncher.
     */
    fun showInputVerifyCodeDialog(eShareActivity: EShareActivity,
                                  verifyContent: String,
                                  selectFileResultLauncher: ActivityResultLauncher<Intent>,
                                  type: EShareViewModel.TransmitType) {
        if (dialogIsShowing())
            return
        // Placeholder views. The click listener captures these vars, so after show() reassigns
        // them to the dialog's own edt and error_code_tv views, the listener reads the real
        // inputs.
        var dialogEdt = EditText(eShareActivity)
        var errorCodeTv = TextView(eShareActivity)

        val dialog = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.EDT_TWO_BUTTON)
            .setTitle(getString(R.string.eshare_dialog_code_tips))
            .setMessage(getString(R.string.eshare_dialog_check_in_starry))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                if (dialogEdt.text.toString() == verifyContent) {
                    ESharePreferences.getInstance().transmitFileCode = verifyContent
                    dialog.dismiss()
                    // 通过校验码 数据传上去 下载/上传界面
                    if (type == EShareViewModel.TransmitType.DOWNLOAD_TYPE) {
                        // Started from eShareActivity, not from the top activity used to build the
                        // dialog.
                        eShareActivity.startActivity(Intent(eShareActivity,
                            TransmitFileRootBrowserActivity::class.java))
                    } else {
                        CzurFileUtils.openDocumentToPick(selectFileResultLauncher, eShareActivity)
                    }
                } else {
                    // On a wrong code this listener leaves the dialog open and only reveals the
                    // error text, so the user can retry.
                    errorCodeTv.visibility = VISIBLE
                }
            }.setOnNegativeListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }.create()
        // The local val shadows the field, so this.dialog is needed to publish it to the
        // single-dialog guard.
        this.dialog = dialog
        this.dialog?.setOnDismissListener {
            this.dialog = null
        }

        this.dialog?.show()
        // The lookup runs after show() so that it finds the views in the window that show() has
        // displayed.
        dialogEdt = this.dialog?.window?.findViewById(R.id.edt)!!
        errorCodeTv = this.dialog?.window?.findViewById(R.id.error_code_tv)!!
        // Restricts the code entry to digits.
        dialogEdt.inputType = InputType.TYPE_CLASS_NUMBER
        showSoftInputKeyboard(eShareActivity, dialogEdt)
    }

    fun showErrorDevicesServerDialog(callback: (() -> Unit)? = null) {
        if (dialogIsShowing())
            return
        // The version is compared as a String, and the result chooses between the two message
        // resources.
        val clientVersionId = NetUrls.CLIENT_API_VERSION
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(Utils.getApp().resources.getString(if (clientVersionId >= "2") R.string.encrypt_transmit_switch_off_new_on2 else R.string.eshare_transmit_file_dialog_retry_title))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * result gets the button choice, the dialog and the last reported state of the no-more-tips
     * option. The caller must dismiss the dialog.
     */
    fun showDeleteFileDialog(context: Context, result: (Boolean, DialogInterface?, isInputContent: Boolean) -> Unit) {
        if (dialogIsShowing())
            return
        // Holds the latest value passed to the no-more-tips callback, and stays false until that
        // callback fires.
        var temp = false
        val dialog = CloudCommonDialog.Builder(context, CloudCommonPopupConstants.TRANSFER_FILE_TWO_CONFIRM_BUTTON)
            .setTitle(context.getString(R.string.starry_popupwindow_title))
            .setMessage(context.getString(R.string.transmit_delete_file_make_sure_delete))
            .setNoMoreTips(true, false) {
                // Updated on every toggle, so whichever button is pressed later reports the
                // current state.
                temp = it
            }.setOnNegativeListener { dialog: DialogInterface, _: Int ->
                result.invoke(false, dialog, temp)
            }.setOnPositiveListener { dialog: DialogInterface, _: Int ->
                result.invoke(true, dialog, temp)
            }.create()
        this.dialog = dialog
        this.dialog?.setOnDismissListener {
            this.dialog = null
        }
        this.dialog?.show()
    }

    /**
     * Built with the given context rather than the top activity. Its only button dismisses the
     * dialog.
     */
    fun showConnectWifiFirstDialog(context: Context) {
        if (dialogIsShowing())
            return
        val dialog = CloudCommonDialog.Builder(context, CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(R.string.starry_popupwindow_title)
            .setMessage(context.getString(R.string.eshare_connect_wifi_first))
            .setOnPositiveListener { dialog: DialogInterface?, _: Int ->
                dialog?.dismiss()
            }.create()
        this.dialog = dialog
        this.dialog?.setOnDismissListener {
            this.dialog = null
        }
        this.dialog?.show()
    }

    /**
     * inTransmitAty picks which in-meeting message to show. It defaults to the in-transfer
     * wording.
     */
    fun showInMeetingDialog(inTransmitAty: Boolean = true) {
        if (dialogIsShowing())
            return

        val content = if (inTransmitAty) {
            getString(R.string.starry_in_meeting_in_transmit)
        } else {
            getString(R.string.starry_in_meeting_out_transmit)
        }
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(content)
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * The context is used only to resolve the message. The dialog itself is attached to the top
     * activity.
     */
    fun showLowStarryHubDialog(context: Context) {
        if (dialogIsShowing())
            return
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(context.getString(R.string.transmit_low_starryhub_tips))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
    }

    /**
     * When needBackToRoot is true, dismissing this dialog brings TransmitFileRootBrowserActivity
     * to the front.
     */
    fun showEncryptStarryChangePwdDialog(needBackToRoot: Boolean = false) {
        // This is set before the guard, so a call made while another dialog is visible still
        // changes the flag read by any change-password dialog's dismiss listener.
        needBack = needBackToRoot
        if (dialogIsShowing())
            return
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(Utils.getApp().resources.getString(R.string.encrypt_pwd_change_pwd_error))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
            // Starts the activity from the application's current activity. CLEAR_TOP finishes
            // activities above an existing instance of the root browser.
            if (needBack) {
                val intent = Intent(Utils.getApp(),
                    TransmitFileRootBrowserActivity::class.java)
                // Also reset after each dismissal, so a later call without the argument does not
                // navigate.
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
                CzurWMAApplication.myApplication?.currentActivity?.startActivity(intent)
            }
            needBack = false
        }
        dialog?.show()
    }

    /**
     * The message shows how long until the 720-minute lock that started at the device's stored
     * lock time runs out, rounded up to the next whole unit.
     */
    fun showEncryptLockedDialog(device: Device?, context: Context) {
        if (dialogIsShowing())
            return
        val locked = ESharePreferences.getInstance().getEncryptLockedTime(device)
        // Remaining lock time in milliseconds. It is negative once the lock has expired and above
        // 720 minutes only if the stored time is in the future.
        val difference = locked.toLong() + TimeUnit.MINUTES.toMillis(720) - System.currentTimeMillis()
        // Any remaining time above 720 minutes gives an empty string. A negative remaining time
        // also ends up empty, because Long division keeps the sign and no branch below accepts
        // non-positive parts.
        val lockedTime = if (difference <= TimeUnit.MINUTES.toMillis(720)) {
            // For example, 9,010,000 ms gives minutes = 150 and seconds = 10. Then hours = 2 and
            // minutes becomes 30.
            var minutes = (difference / (1000 * 60)).toLong()
            var seconds = (difference % (1000 * 60) / 1000).toLong()
            val hours = minutes / 60
            minutes %= 60
            // With hours = 2, minutes = 30 and seconds = 10, the leftover rounds up to the plural
            // hours string with 3. An exact 2 h 0 m 0 s shows 2 hours.
            if (hours > 0) {
                // Any leftover minute or second counts as one more hour.
                if (minutes > 0 || seconds > 0) {
                    context.getString(R.string.encrypt_pwd_hours,
                        (hours + 1).toString())
                } else
                    if (hours == 1L) {
                        context.getString(R.string.encrypt_pwd_hour,
                            hours.toString())
                    } else {
                        context.getString(R.string.encrypt_pwd_hours,
                            hours.toString())
                    }
            } else if (minutes > 0) {
                // Leftover seconds round the minutes up, for example 12 m 5 s shows 13 minutes.
                if (seconds > 0) {
                    // 59 m 30 s would round to 60 minutes, so it is shown as 1 hour instead.
                    if (minutes + 1 == 60L) {
                        context.getString(R.string.encrypt_pwd_hour,
                            1.toString())
                    } else {
                        context.getString(R.string.encrypt_pwd_mins,
                            (minutes + 1).toString())
                    }
                } else {
                    if (minutes == 1L) {
                        context.getString(R.string.encrypt_pwd_min,
                            minutes.toString())
                    } else {
                        context.getString(R.string.encrypt_pwd_mins,
                            minutes.toString())
                    }
                }
            } else if (seconds > 0) {
                if (seconds == 1L) {
                    context.getString(R.string.encrypt_pwd_sec, seconds.toString())
                } else {
                    context.getString(R.string.encrypt_pwd_secs, seconds.toString())
                }
            } else ""
        } else ""

        // The computed lockedTime, possibly empty, is inserted into the locked message.
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.COMMON_ONE_BUTTON)
            .setTitle(Utils.getApp().resources.getString(R.string.starry_popupwindow_title))
            .setMessage(context.getString(R.string.encrypt_pwd_locked, lockedTime))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        // Colors the message text red. The !! throws if this layout has no message view.
        dialog?.window?.findViewById<TextView>(R.id.message)!!.setTextColor(context
            .resources.getColor(R.color.red_d54146))
        dialog?.show()
    }

    /**
     * Password entry that accepts exactly six digits. onConfirm receives the text only when six
     * digits are present.
     */
    fun showEncryptPwdDialog(context: Context, onConfirm: ((String) -> Unit)? = null) {
        if (dialogIsShowing())
            return
        // This var is reassigned to the dialog's own edt view after show(), and both the click
        // listener and the watcher read that view.
        var dialogEdt = EditText(context)
        // Flipped by the text watcher. While false, the positive click neither dismisses nor calls
        // onConfirm.
        var posClickable = false
        val builder = CloudCommonDialog.Builder(ActivityUtils.getTopActivity(), CloudCommonPopupConstants.EDT_TWO_BUTTON)
            .setTitle(getString(R.string.encrypt_pwd))
            .setOnPositiveListener { dialog: DialogInterface, _: Int ->
                if (posClickable) {
                    dialog.dismiss()
                    onConfirm?.invoke(dialogEdt.text.toString())
                }
            }.setOnNegativeListener { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        dialog = builder.create()
        dialog?.setOnDismissListener { _: DialogInterface? ->
            dialog = null
        }
        dialog?.show()
        // Looked up after show() so the views belong to the displayed window. The button starts
        // with the dimmed background.
        dialogEdt = dialog?.window?.findViewById(R.id.edt)!!
        val view = dialog?.window?.findViewById<TextView>(R.id.positive_button)!!
        dialogEdt.inputType = InputType.TYPE_CLASS_NUMBER
        view.setBackgroundResource(R.drawable.eshare_circle_color_blue_5dp_30)

        dialogEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Truncates input over six characters. The delete triggers this callback again
                // with length 6, which then enables the button.
                if (s!!.length > 6) {
                    dialogEdt.text.delete(6, s.length)
                    dialogEdt.setSelection(6)
                }
                // After truncation the length can only be 6 here, so this branch means exactly six
                // digits.
                if (s.length >= 6) {
                    view.setBackgroundResource(R.drawable.eshare_circle_color_blue_5dp)
                    posClickable = true
                } else {
                    view.setBackgroundResource(R.drawable.eshare_circle_color_blue_5dp_30)
                    posClickable = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        showSoftInputKeyboard(context, dialogEdt)
    }

    /**
     * True only when a dialog is held and visible. A null field counts as not showing.
     */
    private fun dialogIsShowing(): Boolean = dialog?.isShowing == true

    /**
     * 输入框获取焦点+展开软键盘
     */
    fun showSoftInputKeyboard(context: Context, editText: EditText) {
        // Runs the timing on an IO coroutine but touches views only inside Main-context blocks.
        // The 100 ms wait after the call gives the just-shown dialog time to take the EditText
        // before focus is requested.
        CoroutineScope(Dispatchers.IO).launch {
            delay(100)
            withContext(Dispatchers.Main) {
                editText.requestFocus()//输入框获取焦点
            }
            delay(100)
            //延迟启动展开键盘的动画
            withContext(Dispatchers.Main) {
                //展开键盘
                val inputManager = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Asks the input method to show the keyboard implicitly, so it appears for the
                // focused EditText, and HIDE_NOT_ALWAYS applies if the call toggles it off
                // instead.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }
}
