/*
 * An image view that acts as a two-state checkbox. Each click flips isChecked, redraws the
 * background from the checked or unchecked image, then tells the listener. The images and the
 * start state come from the ESCheckBox XML attributes when the view is inflated, or from the
 * setters when it is built in code; setChecked redraws without calling the listener.
 */
package com.meldenix.czurwma.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.meldenix.czurwma.R

class ESCheckBox : AppCompatImageView, View.OnClickListener {


    private var uncheckedImageResource: Int = 0
    private var checkedImageResource: Int = 0
    private var defaultCheckStatus: Boolean = false
    /**
     * Current state; it starts as defaultCheckStatus when attributes are given and false
     * otherwise.
     */
    private var isChecked = false

    private var listener: OnCheckedChangeListener? = null

    constructor(context: Context?) : super(context!!) {
        init(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        isClickable = true
        // The view is its own click listener, so a later setOnClickListener from outside replaces
        // the toggling.
        setOnClickListener(this)

        // 如果设置了xml属性，需要在这里根据属性设置默认状态
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ESCheckBox)
            checkedImageResource = typedArray.getResourceId(R.styleable.ESCheckBox_checkedImage, 0)
            uncheckedImageResource =
                typedArray.getResourceId(R.styleable.ESCheckBox_uncheckedImage, 0)
            defaultCheckStatus =
                typedArray.getBoolean(R.styleable.ESCheckBox_defaultCheckStatus, false)
            typedArray.recycle()
            isChecked = defaultCheckStatus
            // Without attributes, no image is applied until a setter or setChecked runs.
            updateImage()
        }
    }

    override fun onClick(v: View) {
        isChecked = !isChecked
        updateImage()
        // The listener hears only user clicks, and only after the new image is already shown.
        if (listener != null) {
            listener!!.onCheckedChanged(this, isChecked)
        }
    }

    fun isChecked(): Boolean {
        return isChecked
    }

    /**
     * No listener call here, so changes made in code are silent.
     */
    fun setChecked(checked: Boolean) {
        isChecked = checked
        updateImage()
    }

    fun setCheckedImageResource(resourceId: Int) {
        checkedImageResource = resourceId
        updateImage()
    }

    fun setUncheckedImageResource(resourceId: Int) {
        uncheckedImageResource = resourceId
        updateImage()
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    private fun updateImage() {
        // The state image is drawn as the background, not as the image source.
        // An image not set yet (id 0) draws no background.
        setBackground(
            if (isChecked) {
                if (checkedImageResource == 0) null else ResourcesCompat.getDrawable(
                    getResources(), this.checkedImageResource, null
                )
            } else {
                if (uncheckedImageResource == 0) null else ResourcesCompat.getDrawable(
                    getResources(), this.uncheckedImageResource, null
                )
            }
        )
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: ESCheckBox?, isChecked: Boolean)
    }
}
