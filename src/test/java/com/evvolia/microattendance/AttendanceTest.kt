/*
 * Checks face attendance in AttendanceActivity against both the local database and the backend.
 * Each test runs inside atTenOClock, so a scan after checking in always offers Early Check Out
 * before the confirmed LEFT. The first test walks one employee through REACHED, LEFT and the
 * already-checked-out message, and shows that an unenrolled face is refused. The second shows that
 * an open check-out prompt stays with the employee who started it when another face is shown after
 * a pause.
 */
package com.evvolia.microattendance

import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.net.URL
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Keeps showing [face] to the camera until [text] appears. */
    private fun scan(face: Bitmap, text: String) =
        assertTrue(text, waitUntil { ProcessCameraProvider.deliverFrame(face); shows(text) })

    /**
     * Reads the backend's attendance list over HTTP; the tests look at its first entry only.
     */
    private fun remote() = JSONObject(URL(backend.url + "?route=api%2Fattendance").readText())
        .getJSONArray("attendance").getJSONObject(0)

    /** Runs [block] in a zone where it is 10 o'clock now, so a LEFT always comes before 18:00. */
    private fun atTenOClock(block: () -> Unit) {
        val saved = TimeZone.getDefault()
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Example: at 03 UTC the offset is (43 % 24 - 12) = 7 hours, giving 10 local time; at 20
        // UTC it is (26 % 24 - 12) = -10, again 10. The offset always lies between -12 and +11
        // hours.
        TimeZone.setDefault(SimpleTimeZone(((46 - utcHour) % 24 - 12) * 3_600_000, "T"))
        try {
            block()
        } finally {
            // Restored in finally so the shifted zone cannot leak into later tests when an
            // assertion fails.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun enrolledFaceReachesThenLeavesThenIsDoneAndUnknownFaceIsNot() = atTenOClock {
        val ravi = enrol("Ravi", faceA())
        ActivityScenario.launch(AttendanceActivity::class.java)
        assertTrue(waitUntil { shows("Look at the camera to mark attendance") })
        scan(faceB(), "Face not recognized. Keep looking at the camera...")

        scan(faceA(), "Status: REACHED")
        // Uses the database's own date helper so the lookup key matches the date the app wrote.
        val today = db.getCurrentKolkataDate()
        assertEquals(1, db.getAttendanceRecord(ravi.id, today)!!.reached)
        // The backend entry must have reached set and left still 0.
        assertEquals(listOf(ravi.id, 1, 0), remote().let { listOf(it["employee_id"], it["reached"], it["left"]) })
        compose.onNodeWithText("OK").performSemanticsAction(OnClick)

        // Scanning the same face after the dialog asks about early check-out rather than checking
        // out directly.
        scan(faceA(), "Early Check Out")
        compose.onNodeWithText("Check Out").performSemanticsAction(OnClick)
        assertTrue(waitUntil { shows("Status: LEFT") })
        val row = db.getAttendanceRecord(ravi.id, today)!!
        // After leaving, the attendance flag is set alongside reached and left.
        assertEquals(listOf(1, 1, 1), listOf(row.reached, row.left, row.attendance))
        assertEquals(1, remote().getInt("left"))
        compose.onNodeWithText("OK").performSemanticsAction(OnClick)

        // A third scan is refused, because the day is already complete.
        scan(faceA(), "Ravi has already checked out today.")
    }

    @Test
    fun anotherFaceSeenAfterAPauseDoesNotTakeOverAnOpenCheckOut() = atTenOClock {
        val ravi = enrol("Ravi", faceA())
        val sita = enrol("Sita", faceB())
        ActivityScenario.launch(AttendanceActivity::class.java).use { scenario ->
            scan(faceA(), "Status: REACHED")
            compose.onNodeWithText("OK").performSemanticsAction(OnClick)
            scan(faceA(), "Early Check Out")
            // Dropping to STARTED pauses the activity and RESUMED resumes it, with the early
            // check-out prompt still open.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            val today = db.getCurrentKolkataDate()
            var frames = 0
            // Keeps showing face B until 50 frames have gone or Sita gets a record. The result is
            // not asserted, so either way the test goes on to the check-out.
            waitUntil { ProcessCameraProvider.deliverFrame(faceB()); ++frames == 50 || db.getAttendanceRecord(sita.id, today) != null }
            compose.onNodeWithText("Check Out").performSemanticsAction(OnClick)
            // Check Out must apply to Ravi, and Sita, seen while the prompt was open, must get no
            // record at all.
            assertTrue(waitUntil { db.getAttendanceRecord(ravi.id, today)?.left == 1 })
            assertNull(db.getAttendanceRecord(sita.id, today))
        }
    }
}
