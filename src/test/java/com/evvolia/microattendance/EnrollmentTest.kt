/*
 * Drives EnrollmentActivity through Compose test rules, first to enrol a new employee, then to
 * register a new face for that same employee. Each time a face image is shown to the camera, Save
 * is tapped, and the test waits for the status text. The template must then match in both the
 * local database and the server's employee list. Bob is created through the service first, so the
 * new employee's id is EMP0002.
 */
package com.evvolia.microattendance

import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest : AppTestSupport() {
    /**
     * An empty rule, because the activities are launched through ActivityScenario rather than by
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * True when any node shows the text; unlike onNodeWithText, it does not fail on zero or
     * several matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps Save and waits for [status]. */
    private fun save(status: String) {
        // performScrollTo brings the button on screen before the click.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The awaited status text doubles as the failure message.
        assertTrue(status, waitUntil { shown(status) })
    }

    private fun serverTemplate(id: String): ByteArray {
        // Reads the employees route straight from the server; single throws if the id is missing
        // or repeated.
        val all = JSONObject(URL(backend.url + "?route=api%2Femployees").readText()).getJSONArray("employees")
        val employee = (0 until all.length()).map { all.getJSONObject(it) }.single { it.getString("employee_id") == id }
        return Base64.decode(employee.getString("fingerprint_template"), Base64.NO_WRAP)
    }

    private fun assertTemplate(id: String, expected: ByteArray) {
        assertEquals(768, expected.size)
        assertArrayEquals(expected, db.getEmployee(id)!!.fingerprintTemplate)
        assertArrayEquals(expected, serverTemplate(id))
    }

    @Test
    fun enrolRefusesBadNamesAndReRegisters() {
        runBlocking { service.createEmployee("Bob", ByteArray(768) { 1 }, db) }
        ActivityScenario.launch(EnrollmentActivity::class.java).use { scenario ->
            showToCamera(faceA())
            assertTrue(waitUntil { shown("Remove Photo") })
            // Saving with no name only shows a prompt.
            save("Please enter the employee's name")
            compose.onNodeWithText("Employee Name").performTextReplacement("bob")
            // bob clashes with Bob in another letter case.
            save("An employee named bob already exists")
            compose.onNodeWithText("Employee Name").performTextReplacement("Ann")
            save("Employee saved with ID EMP0002")
            assertTemplate("EMP0002", template(faceA()))
            var finished = false
            // onActivity runs on the main thread; the loop polls until the activity finishes
            // itself after saving.
            assertTrue(waitUntil { scenario.onActivity { finished = it.isFinishing }; finished })
        }

        // The id and name are given, and face_register_only asks for a face alone.
        val intent = Intent(app, EnrollmentActivity::class.java).putExtra("employee_id", "EMP0002")
            .putExtra("employee_name", "Ann").putExtra("face_register_only", true)
        ActivityScenario.launch<EnrollmentActivity>(intent).use {
            showToCamera(faceB())
            assertTrue(waitUntil { shown("Remove Photo") })
            save("Face registered for Ann (EMP0002)")
            assertTemplate("EMP0002", template(faceB()))
            // The new template replaces Ann's old one without adding a third employee.
            assertEquals(2, db.getAllEmployees().size)
        }
    }
}
