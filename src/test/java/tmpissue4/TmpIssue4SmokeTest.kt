package tmpissue4

// TEMPORARY smoke test of issue 4 screens; deleted after the run.
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.evvolia.microattendance.ui.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpIssue4SmokeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val log = mutableListOf<String>()
    private fun act() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test fun main() {
        val list = mutableStateOf(listOf<TodayAttendanceData>())
        act().setContent { MainScreen(true, false, "Server is not reachable. X", false, list.value, { log += "check" }, { log += "admin" }) }
        rule.onNodeWithText("No attendance marked yet today.").assertExists()
        rule.onNodeWithText("Server is not reachable", substring = true).assertExists()
        rule.onNodeWithText("Check In / Check Out").performClick()
        rule.onNodeWithContentDescription("Admin Settings").performClick()
        list.value = listOf(TodayAttendanceData("Alice", "EMP0001", true, false, "09:00:00", null))
        rule.onNodeWithText("Alice").assertExists(); rule.onNodeWithText("In: 09:00:00").assertExists(); rule.onNodeWithText("Out: --").assertExists()
        assertEquals(listOf("check", "admin"), log)
    }

    @Test fun attendance() {
        val succ = mutableStateOf(true); val early = mutableStateOf(false)
        var started = 0
        act().setContent {
            AttendanceScreen("Look at the camera", "Bob (EMP0002)", true, true, succ.value, "Bob", "EMP0002", "10:00:00", "LEFT",
                early.value, "Bob", { log += "close"; succ.value = false }, { log += "confirm"; early.value = false }, { log += "cancel"; early.value = false }, { log += "back" }, { started++ })
        }
        rule.onNodeWithText("Status: LEFT").assertExists(); rule.onNodeWithText("ID: EMP0002").assertExists()
        rule.onNodeWithText("OK").performClick()
        early.value = true
        rule.onNodeWithText("Check Out").performClick()
        early.value = true
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Submitting attendance...").assertExists()
        assertEquals(listOf("close", "confirm", "cancel", "back"), log); assertEquals(1, started)
    }

    @Test fun history() {
        val sel = mutableStateOf("ALL")
        val recs = listOf(
            AttendanceRecord("EMP0001", "Alice", 1, 1, "2024-01-02 09:00:00", "2024-01-02 18:00:00", "2024-01-02"),
            AttendanceRecord("EMP0001", "Alice", 0, 0, "", "", "2024-01-26", isHoliday = true, remark = "Republic Day"),
            AttendanceRecord("EMP0001", "Alice", 0, 0, "", "", "2024-01-03", isLeave = true, leaveType = "paid"),
            AttendanceRecord("EMP0001", "Alice", 0, 0, "", "", "2024-01-04"))
        act().setContent {
            HistoryScreen("Attendance History", recs, listOf(EmployeeItem("EMP0001", "Alice")), sel.value, true, { log += it; sel.value = it },
                3, "9h 0m", 1, false, true, { log += "export" }, { log += "reset" }, { log += "back" })
        }
        rule.onNodeWithText("9h 0m").assertExists(); rule.onNodeWithText("Holiday: Republic Day").assertExists()
        rule.onNodeWithText("Leave: paid").assertExists(); rule.onNodeWithText("Absent").assertExists(); rule.onNodeWithText("Present").assertExists()
        rule.onNodeWithText("Employee: All Employees").performClick()
        rule.onNodeWithText("Select Employee").assertExists()
        rule.onNodeWithText("Alice", useUnmergedTree = true).assertExists()
        rule.onAllNodesWithText("Alice")[0].assertExists()
        rule.onNodeWithText("EMP0001", useUnmergedTree = false).assertDoesNotExist()
    }
}
