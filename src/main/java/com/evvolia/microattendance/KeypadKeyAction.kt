package com.evvolia.microattendance

internal class KeypadKeyAction(
    private val onNumberClick: Function1<String, Unit>,
    private val key: String
) : Function0<Unit> {
    /**
     * Forwards its key string unchanged to onNumberClick on every press.
     */
    override fun invoke() {
        onNumberClick(key)
    }
}
