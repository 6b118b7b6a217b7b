/*
 * Renders a text button whose click runs OpenExportDialogAction with the activity and the export
 * dialog flag.
 */
package com.evvolia.microattendance

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExportDataButton(
    private val activity: AdminSettingsActivity,
    private val showExportDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The label comes from the shared AdminSettingsButtonLabels holder.
        TextButton(
            onClick = OpenExportDialogAction(activity, showExportDialog)::invoke,
            content = AdminSettingsButtonLabels.exportDataLabel
        )
    }
}
