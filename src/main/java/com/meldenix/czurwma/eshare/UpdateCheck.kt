/*
 * Suspending wrapper that runs UpdateUtil's update check with true.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurwma.utils.downloadapk.UpdateUtil

internal suspend fun checkForUpdate() {
    UpdateUtil.checkUpdate(true)
}
