/*
 * Base class for the Robolectric tests. It starts a fresh backend before each test and stops it
 * after, and gives subclasses the application, a lazily created DatabaseHelper and BackendService,
 * a polling wait, a camera-frame helper, enrolment, and two drawn faces. Tests enrol employees
 * through enrol, which builds a template with the same face pipeline the app uses. They then show
 * faceA or faceB to the camera and poll with waitUntil until the UI reacts.
 */
package com.evvolia.microattendance

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import com.evvolia.microattendance.stubs.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Every test runs the real app against the backend stand-in on 127.0.0.1, with the camera
 * permission granted and the stand-in camera freed.
 */
abstract class AppTestSupport {
    lateinit var backend: BackendStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so each object is built on first use inside a test, after startBackend has run.
     */
    val db: DatabaseHelper by lazy { DatabaseHelper(app) }
    val service: BackendService by lazy { BackendService(app) }

    @Before
    fun startBackend() {
        backend = BackendStandIn.start()
        // This is a separate BackendService from service; the tests rely on the address it sets
        // being seen by later instances and by the app.
        BackendService(app).serverAddress = backend.url
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // get() blocks until the provider is available.
        ProcessCameraProvider.getInstance(app).get().unbindAll()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper and background work until [done] holds or 10 s pass. */
    fun waitUntil(done: () -> Boolean): Boolean {
        // The deadline uses wall-clock time. Each pass sleeps 20ms of real time and then advances
        // the paused main looper by 20ms, so both background threads and posted main-thread work
        // make progress, for at most about 500 passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // done is checked once more, so a condition met on the last pass is still reported as
        // true.
        return done()
    }

    /** Hands a frame to every bound analyzer, waiting until the activity has bound one. */
    fun showToCamera(face: Bitmap) {
        // deliverFrame returns how many analyzers received the frame, and polling stops as soon as
        // one did.
        waitUntil { ProcessCameraProvider.deliverFrame(face) > 0 }
    }

    /** Adds an employee with [face] enrolled through the backend, as enrolment does. */
    fun enrol(name: String, face: Bitmap): Employee = runBlocking {
        // runBlocking makes enrolment synchronous, so the returned Employee and its id exist
        // before the test goes on.
        service.createEmployee(name, template(face), db)
    }

    companion object {
        /** A red round face with two eyes and a mouth. */
        fun faceA(): Bitmap = frame { canvas, paint ->
            paint.color = Color.rgb(220, 40, 40)
            // Both faces are drawn in the same 320x240 frame and centre on (160, 120); faceA's
            // round head is 140px across.
            canvas.drawCircle(160f, 120f, 70f, paint)
            paint.color = Color.BLACK
            canvas.drawCircle(135f, 100f, 8f, paint)
            canvas.drawCircle(185f, 100f, 8f, paint)
            canvas.drawRect(130f, 150f, 190f, 160f, paint)
        }

        /**
         * A red square face with two bars for eyes: a different person, alike enough to A
         * (similarity about 0.71) that only the 0.74 threshold tells them apart.
         */
        fun faceB(): Bitmap = frame { canvas, paint ->
            paint.color = Color.rgb(220, 40, 40)
            canvas.drawRect(100f, 60f, 220f, 180f, paint)
            paint.color = Color.BLACK
            canvas.drawRect(120f, 90f, 150f, 100f, paint)
            canvas.drawRect(170f, 90f, 200f, 100f, paint)
        }

        private fun frame(draw: (Canvas, Paint) -> Unit): Bitmap {
            val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            // Anti-aliasing is off, so shapes have hard pixel edges and every call draws the same
            // pixels.
            draw(canvas, Paint().apply { isAntiAlias = false })
            return bitmap
        }

        /** The 768-byte template of the face in [frame], through the app's own FaceManager. */
        fun template(frame: Bitmap): ByteArray {
            val faces = MicroAttendanceApp.faceManager
            // first() throws if no face is detected, so a drawing the detector misses fails the
            // test here rather than producing a template.
            val box = faces.detectFaces(frame).first().boundingBox
            return faces.floatArrayToByteArray(faces.extractEmbedding(faces.cropAndResizeFace(frame, box)))
        }
    }
}
