package co.dravavik.hardware

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.dravavik.standin.StandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would on this host (Robolectric): the launcher activity that the
 * manifest names, with the stand-in server running and the settings pointing at it. Prints the
 * texts on the screen and saves a picture of it as target/start.png. Run by the README's start
 * command; not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        TabletStore(app).apply { erpUrl = server.url; logUrl = server.url; updateUrl = server.url }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        println("Pantalla: ${launch.component!!.shortClassName} (servidor suplente en ${server.url})")
        printTexts(activity.window.decorView)
        org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.let { next: Intent ->
            println("Abre a continuación: ${next.component?.shortClassName}")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen de la pantalla: ${file.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
