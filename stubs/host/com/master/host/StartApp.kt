// The start command's host (see README): starts the app under Robolectric as a phone would. App is
// the application the manifest names, the API replacement serves, OpenAty is launched and the main
// looper runs until the splash hands over to MainActivity; then it prints what the home screen
// shows and saves its picture to target/home.png. Not a test: `mvn -B test` does not pick it up.
package com.master.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.master.R
import com.master.core.page.MainActivity
import com.master.core.page.OpenAty
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(OpenAty::class.java).setup()
        var home: Intent? = null
        runMainLooper(30_000) {
            generateSequence { app.nextStartedActivity }
                .firstOrNull { it.component?.className == MainActivity::class.java.name }?.let { home = it }
            home != null
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, checkNotNull(home) { "the splash did not hand over" })
            .setup().get()
        runMainLooper(3_000)
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Home screen: state \"${text(R.id.main_state_tv)}\", server \"${text(R.id.main_sev_tv)}\" ${text(R.id.main_ping_tv)}")
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/home.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen picture: ${file.absolutePath}")
    }
}
