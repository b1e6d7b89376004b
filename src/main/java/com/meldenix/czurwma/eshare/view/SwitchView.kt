package com.meldenix.czurwma.eshare.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.SwitchCompat

/**
 * An on/off switch that tells its listener each change the user makes.
 */
class SwitchView(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {

    /** Sets the shown state without telling the listener. */
    fun setDefaultSwitchState(isOn: Boolean) {
        val listener = onSwitchChange
        onSwitchChange = null
        isChecked = isOn
        onSwitchChange = listener
    }

    private var onSwitchChange: ((Boolean, SwitchView) -> Unit)? = null

    fun setOnSwitchChange(listener: (isOn: Boolean, view: SwitchView) -> Unit) {
        onSwitchChange = listener
        setOnCheckedChangeListener { _, isChecked -> onSwitchChange?.invoke(isChecked, this) }
    }
}
