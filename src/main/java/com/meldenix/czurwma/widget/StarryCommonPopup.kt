/*
 * Builds a general-purpose confirmation dialog with a title, a message or a custom content view,
 * an optional input field and up to two buttons separated by a divider. Builder setters record
 * text, colours, gravity and listeners, and create() inflates starry_common_custom_popup and
 * applies them. Any text set explicitly takes precedence over the string resources supplied by
 * CloudCommonPopupConstants, whose ids also decide which buttons and whether the edit field
 * appear. In landscape the window is made non-focusable. The last inflated layout is exposed
 * through Builder.layout.
 */
package com.meldenix.czurwma.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.meldenix.czurwma.R

/**
 * The context is dereferenced with !!, so a null argument fails at construction.
 */
class StarryCommonPopup(context: Context?, themeResId: Int) : Dialog(context!!, themeResId) {

    companion object {
        const val DIMMED_OPACITY = 0.4f
    }

    /**
     * Defaults to COMMON_TWO_BUTTON. Values of zero or less returned by its getters mean "absent".
     */
    class Builder(
        private val context: Context,
        private val constants: CloudCommonPopupConstants = CloudCommonPopupConstants
            .COMMON_TWO_BUTTON
    ) {

        private var title: String? = null
        private var message: String? = null
        private var btnNegativeTitle: String? = null
        private var btnPositiveTitle: String? = null

        /**
         * Null keeps the colour from the layout; a non-null value is applied in either content
         * mode.
         */
        private var negativeTextColor: Int? = null

        private var positiveTextColor: Int? = null
        private var contentsView: View? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var onNegativeListener: DialogInterface.OnClickListener? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null
        private var canceledOnTouchOutside: Boolean = false

        /**
         * -999 is a sentinel meaning "leave the message gravity as the layout defines it".
         */
        private var textViewContentGravity = -999

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }
        /**
         * set positive text
         * @param btnPositiveTitle
         * @return
         */
        fun setPositiveTitle(btnPositiveTitle: String?): Builder {
            this.btnPositiveTitle = btnPositiveTitle
            return this
        }

        /**
         * set positive text color
         * @param positiveTextColor
         * @return
         */
        fun setPositiveTextColor(positiveTextColor: Int): Builder {
            this.positiveTextColor = positiveTextColor
            return this
        }

        /**
         * set negative text
         * @param btnNegativeTitle
         * @return
         */
        fun setNegativeTitle(btnNegativeTitle: String?): Builder {
            this.btnNegativeTitle = btnNegativeTitle
            return this
        }

        /**
         * set negative text color
         * @param negativeTextColor
         * @return
         */
        fun setNegativeTextColor(negativeTextColor: Int): Builder {
            this.negativeTextColor = negativeTextColor
            return this
        }

        fun setContentsView(contentsView: View?): Builder {
            this.contentsView = contentsView
            return this
        }

        fun setContentsView(contentsViewResId: Int): Builder {
            this.contentsView = LayoutInflater.from(context).inflate(contentsViewResId, null)
            return this
        }

        /**
         *
         * @param listener null，没有监听，只关闭对话框
         * @return PositiveButton
         */
        fun setOnPositiveListener(listener: DialogInterface.OnClickListener?): Builder {
            this.positiveListener = listener
            return this
        }

        /**
         *
         * @param listener null，没有监听，只关闭对话框
         * @return NegativeButton
         */
        fun setOnNegativeListener(listener: DialogInterface.OnClickListener?): Builder {
            this.onNegativeListener = listener
            return this
        }

