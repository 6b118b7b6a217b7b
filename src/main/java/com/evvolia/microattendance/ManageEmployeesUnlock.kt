/*
 * Unlock action that hands the password state's current value to onPasswordUnlock each time it is
 * invoked.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class ManageEmployeesUnlock(
    private val onPasswordUnlock: (String) -> Unit,
    private val passwordState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onPasswordUnlock(passwordState.value)
    }
}
