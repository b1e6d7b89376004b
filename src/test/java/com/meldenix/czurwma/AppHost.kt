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
    // A new process also starts without the view-model factory lifecycle keeps for its first
    // application; Robolectric's next test would otherwise get the previous test's application.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // Likewise EventBus, whose main-thread poster would wait for a message Robolectric dropped
    // with the last test's looper queue, and FileProvider's paths, kept from its first use.
    org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance")
        .apply { isAccessible = true }.set(null, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        ?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}

/**
 * Runs the main looper, its clock moving with real time, until [done] holds; the app's own
 * threads and IO coroutines keep going meanwhile.
 */
fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * The text of the newest toast. utilcodex's ToastUtils shows it in a view of its own: as a
 * Toast, or, while the app may draw over other apps, as a window of its own.
 */
fun latestToast(): String? {
    fun text(view: android.view.View?): CharSequence? = when (view) {
        is android.widget.TextView -> view.text
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { text(view.getChildAt(it)) }
        else -> null
    }
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val windows = global.javaClass.getMethod("getWindowViews").invoke(global) as List<*>
    windows.lastOrNull { it!!.javaClass.name.contains("ToastUtils") }?.let { return text(it as android.view.View)?.toString() }
    val toast = org.robolectric.shadows.ShadowToast.getLatestToast() ?: return null
    return (text(toast.view) ?: org.robolectric.shadows.ShadowToast.getTextOfLatestToast())?.toString()
}

/**
 * The cast screen as the app opens it, connected to the box at [address] through the finder it
 * opens, with the heartbeat service it starts running as Android would run it.
 */
fun connectedCastScreen(address: String): Pair<
        org.robolectric.android.controller.ActivityController<com.meldenix.czurwma.eshare.EShareActivity>,
        org.robolectric.android.controller.ServiceController<com.meldenix.czurwma.service.EShareHeartBeatService>> {
    val app = RuntimeEnvironment.getApplication()
    val cast = org.robolectric.Robolectric.buildActivity(com.meldenix.czurwma.eshare.EShareActivity::class.java).setup()
    val screen = cast.get()
    val request = org.robolectric.Shadows.shadowOf(screen).nextStartedActivityForResult
    val finder = org.robolectric.Robolectric.buildActivity(
        com.meldenix.czurwma.eshare.FindDeviceActivity::class.java, request.intent).setup().get()
    Thread.sleep(850)
    finder.findViewById<android.widget.EditText>(R.id.eshare_pincode).setText(address)
    finder.findViewById<android.view.View>(R.id.eshare_connect).performClick()
    waitUntil { org.robolectric.Shadows.shadowOf(finder).resultCode == 20 }
    org.robolectric.Shadows.shadowOf(screen).receiveResult(request.intent, 20, org.robolectric.Shadows.shadowOf(finder).resultIntent)
    waitUntil { org.robolectric.Shadows.shadowOf(app).peekNextStartedService() != null }
    val heartbeat = org.robolectric.Robolectric.buildService(
        com.meldenix.czurwma.service.EShareHeartBeatService::class.java,
        org.robolectric.Shadows.shadowOf(app).nextStartedService).create().startCommand(0, 1)
    return cast to heartbeat
}
