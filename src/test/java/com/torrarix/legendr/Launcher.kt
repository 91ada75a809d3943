package com.torrarix.legendr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here, and does the host's part and no more: starts
 * MainActivity (or -Dlaunch.activity=ClassName, with -Dlaunch.extras=key=value,...), follows the
 * activities the app starts, runs the main looper, prints the texts on screen and writes a PNG of
 * the window to target/launch.png. Run by build/start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // the host installs the libraries' content providers at start
        TestHost.installProviders()
        var intent = Intent(app, Class.forName(System.getProperty("launch.activity") ?: "com.torrarix.legendr.MainActivity"))
        System.getProperty("launch.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            intent.putExtra(key, value.toIntOrNull() ?: value)
        }
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== " + activityClass.simpleName)
            intent = shadowOf(activity).nextStartedActivity ?: break
        } while (intent.component != null)

        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window written to target/launch.png")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
