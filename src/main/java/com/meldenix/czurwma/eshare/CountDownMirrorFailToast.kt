/*
 * Shows a long toast with the mirror-connection failure string each time it is invoked.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurwma.R

internal class CountDownMirrorFailToast {
    suspend operator fun invoke() {
        ToastUtils.showLong(R.string.eshare_connect_mirror_fail)
    }

}
