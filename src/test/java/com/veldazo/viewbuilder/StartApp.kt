package com.veldazo.viewbuilder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity under Robolectric (its host here), pointed at -Dserver.url or, without
 * it, at the stub it brings up; leaves a screenshot of the first screen in target/screenshots/start.png.
 *   mvn test -Dtest=StartApp [-Dserver.url=http://127.0.0.1:8099]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    override val serverUrl: String get() = System.getProperty("server.url")?.ifEmpty { null } ?: Stub.url

    @Test
    fun start() {
        waitFor(20_000) {
            listOf("What's your email?", "Retry").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot of $serverUrl -> ${out.absolutePath}")
    }
}
