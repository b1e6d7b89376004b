/*
 * WPopParams fixes the layout, dimming, focus and size. BasePopup inflates that layout with no
 * parent and passes weight to PopupWindow as the width. showAtDirectionByViewAlignRight dims the
 * host activity's window when enableBackground is set. Only the listener installed by
 * setDismissListener brings the window back to full brightness, so a dimming popup needs that
 * listener set. bindLifecycle closes a popup that is still showing when its lifecycle is
 * destroyed.
 */
package com.meldenix.czurwma.widget.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * What a [BasePopup] shows: its layout, the context it inflates in, whether the screen behind is
 * dimmed, whether it takes focus (a tap outside then closes it) and its size.
 */
class WPopParams(
    val layoutId: Int,
    val context: Context,
    val enableBackground: Boolean = false,
    val isFocusable: Boolean = true,
    val weight: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
)

/**
 * A popup window built from [WPopParams], placed beside an anchor view.
 */
class BasePopup(private val params: WPopParams) : PopupWindow(
    LayoutInflater.from(params.context).inflate(params.layoutId, null, false),
    params.weight,
    params.height,
    params.isFocusable
) {
    private var margin = 0

    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Outside touches are handled by the popup exactly when it is focusable, so the two
        // settings always move together.
        isOutsideTouchable = params.isFocusable
    }

    /** The gap in pixels kept between the popup and the anchor's right edge. */
    fun setDefaultMargin(margin: Int) {
        this.margin = margin
    }

    fun setDismissListener(listener: () -> Unit) {
        setOnDismissListener {
            if (params.enableBackground) dimBehind(1f)
            listener()
        }
    }

    /**
     * Shows the popup below [anchor], moved down by [yOffset], its right edge [marginEnd] plus
     * the default margin inside the anchor's right edge.
     */
    fun showAtDirectionByViewAlignRight(anchor: View, yOffset: Int, marginEnd: Int) {
        // Measured without constraints so its width is known before it has ever been shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // With an anchor 300 px wide, content 120, margin 16 and marginEnd 8, x = 156, so the
        // popup's right edge sits 24 px inside the anchor's.
        val x = anchor.width - contentView.measuredWidth - margin - marginEnd
        showAsDropDown(anchor, x, yOffset)
        if (params.enableBackground) dimBehind(0.6f)
    }

    /** Closes the popup when [lifecycle] ends. */
    fun bindLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && isShowing) dismiss()
        })
    }

    private fun dimBehind(alpha: Float) {
        // A context that is not an Activity has no window to dim, so nothing happens.
        val window = (params.context as? android.app.Activity)?.window ?: return
        window.attributes = window.attributes.apply { this.alpha = alpha }
    }
}
