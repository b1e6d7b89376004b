/*
 * Builds a non-cancellable privacy-consent dialog whose body is a text view holding two tappable
 * phrases, each of which opens WebViewActivity with a title and an address. The nested Builder
 * stores a title, an optional content view and two click listeners, then create() inflates the
 * layout, wires the buttons and sizes the window from the top activity's display metrics. The body
 * text is built from string resources, and spans are attached where the user-terms and privacy
 * phrases occur. Taps on those phrases are routed by a custom touch listener rather than a
 * movement method. CloudCommonPopupConstants supplies the fallback title and the positive button
 * label.
 */
package com.meldenix.czurwma.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.SplashActivity
import com.meldenix.czurwma.WebViewActivity
import java.util.Calendar

/**
 * Carries no behaviour of its own; all setup is done by Builder.create(), which passes the
 * transparent dialog style.
 */
class PrivacyPopup : Dialog {

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    /**
     * The constants' getters are read as string resource ids, and a value of zero or less means
     * "not set". The Builder keeps the context so it can inflate views, read strings and start
     * activities.
     */
    class Builder(private val context: Context, private var constants: CloudCommonPopupConstants) {
        private var title: String? = null
        private var contentsView: View? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var onNegativeListener: DialogInterface.OnClickListener? = null

        private var isError = false

        private var isFirstFinish = true

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        // A non-null content view only hides the title in commonCustomPopLayout.
        fun setContentsView(contentsView: View?): Builder {
            this.contentsView = contentsView
            return this
        }

        // The view is inflated with a null parent, so the root's layout_ attributes are not
        // applied.
        fun setContentsView(contentsViewResId: Int): Builder {
            contentsView = LayoutInflater.from(context).inflate(contentsViewResId, null)
            return this
        }

        /**
         *
         * @param listener null，没有监听，只关闭对话框
         * @return
         */
        fun setOnPositiveListener(listener: DialogInterface.OnClickListener?): Builder {
            positiveListener = listener
            return this
        }
        // With a null listener, the negative button dismisses the dialog and also finishes
        // SplashActivity, while the back icon only dismisses it.
        fun setOnNegativeListener(listener: DialogInterface.OnClickListener?): Builder {
            onNegativeListener = listener
            return this
        }

        /**
         * Creates the PrivacyPopup with the arguments supplied to this
         * builder. It does not {@link Dialog#show()} the dialog. This
         * allows the user to do any extra processing before displaying
         * the dialog.
         */
        fun create(): PrivacyPopup {
            val dm: DisplayMetrics = DisplayMetrics()
            // The metrics come from the topmost activity's display, not from the builder's
            // context.
            ActivityUtils.getTopActivity().windowManager.defaultDisplay.getMetrics(dm)
            val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialog = PrivacyPopup(this.context,R.style.TransparentProgressDialog)

            // This runs before the attribute block below, so the 0.8 dim set inside
            // commonCustomPopLayout is overwritten by the 0.2 set here.
            val layout = commonCustomPopLayout(mInflater, dialog)
            dialog.setContentView(layout)
            // Together with setCancelable(false), neither outside taps nor the back key close the
            // dialog, so only the buttons wired below can dismiss it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            val window = dialog.window
            val lp = window!!.attributes
            lp.dimAmount = (0.2f)
            // The window is 74% of the display's width and half its height, for example 1080×2340
            // gives 799×1170 pixels after truncation.
            lp.width = (dm.widthPixels * 0.74).toInt()
            lp.height = (dm.heightPixels * 0.5).toInt()
            window.attributes = lp
            BarUtils.setStatusBarColor(dialog.window!!, Color.TRANSPARENT);
            BarUtils.setNavBarColor(dialog.window!!, Color.TRANSPARENT);
            BarUtils.setStatusBarLightMode(dialog.window!!, true);
            // FLAG_NOT_FOCUSABLE keeps the window from taking input focus.
            dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            return dialog
        }


