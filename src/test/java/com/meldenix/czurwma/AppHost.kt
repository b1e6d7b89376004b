package com.meldenix.czurwma

import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment

/**
 * Android creates the manifest's content providers when the process starts; Robolectric creates
 * them only when first asked for. utilcodex's provider starts its Utils (the activity list that
 * ActivityUtils reads), so the tests start the providers as the device would.
 */
fun startManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        ?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}
