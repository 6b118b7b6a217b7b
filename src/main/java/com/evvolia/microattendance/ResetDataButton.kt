/*
 * Renders a filled button with a fixed container colour that runs ConfirmResetAction directly when
 * clicked.
 */
package com.evvolia.microattendance

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ResetDataButton(
    private val activity: AdminSettingsActivity,
    private val showResetDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The click clears the reset flag and all data through the database helper, with no step
        // in between.
        Button(
            onClick = ConfirmResetAction(activity, showResetDialog)::invoke,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE34A4A)
            ),
            content = AdminSettingsButtonLabels.resetLabel
        )
    }
}
