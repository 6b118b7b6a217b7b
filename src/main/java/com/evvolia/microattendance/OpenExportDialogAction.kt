/*
 * A callable click handler: invoking it sets the shared showExportDialog state to true, so
 * anything reading that state recomposes.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

/**
 * Only opens the export dialog; the export runs in ConfirmExportAction.
 */
internal class OpenExportDialogAction(
    private val activity: AdminSettingsActivity,
    private val showExportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExportDialog.value = true
    }
}