        /**
         *
         * @param listener called when the dialog is dismissed
         * @return onDismiss
         */
        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): Builder {
            this.onDismissListener = listener
            return this
        }

        /**
         *
         * @param canceledOnTouchOutside boolean for close on touch
         * */
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        /**
         *
         * @param textViewContentGravity  gravity of the message text
         * */
        fun setTextContentGravity(textViewContentGravity: Int): Builder {
            this.textViewContentGravity = textViewContentGravity
            return this
        }


        /**
         * Set on every create() call, so it refers to the most recently built dialog's root view.
         */
        var layout: View? = null

        /**
         * Creates the StarryCommonPopup with the arguments supplied to this
         * builder. It does not {@link Dialog#show()} the dialog. This
         * allows the user to do any extra processing before displaying
         * the dialog.
         */
        fun create(): StarryCommonPopup {

            val mInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialog = StarryCommonPopup(
                context,
                R.style.TransparentProgressDialog
            )

            // The layout is built first so that the content and listeners exist before the window
            // flags are set.
            layout = commonCustomPopLayout(mInflater, dialog)
            dialog.setContentView(layout!!)
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            dialog.setCancelable(false)
            val lp = dialog.window?.attributes
            lp?.dimAmount = (DIMMED_OPACITY)

            // The non-focusable flag is added only when the screen is landscape; in portrait the
            // window keeps normal focus.
            if (ScreenUtils.isLandscape()) {
                dialog.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
            }
            return dialog
        }


        /***
         * @param inflater
         * @param dialog
         * @return  View
         */
        private fun commonCustomPopLayout(
            inflater: LayoutInflater,
            dialog: StarryCommonPopup
        ): View {
            // Sets the dim amount and FLAG_DIM_BEHIND so the content behind the dialog is
            // darkened.
            val wl = dialog.window?.attributes
//取值范围为0~1，值越大，背景就越黑
            wl?.dimAmount = 0.8f
            dialog.window?.attributes = wl
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val layout = inflater.inflate(
                R.layout.starry_common_custom_popup,
                null,
                false
            )

            // The view is added with match-parent size; create() then calls setContentView with
            // this same view.
            dialog.addContentView(
                layout!!, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            val titleTxt = layout.findViewById<View>(R.id.title) as TextView
            val msg = layout.findViewById<View>(R.id.message) as TextView
            val positiveButton = layout.findViewById<View>(R.id.positive_button) as TextView
            val middleLine = layout.findViewById<View>(R.id.middle_line) as View
            val negativeButton = layout.findViewById<View>(R.id.negative_button) as TextView
            val edtTxt = layout.findViewById<View>(R.id.edt) as EditText

            // With no custom view, the title, message and button texts are each resolved
            // separately: explicit string, then resource id, then the layout default.
            if (contentsView == null) {
                if (textViewContentGravity != -999) (msg as TextView).gravity =
                    textViewContentGravity
                // StringUtils.isEmpty treats null and "" alike, so setMessage("") falls back to
                // constants.message when that is above zero.
                if (!StringUtils.isEmpty(message)) {
                    (msg as TextView).text = ("" + message)
                } else if (constants.message > 0) {
                    (msg as TextView).text = (context.resources.getString(constants.message))
                }
                if (!StringUtils.isEmpty(title)) {
                    (titleTxt as TextView).text = ("" + title)
                } else if (constants!!.getTitle() > 0) {
                    (titleTxt as TextView).setText(context.resources.getString(constants!!.getTitle()))
                }
                if (!StringUtils.isEmpty(btnPositiveTitle)) {
                    (positiveButton as TextView).text = ("" + btnPositiveTitle)
                } else if (constants!!.getPositiveBtn() > 0) {
                    (positiveButton as TextView).setText(
                        context.resources.getString(
                            constants!!.getPositiveBtn()
                        )
                    )
                }
                if (!StringUtils.isEmpty(btnNegativeTitle)) {
                    (negativeButton as TextView).text = ("" + btnNegativeTitle)
                } else if (constants!!.getNegativeBtn() > 0) {
                    (negativeButton as TextView).setText(
                        context.resources.getString(
                            constants!!.getNegativeBtn()
                        )
                    )
                }

                // Visibility follows only the constants, not explicit titles. For example, a
                // positive id of 0 hides the positive button and the divider even if
                // setPositiveTitle was called.
                if (constants!!.getPositiveBtn() > 0) {
                    (positiveButton as TextView).visibility = View.VISIBLE
                } else {
                    (positiveButton as TextView).visibility = View.GONE
                    (middleLine as View).visibility = View.GONE
                }
                if (constants!!.getNegativeBtn() > 0) {
                    (negativeButton as TextView).visibility = View.VISIBLE
                } else {
                    (negativeButton as TextView).visibility = View.GONE
                    (middleLine as View).visibility = View.GONE
                }
                // The divider is shown again only when both ids are positive, which undoes any
                // hiding earlier in this branch.
                if (constants!!.getNegativeBtn() > 0 && constants!!.getPositiveBtn() > 0) {
                    (middleLine as View).visibility = View.VISIBLE
                }

            } else {
                (msg as TextView).visibility = View.GONE
                (titleTxt as TextView).visibility = View.GONE
                // The contents view takes the message's place.
                val contentsParent = msg.parent as ViewGroup
                // Inserted at the message's index so it takes the message's place. The view must
                // not already have a parent, or addView throws.
                contentsParent.addView(contentsView, contentsParent.indexOfChild(msg))

                // In this branch, titles from setPositiveTitle and setNegativeTitle are ignored
                // and only resource labels are used.
                if (constants!!.getPositiveBtn() > 0) {
                    (positiveButton as TextView).setText(
                        context.resources.getString(
                            constants!!.getPositiveBtn()
                        )
                    )
                } else {
                    (positiveButton as TextView).visibility = View.GONE
                    (middleLine as View).visibility = View.GONE
                }
                if (constants!!.getNegativeBtn() > 0) {
                    (negativeButton as TextView).setText(
                        context.resources.getString(
                            constants!!.getNegativeBtn()
                        )
                    )
                } else {
                    (negativeButton as TextView).visibility = View.GONE
                    (middleLine as View).visibility = View.GONE
                }
            }

            // Applied after both branches, so the colours hold whether or not a custom view is
            // used.
            if (positiveTextColor != null) positiveButton.setTextColor(
                    positiveTextColor!!
                )
            if (negativeTextColor != null) negativeButton.setTextColor(
                    negativeTextColor!!
                )


            // A positive edit-text id keeps the input field and gives the message a 20-pixel
            // bottom margin; otherwise the field is hidden. The cast assumes the message sits in a
            // RelativeLayout.
            if (constants!!.getEditText() > 0) {
            // leave room between the message and the input field
            (msg?.layoutParams as RelativeLayout.LayoutParams).setMargins(
                0, 0,
                0, 20
            )
            } else {
                edtTxt?.visibility = View.GONE
            }

            // As in the other button handlers, the listener gets the constants' button id as
            // "which". Without a listener, a tap only dismisses the dialog.
            if (positiveListener != null) {
                positiveButton.setOnClickListener {
                    positiveListener?.onClick(dialog, constants!!.getPositiveBtn())
                }
            } else {
                positiveButton.setOnClickListener { dialog.dismiss() }
            }

            if (onNegativeListener != null) {
                negativeButton.setOnClickListener {
                    onNegativeListener?.onClick(dialog, constants!!.getNegativeBtn())
                }
            } else {
                negativeButton.setOnClickListener { dialog.dismiss() }
            }

            // Only set when provided, so any dismiss listener attached elsewhere is kept when none
            // is given here.
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener)
            }
            return layout!!
        }
    }

    /**
     * Readable from outside but changeable only inside this class.
     */
    var isChecked: Boolean = false
        private set


    var positiveBtn: Void? = null
}
