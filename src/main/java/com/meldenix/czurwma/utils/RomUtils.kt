package com.meldenix.czurwma.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object RomUtils {

    fun isOppo(): Boolean = Build.MANUFACTURER.equals("oppo", ignoreCase = true)

    object PermissionPageManagement {
        /** Opens this app's page in the system settings, where its permissions are granted. */
        fun goToSetting(activity: Activity) {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
            )
        }
    }
}
