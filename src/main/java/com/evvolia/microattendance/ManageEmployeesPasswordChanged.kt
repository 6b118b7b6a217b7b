/*
 * Password field callback that copies each edited string into the held password state.
 */
package com.evvolia.microattendance

import androidx.compose.runtime.MutableState

internal class ManageEmployeesPasswordChanged(
    private val passwordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordState.value = it
    }
}
