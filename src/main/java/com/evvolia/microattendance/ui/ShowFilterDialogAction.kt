/*
 * Callable that opens the filter dialog by setting the shared visibility flag to true.
 */
package com.evvolia.microattendance.ui

import androidx.compose.runtime.MutableState

internal class ShowFilterDialogAction(
    private val showFilterDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilterDialog.value = true
    }
}
