/*
 * Keypad action that always sends the string "0" to the callback.
 */
package com.evvolia.microattendance

internal class KeypadZeroAction(private val onNumberClick: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onNumberClick("0")
    }
}
