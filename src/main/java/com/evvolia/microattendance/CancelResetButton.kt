/*
 * Renders a text button that closes the reset dialog by setting the shared flag to false.
 */
package com.evvolia.microattendance

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelResetButton(private val showResetDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered per state object, so recompositions reuse one action
        // instance until a different flag is passed in.
        TextButton(
            onClick = remember(showResetDialog) { CancelResetDialogAction(showResetDialog) },
            content = AdminSettingsButtonLabels.cancelLabel
        )
    }
}