        // Inflates dialog_privacy_text_common, fills the title and button text, and attaches every
        // click handler. It returns the root view, which create() then sets as the content.
        private fun commonCustomPopLayout(inflater: LayoutInflater, dialog: PrivacyPopup): View? {
            val wl: WindowManager.LayoutParams = dialog.window!!.getAttributes()

            wl.dimAmount = 0.8f
            dialog.getWindow()!!.setAttributes(wl)
            dialog.getWindow()!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val layout = inflater.inflate(
                    R.layout.dialog_privacy_text_common,
                    null,
                    false)
            dialog.addContentView(
                    layout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            val titleTxt = layout.findViewById<View>(R.id.title) as TextView
            val backBtn = layout.findViewById<View>(R.id.add_tag_back_btn) as ImageView
            val positiveButton = layout.findViewById<View>(R.id.positive_button) as TextView
            val negativeButton = layout.findViewById<View>(R.id.negative_button) as TextView
            val webFrame: FrameLayout = layout.findViewById<View>(R.id.web_frame) as FrameLayout
            val reloadLayout = layout.findViewById<View>(R.id.reload_webview_rl) as RelativeLayout
            val reloadBtn: TextView = layout.findViewById<View>(R.id.reload_btn) as TextView

            // Created in code and placed inside web_frame; the layout itself has no text view for
            // the body.
            val userPrivacyShareTV = TextView(context)
            val userAndPrivacyStr: String = context.getString(R.string.user_first_in_privacy_explain)
            val spannableShareString: SpannableStringBuilder = SpannableStringBuilder(userAndPrivacyStr)
            val userPattern: String = context.getString(R.string.user_privacy_user_punctuation)
            val privacyPattern: String = context.getString(R.string.user_privacy_privacy_punctuation)

            // Each span covers the first occurrence of its pattern. The explain string must
            // contain both patterns, otherwise indexOf gives -1 and setSpan rejects the range.
            setTextViewColorAndClick(USER_PRIVACY_USER, spannableShareString, userAndPrivacyStr.indexOf(userPattern), userAndPrivacyStr.indexOf(userPattern) + userPattern.length)
            setTextViewColorAndClick(USER_PRIVACY_PRIVACY, spannableShareString, userAndPrivacyStr.indexOf(privacyPattern), userAndPrivacyStr.indexOf(privacyPattern) + privacyPattern.length)


            userPrivacyShareTV.textSize = 12f
            //设置点击后的颜色为透明
            userPrivacyShareTV.text = spannableShareString
            userPrivacyShareTV.setHighlightColor(Color.parseColor("#00000000"))
            //开始响应点击事件
            webFrame.addView(userPrivacyShareTV)
            // Maps the touch to a character offset and fires the ClickableSpan under it. No
            // movement method is set, so without this listener the spans would never receive
            // clicks.
            userPrivacyShareTV.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    val widget: TextView = v as TextView
                    val text = widget.getText()
                    val stext: Spannable = Spannable.Factory.getInstance().newSpannable(text)
                    var touchConsumed: Boolean
                    var action: Int = event.getAction()
                    // DOWN is consumed when it lands on a link so that the matching UP is
                    // delivered. Only UP triggers the click, and any other action returns false.
                    if (action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_DOWN) {
                        var x: Int = event.getX().toInt()
                        var y: Int = event.getY().toInt()
                        // Converts view coordinates into layout coordinates. For example, a touch
                        // at x=50 with 10 px of left padding and no scroll gives x=40.
                        x -= widget.getTotalPaddingLeft()
                        y -= widget.getTotalPaddingTop()
                        x += widget.getScrollX()
                        y += widget.getScrollY()
                        val layout: Layout = widget.getLayout()
                        val line: Int = layout.getLineForVertical(y)
                        val off: Int = layout.getOffsetForHorizontal(line, x.toFloat())
                        // A zero-length range returns every span that covers that offset. The copy
                        // made by Spannable.Factory keeps the spans of the original text.
                        val link: Array<ClickableSpan> = stext.getSpans(off, off, ClickableSpan::class.java)
                        touchConsumed = link.isNotEmpty()
                        if (touchConsumed) {
                            if (action == MotionEvent.ACTION_UP)
                                // Only the first matching span is clicked if spans overlap.
                                link[0].onClick(widget)
                        }
                    } else {
                        touchConsumed = false
                    }
                    return touchConsumed
                }
            })

