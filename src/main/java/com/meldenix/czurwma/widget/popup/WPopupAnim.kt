/*
 * Exposes two style resource ids, alpha and Y-scale, for popup animations.
 */
package com.meldenix.czurwma.widget.popup

import com.meldenix.czurwma.R

object WPopupAnim {
    val ANIM_ALPHA = R.style.animAlpha
    val ANIM_SCALE_Y = R.style.animScaleY
}
