/*
 * Each round builds the activity for the pending intent and idles the main looper for two seconds
 * of its clock. It then saves the screen and any showing dialog, clicks the dialog's positive
 * button, and takes the next intent that the activity or the application started. The loop ends
 * when nothing was started or a class comes back a second time. The last screen then gets about
 * three seconds of both real and looper time before its final shot.
 */
package com.meldenix.czurwma

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric,
 * agrees to the privacy popup, follows each screen the app opens and writes a PNG of every
 * screen and dialog it reaches to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Emptied and recreated whenever the class is instantiated, so each run starts with no old
     * shots.
     */
    private val out = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    private fun save(name: String, view: View) {
        // A view that was never laid out has width or height 0, so 480 x 800 is used instead.
        val width = view.width.takeIf { it > 0 } ?: 480
        val height = view.height.takeIf { it > 0 } ?: 800
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The counter keeps the files in visit order: the third shot, of a screen named Main, is
        // 03-Main.png.
        val file = File(out, "%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Only the newest dialog, and only while it is still showing.
     */
    private fun showing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun start() {
        startManifestProviders()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var intent: Intent? = launcher
        var last: Activity? = null
        val seen = mutableSetOf<String>()
        // seen.add returns false for a class already visited, which stops screens that open each
        // other in a loop.
        while (intent != null && seen.add(intent.component!!.className)) {
            val controller = Robolectric.buildActivity(
                Class.forName(intent.component!!.className) as Class<Activity>, intent
            ).create()
            // As on a device, an activity that finishes in onCreate goes no further.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            val activity = controller.get()
            idle()
            val name = activity.javaClass.simpleName
            save(name, activity.window.decorView)
            showing()?.let { dialog ->
                save("$name-dialog", dialog.window!!.decorView)
                // The privacy popup on first launch: agree and go on.
                dialog.findViewById<TextView>(R.id.positive_button)?.performClick()
                idle()
            }
            // Intents started through the activity come before those started through the
            // application context.
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            last = activity
        }
        // The last screen once its own work (the finder's search for boxes) has had time to run.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        last?.let { save(it.javaClass.simpleName + "-later", it.window.decorView) }

    }
}
