/*
 * Updates the fullscreen toggle on EShareActivity. When isFull is true it shows the _no icon and
 * text on a gray circle; otherwise it shows the plain fullscreen icon and text.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurwma.R

fun EShareActivity.applyFullUI(isFull: Boolean) {
    if (isFull) {
        eshare_fullscreen_iv.setImageResource(R.mipmap.eshare_fullscreen_no)
        eshare_fullscreen_iv.background = getDrawable(R.drawable.eshare_circle_with_gray)
        eshare_fullscreen_tv.setText(R.string.eshare_fullscreen_no_text)
    } else {
        eshare_fullscreen_iv.setImageResource(R.mipmap.eshare_fullscreen)
        eshare_fullscreen_iv.background = getDrawable(R.drawable.eshare_circle_with_7ss)
        eshare_fullscreen_tv.setText(R.string.eshare_fullscreen_text)
    }
}
