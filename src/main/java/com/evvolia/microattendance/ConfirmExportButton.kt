/*
 * Renders the export dialog's confirm button, which runs the export through a ConfirmExportAction
 * bound to the activity and the dialog flag.
 */
package com.evvolia.microattendance

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmExportButton(
    private val activity: AdminSettingsActivity,
    private val showExportDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // A fresh action is built on each recomposition; the button calls it on click.
        TextButton(
            onClick = ConfirmExportAction(activity, showExportDialog)::invoke,
            content = AdminSettingsButtonLabels.exportLabel
        )
    }
}
