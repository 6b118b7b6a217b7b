/*
 * Runs ManageEmployeesActivity end to end: unlocking with the admin password, opening face
 * registration, editing an employee's id and name, and deleting. Each change is checked both in
 * the local database and in the server's employee list. Bob is removed locally right after
 * enrolment, so he exists only on the server and must appear through the screen's refresh.
 */
package com.evvolia.microattendance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManageEmployeesTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // A click through the semantics action: touch input trips over two androidx.collection versions here.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Raw JSON of the server's employees, searched as plain text below.
     */
    private fun standInEmployees() = URL(backend.url + "?route=api%2Femployees").readText()

    @Test
    fun unlocksThenEditsAndDeletesOnBothSides() {
        val alice = enrol("Alice", faceA())
        // Bob is only on the stand-in: his row shows once the backend refresh has finished.
        db.deleteEmployeeCompletely(enrol("Bob", faceB()).id, false)
        ActivityScenario.launch(ManageEmployeesActivity::class.java)
        // A wrong password first, which must show the error.
        compose.onNodeWithText("Admin Password").performTextReplacement("admin")
        compose.onNodeWithText("Unlock").tap()
        assertTrue(shown("Incorrect admin password"))
        compose.onNodeWithText("Admin Password").performTextReplacement("admin123")
        compose.onNodeWithText("Unlock").tap()
        // Bob shows only once the refresh has pulled him from the server.
        assertTrue(shown("Alice") && shown("Bob"))
        // The first row is Alice, so her button must send her id with face_register_only set.
        compose.onAllNodesWithContentDescription("Register face").onFirst().tap()
        val register = shadowOf(app).nextStartedActivity
        assertEquals(listOf(alice.id, true), listOf(register.getStringExtra("employee_id"), register.getBooleanExtra("face_register_only", false)))

        compose.onAllNodesWithContentDescription("Edit").onFirst().tap()
        assertTrue(shown("Edit Employee"))
        // The id and the name change together in one save.
        compose.onNodeWithText("Employee ID").performTextReplacement("EMP0100")
        compose.onNodeWithText("Name").performTextReplacement("Alicia")
        compose.onNodeWithText("Save").tap()
        // Polled until the rename lands in the database.
        assertTrue(waitUntil { db.getEmployee("EMP0100")?.name == "Alicia" })
        assertTrue(shown("Alicia"))
        // The server list now holds Alicia and no Alice.
        assertTrue(standInEmployees().contains("\"Alicia\"") && !standInEmployees().contains("\"Alice\""))

        // The first Delete icon opens a confirmation whose button is also labelled Delete.
        compose.onAllNodesWithContentDescription("Delete").onFirst().tap()
        compose.onNodeWithText("Delete").tap()
        assertTrue(waitUntil { db.getEmployee("EMP0100") == null })
        assertEquals(listOf("Bob"), db.getAllEmployees().map { it.name })
        // Alicia is gone from the server too, while Bob, removed only locally earlier, is still
        // there.
        assertTrue(!standInEmployees().contains("Alicia") && standInEmployees().contains("Bob"))
    }
}
