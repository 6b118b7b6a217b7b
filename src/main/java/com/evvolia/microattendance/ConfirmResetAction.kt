/*
 * Confirms a reset: it hides the dialog, clears all stored data through the database helper, then
 * shows a long toast.
 */
package com.evvolia.microattendance

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ConfirmResetAction(
    private val activity: AdminSettingsActivity,
    private val showResetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is set first, so the dialog closes before the data is cleared.
        showResetDialog.value = false
        activity.databaseHelper.clearAllData()
        Toast.makeText(activity, "All data has been reset", Toast.LENGTH_LONG).show()
    }
}
