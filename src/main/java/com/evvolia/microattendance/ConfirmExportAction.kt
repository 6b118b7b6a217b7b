/*
 * Handles confirming the export: it hides the export dialog, asks the activity's database helper
 * to write a JSON file, and reports the result in a toast.
 */
package com.evvolia.microattendance

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ConfirmExportAction(
    private val activity: AdminSettingsActivity,
    private val showExportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before exporting, so it is already gone whether the export succeeds
        // or fails.
        showExportDialog.value = false
        val exportPath = activity.databaseHelper.exportToJsonFile()
        // A null path counts as failure and gets a short toast; a path gets a long toast that
        // shows it.
        if (exportPath != null) {
            Toast.makeText(activity, "Exported successfully to:\n$exportPath", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, "Failed to export data", Toast.LENGTH_SHORT).show()
        }
    }
}
