/*
 * Callable that closes the filter dialog by clearing the shared visibility flag.
 */
package com.evvolia.microattendance.ui

import androidx.compose.runtime.MutableState

internal class HideFilterDialogAction(
    private val showFilterDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilterDialog.value = false
    }
}
