package com.evvolia.microattendance

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import com.evvolia.microattendance.stubs.BackendStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class H5ScratchTest {
    private fun idle() { repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) { if (v is ViewRootForTest) out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        org.robolectric.shadows.ShadowWindowManagerGlobal.getInstance().let { }
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>
        views.forEach { walk(it) }
        return out
    }
    private fun all(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }
    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } + (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    private fun find(t: String) = all().filter { t in it.texts() }
    private fun has(t: String) = find(t).isNotEmpty()
    private fun click(t: String) { val n = find(t).first(); assertTrue("$t enabled", !n.config.contains(SemanticsProperties.Disabled)); n.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
    private fun enabled(t: String) = !find(t).first().config.contains(SemanticsProperties.Disabled)
    private fun type(label: String, s: String) { find(label).first().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s)); idle() }

    @Test fun manageAndLeave() {
        val backend = BackendStandIn.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            BackendService(app).serverAddress = backend.url
            val db = DatabaseHelper(app)
            kotlinx.coroutines.runBlocking { BackendService(app).createEmployee("Asha Verma", ByteArray(768) { (it % 7).toByte() }, db) }
            val act = Robolectric.buildActivity(ManageEmployeesActivity::class.java).setup().get()
            idle()
            assertTrue(has("Unlock with Fingerprint"))
            type("Admin Password", "wrong"); click("Unlock")
            assertTrue(has("Incorrect admin password"))
            type("Admin Password", "admin123"); click("Unlock")
            assertTrue(has("Add Employee")); assertTrue(has("Asha Verma")); assertTrue(has("A"))
            click("Edit"); assertTrue(has("Edit Employee"))
            type("Name", "Asha V"); click("Save"); idle(); idle()
            println("AFTER SAVE: " + all().flatMap { it.texts() })
            click("Delete"); assertTrue(has("Delete Employee")); click("Cancel"); assertFalse(has("Delete Employee"))

            var submitted: Triple<List<String>, String, String>? = null
            val submitting = mutableStateOf(false)
            var scanned = 0; var initCam = 0
            val verified = mutableStateOf(false)
            act.setContent { MaterialTheme {
                ApplyLeaveScreen(verified.value, false, null, "Asha Verma", "", listOf(LeaveRecord(1, "EMP0001", "Asha Verma", "2025-01-02", "2025-01-02", "paid", "Trip", "now", "approved")),
                    false, submitting.value, {}, { scanned++ }, { initCam++ }, { d, t, r -> submitted = Triple(d, t, r) })
            } }
            idle()
            click("Scan Face")
            assertEquals(1, scanned); assertEquals(1, initCam)
            verified.value = true; idle()
            assertFalse(enabled("Submit Leave"))
            type("Dates (yyyy-MM-dd, comma-separated)", "2025-02-30")
            assertTrue(has("Invalid date: 2025-02-30"))
            type("Dates (yyyy-MM-dd, comma-separated)", "2025-02-03, 2025-02-04")
            click("Unpaid"); type("Reason", "Family")
            click("Submit Leave")
            assertEquals(Triple(listOf("2025-02-03", "2025-02-04"), "unpaid", "Family"), submitted)
            assertTrue(has("Status: approved"))
            submitting.value = true; idle()
            assertFalse(enabled("Submit Leave"))
            println("H5 OK")
        } finally { backend.stop() }
    }
}
