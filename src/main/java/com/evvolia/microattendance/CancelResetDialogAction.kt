/*
 * A callable that hides the reset dialog by clearing its shared visibility flag.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class CancelResetDialogAction(private val showResetDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showResetDialog.value = false
    }
}
