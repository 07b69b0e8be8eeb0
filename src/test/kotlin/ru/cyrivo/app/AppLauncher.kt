package ru.cyrivo.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import ru.cyrivo.app.data.TmLocalDatabase
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not one of the tests): does the host's part as Android would, then writes the
 * screen to target/launch.png and prints its texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        BackendStub.ensureRunning()
        val app = RuntimeEnvironment.getApplication()
        // The person enabled the service in the accessibility settings: Android binds it.
        Robolectric.buildService(CyrivoAccessibilityService::class.java).create().get().onServiceConnected()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // The first sync runs on resume; the dashboard's next periodic redraw shows what it brought.
        TestSupport.drainSync()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val root = controller.get().window.decorView
        val width = 1080
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val height = root.measuredHeight.coerceIn(1, 8000)
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/launch.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen written to ${png.absolutePath}")
        val db = TmLocalDatabase.get(app)
        println("Sync: auth_state=${db.getMeta("auth_state")} server_balance_kopecks=${db.getMeta("server_balance_kopecks")}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
