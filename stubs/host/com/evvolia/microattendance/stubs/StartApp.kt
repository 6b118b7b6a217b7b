// Stands in for a device starting the app (the host's part): Robolectric launches MainActivity from
// the manifest against the backend stand-in, writes the screen to target/main-screen.png and prints
// its texts. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.evvolia.microattendance.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.evvolia.microattendance.BackendService
import com.evvolia.microattendance.DatabaseHelper
import com.evvolia.microattendance.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val backendService = BackendService(app)
            backendService.serverAddress = backend.url
            // Two employees with faces (768-byte templates), enrolled through the backend
            val databaseHelper = DatabaseHelper(app)
            runBlocking {
                listOf("Asha Verma", "Rahul Nair").forEachIndexed { index, name ->
                    val template = ByteBuffer.allocate(768).order(ByteOrder.LITTLE_ENDIAN)
                    repeat(192) { template.putFloat(((it * (index + 3)) % 17) / 17f) }
                    backendService.createEmployee(name, template.array(), databaseHelper)
                }
            }
            databaseHelper.close()
            // On a device the user grants the camera permission at a runtime prompt; here it is
            // granted to the application before the activity starts, so no prompt appears.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            // Robolectric's main looper does not advance on its own, unlike a device's. This loop
            // advances it in 50 ms steps until today's attendance list has entries or 10 seconds
            // pass.
            do {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            } while (activity.todayAttendanceList.isEmpty() && System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/main-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("Backend stand-in: ${backend.url} (admin passcode ${backend.passcode})")
            println("Screen written to ${png.absolutePath}; texts shown:")
            texts(view).forEach { println("  $it") }
        } finally {
            backend.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "[$it]" } +
            node.children.flatMap { texts(it) }
}
