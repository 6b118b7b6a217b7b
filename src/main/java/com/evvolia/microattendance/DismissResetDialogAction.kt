/*
 * Dismiss handler for the reset dialog that sets the shared visibility flag to false.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class DismissResetDialogAction(private val showResetDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = false
    }
}
