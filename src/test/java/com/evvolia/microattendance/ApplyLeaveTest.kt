/*
 * Tests the leave flow of ApplyLeaveActivity. A face check must pass before the form is used, a
 * multi-date submission becomes one single-day leave per date, a blank reason is refused, and
 * saved leaves still show from local storage when the backend cannot be reached. Here shown itself
 * waits for the text, and taps go through the OnClick semantics action.
 */
package com.evvolia.microattendance

import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApplyLeaveTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // A click through the semantics action: touch input trips over two androidx.collection versions here.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Delivers a new frame on every poll, so the analyzer keeps getting input until the expected
     * text appears; the text also serves as the assertion message on timeout.
     */
    private fun scan(face: Bitmap, text: String) = assertTrue(text, waitUntil {
        ProcessCameraProvider.deliverFrame(face); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    })

    @Test
    fun faceCheckThenTwoDatesGiveTwoLeavesAndBlankReasonIsRefused() {
        val asha = enrol("Asha", faceA())
        // Set by the main screen once the camera permission is granted; this test starts here.
        MicroAttendanceApp.isInitialized = true
        ActivityScenario.launch(ApplyLeaveActivity::class.java).use {
            assertTrue(shown("Scan Face"))
            compose.onNodeWithText("Scan Face").tap()
            // Face B comes first and must be refused before face A verifies.
            scan(faceB(), "Face not recognized. Keep looking...")
            scan(faceA(), "Verified")
            assertTrue(shown("No leave applications yet"))

            // Monday and Tuesday, no public holidays.
            compose.onNodeWithText("Dates (yyyy-MM-dd, comma-separated)").performTextReplacement("2030-01-08, 2030-01-07")
            // The dates were entered out of order; the checks below expect them back sorted.
            compose.onNodeWithText("Submit Leave").tap()
            // Submitting without a reason must raise this toast, and, as the counts below show,
            // store nothing.
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Error: Invalid leave: Remark is required" })

            compose.onNodeWithText("Reason").performTextReplacement("Family visit")
            compose.onNodeWithText("Submit Leave").tap()
            assertTrue(shown("2030-01-07") && shown("2030-01-08"))
            // Two comma-separated dates count as two days.
            assertEquals("Leave applied for 2 day(s)", ShadowToast.getTextOfLatestToast())
            val leaves = runBlocking { service.fetchLeaves(db) }
            // The backend returns the two leaves by date ascending, each a one-day leave with the
            // same employee and remark.
            assertEquals(listOf("2030-01-07", "2030-01-08"), leaves.map { it.fromDate })
            assertTrue(leaves.all { it.employeeId == asha.id && it.toDate == it.fromDate && it.remark == "Family visit" })
            assertEquals(2, db.getLeaves(asha.id).size)
        }
        // Same free-port approach as in AdminSettingsTest: the port is closed, so every backend
        // call in the second launch fails.
        service.serverAddress = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        ActivityScenario.launch(ApplyLeaveActivity::class.java).use {
            compose.onNodeWithText("Scan Face").tap()
            scan(faceA(), "Verified")
            assertTrue(shown("2030-01-07")) // the local leaves, the backend being down
        }
    }
}
