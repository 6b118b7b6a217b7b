/*
 * Checks MainActivity's today list and its Check In / Check Out button, including the case where
 * the server cannot be reached. The list test enrols employees and punches locally before each
 * launch. The button test points serverAddress at a closed port between two clicks and checks
 * which activity, if any, was started.
 */
package com.evvolia.microattendance

import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun todayListShowsCheckInsOrEmptyText() {
        val asha = enrol("Asha", faceA())
        enrol("Bob", faceB()) // no punch: his row comes from ensureAttendanceRowsUpToToday
        db.markAttendance(asha.id, "REACHED")
        // The list shows only the time part of the stored reached time, after the space.
        val time = db.getTodayAttendance().single().reachedTime.substringAfter(" ")
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(shows("Asha") && shows("In: $time") && shows("Bob") && shows("In: --"))
        }
        // Empties the database so the next launch has nothing to list.
        db.clearAllData()
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(shows("No attendance marked yet today."))
    }

    @Test
    @Config(qualifiers = "h900dp") // the status card sits below the list
    fun checkInOutOpensAttendanceOrSaysServerUnreachable() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Check In / Check Out").performSemanticsAction(OnClick)
        // The test waits until an activity start is queued; nextStartedActivity then takes it off
        // the queue.
        assertTrue(waitUntil { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(AttendanceActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // A port freed at once, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        service.serverAddress = "https://127.0.0.1:$closedPort/"
        compose.onNodeWithText("Check In / Check Out").performSemanticsAction(OnClick)
        assertTrue(shows("Server is not reachable. Please check the network or backend settings."))
        // null proves that no activity was started after the failed server check.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
