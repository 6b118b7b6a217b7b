/*
 * Walks HistoryActivity through one long scenario. It seeds two employees with a full day each
 * plus an older half day, checks the stats, filters to one employee, exports JSON and CSV, and
 * resets all data. It then opens the today-only view after a punch made only on the server.
 * Dialogs and toasts are read through Robolectric shadows, and every screen check polls with
 * waitUntil instead of asserting once.
 */
package com.evvolia.microattendance

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // A click through the semantics action: touch input trips over two androidx.collection versions here.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The export and reset dialogs are read as AlertDialogs; the cast throws if the latest dialog
     * is of another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks export format [which] and returns the exported file's text. */
    private fun export(which: Int): String {
        compose.onNodeWithContentDescription("Export").tap()
        // Clicks item which of the export list; the checks below read 0 as JSON and 1 as CSV.
        dialog().listView.performItemClick(null, which, which.toLong())
        // The toast ends with the written file's path after a fixed prefix, so the path is cut out
        // and the file read.
        return File(ShadowToast.getTextOfLatestToast().substringAfter("Exported successfully to:\n")).readText()
    }

    @Test
    fun filtersComputesStatsExportsResetsAndFetchesToday() {
        val today = db.getCurrentKolkataDate()
        for ((id, name, out) in listOf(Triple("EMP0001", "Alice", "17:00:00"), Triple("EMP0002", "Bob", "18:00:00"))) {
            // The template repeats the code of the id's last character, so the two employees'
            // templates differ.
            db.addEmployee(id, name, ByteArray(768) { id.last().code.toByte() })
            db.insertAttendanceFromServer(id, name, 1, 1, "$today 09:00:00", "$today $out", today)
        }
        db.insertAttendanceFromServer("EMP0001", "Alice", 1, 0, "2024-03-11 09:00:00", "", "2024-03-11") // not present
        ActivityScenario.launch(HistoryActivity::class.java).use {
            // The full days last eight and nine hours, which average 8h 30m.
            assertTrue(shown("8h 30m"))
            compose.onNode(hasText("2") and hasAnySibling(hasText("Total Days"))).assertExists()
            compose.onNodeWithText("Employee: All Employees").tap()
            // onLast picks the last node showing Alice.
            compose.onAllNodesWithText("Alice").onLast().tap()
            // Filtered to Alice, the average is her single full day, 8h 0m.
            assertTrue(shown("8h 0m") && shown("Employee: Alice"))
            assertEquals(0, compose.onAllNodesWithText("Bob").fetchSemanticsNodes().size)

            // The JSON export holds all three rows although the screen is filtered to Alice.
            assertEquals(3, JSONObject(export(0)).getJSONArray("attendance").length())
            // Bob's CSV row has reached, left and attendance all 1, with both times quoted.
            assertTrue(export(1).contains("\"EMP0002\",\"Bob\",1,1,1,\"$today 09:00:00\",\"$today 18:00:00\""))

            compose.onNodeWithContentDescription("Reset").tap()
            // Confirms the reset through the dialog's positive button.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(shown("0h 0m"))
            // Reset empties both employees and attendance locally.
            assertTrue(db.getAllEmployees().isEmpty() && db.getAllAttendance().isEmpty())
        }

        // The stand-in dates rows in Asia/Kolkata; fetchTodayAttendance takes "today" in the default zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            // Carol is punched in on the server only, so the today view must fetch the punch to
            // show it.
            val carol = enrol("Carol", faceA())
            service.postApi("attendance", JSONObject().put("employee_id", carol.id).put("type", "REACHED").toString())
            val intent = Intent(app, HistoryActivity::class.java).putExtra("today_only", true)
            ActivityScenario.launch<HistoryActivity>(intent).use {
                assertTrue(shown("Today's Attendance") && shown("Checked In"))
                // The fetched punch is also saved locally under today's Kolkata date.
                assertEquals(1, db.getAttendanceRecord(carol.id, db.getCurrentKolkataDate())?.reached)
            }
        } finally {
            // Restored so later tests keep the JVM's own zone.
            TimeZone.setDefault(zone)
        }
    }
}
