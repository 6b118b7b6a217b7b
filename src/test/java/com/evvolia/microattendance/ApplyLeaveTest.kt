package com.evvolia.microattendance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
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

    @Test
    fun faceCheckThenTwoDatesGiveTwoLeavesAndBlankReasonIsRefused() {
        val asha = enrol("Asha", faceA())
        // Set by the main screen once the camera permission is granted; this test starts here.
        MicroAttendanceApp.isInitialized = true
        ActivityScenario.launch(ApplyLeaveActivity::class.java).use {
            assertTrue(shown("Scan Face"))
            compose.onNodeWithText("Scan Face").tap()
            showToCamera(faceA())
            assertTrue(shown("Verified") && shown("No leave applications yet"))

            // Monday and Tuesday, no public holidays.
            compose.onNodeWithText("Dates (yyyy-MM-dd, comma-separated)").performTextReplacement("2030-01-08, 2030-01-07")
            compose.onNodeWithText("Submit Leave").tap()
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Error: Invalid leave: Remark is required" })

            compose.onNodeWithText("Reason").performTextReplacement("Family visit")
            compose.onNodeWithText("Submit Leave").tap()
            assertTrue(shown("2030-01-07") && shown("2030-01-08"))
            assertEquals("Leave applied for 2 day(s)", ShadowToast.getTextOfLatestToast())
            val leaves = runBlocking { service.fetchLeaves(db) }
            assertEquals(listOf("2030-01-07", "2030-01-08"), leaves.map { it.fromDate })
            assertTrue(leaves.all { it.employeeId == asha.id && it.toDate == it.fromDate && it.remark == "Family visit" })
            assertEquals(2, db.getLeaves(asha.id).size)
        }
    }
}
