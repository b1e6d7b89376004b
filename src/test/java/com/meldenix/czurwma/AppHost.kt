/*
 * Shared steps for the Robolectric tests. startManifestProviders resets process-wide state and
 * must run before any activity is built. grantCastPermissions sets the grants that casting checks,
 * and waitUntil pumps the main looper while real time passes. windowViews and latestToast read
 * what is on screen, and connectedCastScreen chains these steps to reach a connected cast screen.
 * The waits are needed because the app's own threads run regardless of the main looper, so results
 * arrive in real time.
 */
package com.meldenix.czurwma

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.meldenix.czurwma.eshare.EShareActivity
import com.meldenix.czurwma.eshare.FindDeviceActivity
import com.meldenix.czurwma.service.EShareHeartBeatService
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Android creates the manifest's content providers when the process starts; Robolectric creates
 * them only when first asked for. utilcodex's provider starts its Utils (the activity list that
 * ActivityUtils reads), so the tests start the providers as the device would.
 */
fun startManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    // A new process also starts without the view-model factory lifecycle keeps for its first
    // application; Robolectric's next test would otherwise get the previous test's application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // Likewise EventBus, whose main-thread poster would wait for a message Robolectric dropped
    // with the last test's looper queue, and FileProvider's paths, kept from its first use.
    EventBus::class.java.getDeclaredField("defaultInstance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Asking the resolver for each declared authority makes Robolectric create that provider, and
    // the client is closed at once. A null provider list starts nothing.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        ?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}

/** The user has allowed what casting asks for: microphone, Bluetooth and drawing over other apps. */
fun grantCastPermissions() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    ShadowSettings.setCanDrawOverlays(true)
}

/**
 * Runs the main looper, its clock moving with real time, until [done] holds; the app's own
 * threads and IO coroutines keep going meanwhile.
 */
fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    // The deadline uses wall-clock time, not Robolectric's clock, so idleFor cannot use it up.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves the looper's clock and real time by 20 ms. The default 8000 ms
        // therefore allows about 200 rounds, and a timeout throws IllegalStateException with the
        // message timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The root views of every window the app shows: screens, dialogs, overlays and toasts. */
fun windowViews(): List<View> {
    // WindowManagerGlobal is not in the public SDK, so it and its window list are reached by
    // reflection.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
}

/**
 * The text of the newest toast. utilcodex's ToastUtils shows it in a view of its own: as a
 * Toast, or, while the app may draw over other apps, as a window of its own.
 */
fun latestToast(): String? {
    // Searches depth first; the first TextView found gives the text.
    fun text(view: View?): CharSequence? = when (view) {
        is TextView -> view.text
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { text(view.getChildAt(it)) }
        else -> null
    }
    // A ToastUtils window is checked first, since ShadowToast does not record it; the newest such
    // window wins.
    windowViews().lastOrNull { it.javaClass.name.contains("ToastUtils") }?.let { return text(it)?.toString() }
    val toast = ShadowToast.getLatestToast() ?: return null
    // If the toast's view holds no TextView, the text ShadowToast recorded is used.
    return (text(toast.view) ?: ShadowToast.getTextOfLatestToast())?.toString()
}

/**
 * The cast screen as the app opens it, connected to the box at [address] through the finder it
 * opens, with the heartbeat service it starts running as Android would run it.
 */
fun connectedCastScreen(address: String): Pair<ActivityController<EShareActivity>, ServiceController<EShareHeartBeatService>> {
    val app = RuntimeEnvironment.getApplication()
    val cast = Robolectric.buildActivity(EShareActivity::class.java).setup()
    val screen = cast.get()
    // The cast screen opens the finder for a result. Its request intent is used both to build the
    // finder and to deliver the finder's answer.
    val request = shadowOf(screen).nextStartedActivityForResult
    val finder = Robolectric.buildActivity(FindDeviceActivity::class.java, request.intent).setup().get()
    // Real time passes before the first click, as before each click in the cast tests.
    Thread.sleep(850)
    finder.findViewById<EditText>(R.id.eshare_pincode).setText(address)
    finder.findViewById<View>(R.id.eshare_connect).performClick()
    // Result code 20 from the finder is passed on unchanged to the cast screen, together with the
    // finder's result intent.
    waitUntil { shadowOf(finder).resultCode == 20 }
    shadowOf(screen).receiveResult(request.intent, 20, shadowOf(finder).resultIntent)
    // Robolectric only records started services, so the heartbeat service is built and started by
    // hand from the recorded intent, with flags 0 and start id 1.
    waitUntil { shadowOf(app).peekNextStartedService() != null }
    val heartbeat = Robolectric.buildService(EShareHeartBeatService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
    return cast to heartbeat
}