            // set the title of the Dialog
            if (contentsView == null) {

                if (!StringUtils.isEmpty(title)) {
                    (titleTxt as TextView).setText("" + title)
                } else if (constants!!.getTitle() > 0) {
                    (titleTxt as TextView).setText(context.resources.getString(constants!!.getTitle()))
                }
            } else {
                titleTxt.visibility = View.GONE
            }

            // A positive id of zero or less hides the button, but the click handlers below are
            // still attached.
            if (constants!!.getPositiveBtn() > 0) {
                positiveButton.setText(context.resources.getString(constants!!.getPositiveBtn()))
            } else {
                positiveButton.visibility = View.GONE
            }

            if (positiveListener != null) {
                // The listener receives the positive resource id as its "which" argument, not
                // DialogInterface.BUTTON_POSITIVE.
                positiveButton.setOnClickListener {
                    positiveListener!!.onClick(dialog, constants!!.getPositiveBtn())
                }
            } else {
                positiveButton.setOnClickListener {
                    dialog.dismiss()
                }
            }

            if (onNegativeListener != null) {
                negativeButton.setOnClickListener {
                    onNegativeListener!!.onClick(dialog, constants!!.getNegativeBtn())
                }
            } else {
                negativeButton.setOnClickListener {
                    dialog.dismiss()
                    ActivityUtils.finishActivity(SplashActivity::class.java)
                }
            }

            // The back icon shares the negative listener; without one it only dismisses the
            // dialog, unlike the negative button.
            if (onNegativeListener != null) {
                backBtn.setOnClickListener {
                    onNegativeListener!!.onClick(dialog, constants!!.getNegativeBtn())
                }
            } else {
                backBtn.setOnClickListener {
                    dialog.dismiss()
                }
            }

            return layout
        }

        // Colours the range [start, end) and makes it clickable. The type value selects which page
        // the span opens when clicked.
        private fun setTextViewColorAndClick(
                type: String,
                spannableShareString: SpannableStringBuilder,
                clickTextPositionStart: Int,
                clickTextPositionEnd: Int
        ) {
            spannableShareString.setSpan(ForegroundColorSpan(Color.parseColor("#FF2c86e4")), clickTextPositionStart, clickTextPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The click branches on the type value captured when the span was created; a type that
            // matches no branch does nothing.
            spannableShareString.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {

                    when(type){
                        // The share and info branches append the current time in milliseconds as a
                        // query value, so each request uses a distinct address.
                        USER_PRIVACY_SHARE->{
                            val intent = Intent(
                                    context,
                                    WebViewActivity::class.java
                            )
                            intent.putExtra("title", context.getString(R.string.user_privacy_share))
                            intent.putExtra("url", "https://passport.company.example/3dsharelist.html?timeStep="+ Calendar.getInstance().timeInMillis)
                            ActivityUtils.startActivity(intent)
                        }
                        USER_PRIVACY_INFO -> {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("title", context.getString(R.string.user_privacy_info))
                            intent.putExtra("url", "https://passport.company.example/checklist.html?timeStep="+ Calendar.getInstance().timeInMillis)
                            ActivityUtils.startActivity(intent)
                        }
                        USER_PRIVACY_USER -> {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("title", context.getString(R.string.user_privacy_user))
                            Calendar.getInstance().timeInMillis
                            intent.putExtra("url", "https://privacy.company.example/terms")
                            ActivityUtils.startActivity(intent)
                        }
                        USER_PRIVACY_PRIVACY -> {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("title", context.getString(R.string.user_privacy_privacy))
                            Calendar.getInstance().timeInMillis
                            intent.putExtra("url", "https://privacy.company.example/privacy")
                            ActivityUtils.startActivity(intent)
                        }

                    }
                }

                // Sets the paint colour and drops the underline every time the span is drawn.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor("#3072F6")
                    ds.isUnderlineText = false
                }
            }, clickTextPositionStart, clickTextPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        const val DIMMED_OPACITY = 0.2f
        /**
         * Only the USER and PRIVACY keys are passed in this file; the SHARE and INFO branches are
         * reached only through these names.
         */
        private const val USER_PRIVACY_SHARE = "userPrivacyShare"
        private const val USER_PRIVACY_INFO = "userPrivacyInfo"
        private const val USER_PRIVACY_USER = "userPrivacyUser"
        private const val USER_PRIVACY_PRIVACY = "userPrivacyPrivacy"
    }
}
