/*
 * An input dialog for a code of up to eight characters, with a title, a message, an edit text and
 * yes/no buttons whose clicks go to the call callback. A text watcher keeps the entry uppercase
 * with no spaces, deletes input once Tools.getTextLength passes 8, and enables the yes button only
 * while the text is not empty. The second constructor fills the texts and pre-fills a stored pin
 * for the given address when it is exactly 8 characters long. It then focuses the field with the
 * keyboard shown.
 */
package com.meldenix.czurwma.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.meldenix.czurwma.R
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.utils.Tools
import com.meldenix.czurwma.utils.addNoMinusFilter
import java.util.Locale

//自定义编辑框
class MyInputDialog : AlertDialog, View.OnClickListener {
    private var TextView_title: TextView? = null
    private var TextView_content: TextView? = null
    var editText: EditText? = null
    private var yesButton: View? = null
    var noButton: View? = null
    var call: clickCallBack? = null
    var callNo: clickCallBack? = null

    interface clickCallBack {
        fun noClick(dialog: MyInputDialog?)
        fun yesClick(dialog: MyInputDialog?)
    }

    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.eshare_common_custom_input_dialog, null)
        setView(view)
        setCancelable(false)
        TextView_title = view.findViewById(R.id.title)
        TextView_content = view.findViewById(R.id.message)
        editText = view.findViewById(R.id.eshare_pincode)
        yesButton = view.findViewById(R.id.button_yes)
        noButton = view.findViewById(R.id.button_no)
        yesButton?.setOnClickListener(View.OnClickListener { call?.yesClick(this@MyInputDialog) })
        // The no button also reports through call, not callNo.
        noButton?.setOnClickListener(View.OnClickListener { call?.noClick(this@MyInputDialog) })
        // The yes button starts with no listener and the faded background; the watcher attaches a
        // listener once there is text.
        yesButton?.setOnClickListener(null)
        yesButton?.setBackgroundResource(R.drawable.eshare_input_ok_60_bg)

        editText?.addTextChangedListener(object : TextWatcher {
            private var temp: CharSequence? = null
            private var selectionStart = 0
            private var selectionEnd = 0
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                temp = s
            }

            override fun afterTextChanged(s: Editable?) {
                // The cursor positions are read before any edit, so the deletion below can target
                // the character just before the cursor.
                selectionStart = editText?.selectionStart ?: 0
                selectionEnd = editText?.selectionEnd ?: 0
                val ss: String = temp.toString().replace(" ", "")
                // An entry of only spaces counts as empty and disables the yes button.
                if (!TextUtils.isEmpty(ss)) {
                    val num = Tools.getTextLength(ss)
                    // Past 8, the character before the cursor is deleted, e.g. a ninth character
                    // typed at the end is removed again.
                    if (num > 8) {
                        s?.delete(selectionStart - 1, selectionEnd)
                        val tempSelection = selectionEnd
                        editText?.setText(s)
                        editText?.setSelection(tempSelection)
                    }
                    val src: String = s.toString()
                    val target = src.uppercase(Locale.getDefault())
                    // setText here fires this watcher again; the second pass finds the text
                    // already uppercase with no spaces and makes no change, e.g. "ab c" becomes
                    // "ABC" with the cursor at the end.
                    if (src != target || src.contains(" ")) {
                        val rtrue = src.replace(" ", "")
                        val xx: String = rtrue.uppercase(Locale.getDefault())
                        editText?.setText(xx)
                        editText?.setSelection(editText!!.text.length)
                    }
                    yesButton?.setBackgroundResource(R.drawable.eshare_input_ok_bg)
                    yesButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            call?.yesClick(this@MyInputDialog)
                        }
                    })
                } else {
                    yesButton?.setOnClickListener(null)
                    yesButton?.setBackgroundResource(R.drawable.eshare_input_ok_60_bg)
                }
            }
        })
    }

    constructor(
        context: Context, title: String, ipAddress: String,
        content: String, yesCallBack: clickCallBack
    ) : this(context) {
        call = yesCallBack
        TextView_title?.text = title
        TextView_content?.text = content
        // Only a stored code of exactly 8 characters is pre-filled.
        val pinCode = ESharePreferences.getInstance().getESharePinCode(ipAddress)!!
        if (pinCode.isNotEmpty() && pinCode.length == 8)
            editText?.setText(pinCode)
        val filters = arrayOf(InputFilter.LengthFilter(10))
        editText?.addNoMinusFilter()
        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        editText?.requestFocus()
        // Asks for the keyboard to be shown whenever the dialog window opens.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onClick(p0: View?) {
        call?.yesClick(this@MyInputDialog)
        call?.noClick(this@MyInputDialog)
    }
}
