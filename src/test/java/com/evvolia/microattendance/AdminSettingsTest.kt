/*
 * Drives AdminSettingsActivity end to end: unlocking with a passcode, recovering from an
 * unreachable server address, switching backend settings, exporting and resetting. The helpers
 * find nodes by their visible text. click scrolls each node into view first, while confirm taps
 * dialog buttons without scrolling. All steps run in order inside one launch, so each later step
 * depends on the unlock and settings of the earlier ones.
 */
package com.evvolia.microattendance

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.evvolia.microattendance.stubs.BackendStandIn
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminSettingsTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
    private fun confirm(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun passcodeAddressExportAndReset() {
        enrol("Ann", faceA())
        // Binding port 0 takes a free port, and use closes the socket at once, so nothing listens
        // there and every request to this address fails.
        service.serverAddress = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        ActivityScenario.launch(AdminSettingsActivity::class.java).use {
            // With no server listening, even a one-digit try ends in the server error and the
            // admin area stays locked.
            click("1", "Enter")
            assertTrue(waitUntil { shown("Could not get the passcode from the server. Check the backend settings.") })
            assertFalse(shown("Manage Employees"))
            // still locked, the wrong address can be corrected
            compose.onNodeWithText("Server address").performTextReplacement(backend.url)
            click("Save Settings")
            // The address now answers, so a wrong single digit gives the incorrect-passcode
            // message instead of the server error.
            click("9", "Enter")
            assertTrue(waitUntil { shown("Incorrect passcode") })
            assertFalse(shown("Manage Employees"))
            // Each digit of the backend's passcode is clicked as its own key before Enter.
            click(*backend.passcode.map { it.toString() }.toTypedArray(), "Enter")
            assertTrue(waitUntil { shown("Manage Employees") })

            // A second, separately started backend; the finally block stops it even when an
            // assertion fails.
            val other = BackendStandIn.start()
            try {
                compose.onNodeWithText("Server address").performTextReplacement(other.url)
                compose.onNodeWithText("API key").performTextReplacement("key2")
                click("Save Settings")
                // service is not the activity's own object, so this checks that the saved key is
                // visible to other BackendService instances.
                assertEquals("key2", service.apiKey)
                // Ann is EMP0001 on the first stand-in only
                assertEquals("EMP0001", runBlocking { service.fetchNextEmployeeId() })
            } finally {
                other.stop()
            }

            // templates stay in the app's own storage
            val json = File(app.filesDir, "attendance_data.json")
            // Deleted first so the checks below reflect only what this export and the reset do.
            json.delete()
            click("Export Data")
            confirm("Export")
            assertTrue(json.readText().contains("\"Ann\""))
            assertFalse(File(app.getExternalFilesDir(null), "attendance_data.json").exists())

            click("Reset All Data")
            confirm("Reset")
            assertTrue(db.getAllEmployees().isEmpty())
            // Reset both empties the employee table and removes the exported file.
            assertFalse(json.exists())
        }
    }
}
