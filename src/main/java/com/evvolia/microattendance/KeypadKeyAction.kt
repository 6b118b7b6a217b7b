/*
 * Wraps a keypad key so a click passes that key's string to the callback.
 */
package com.evvolia.microattendance

internal class KeypadKeyAction(
    private val onNumberClick: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        onNumberClick(key)
    }
}
