/*
 * Runs whatever round function is in the shared startRound holder at call time, and throws if none
 * has been set.
 */
package ru.cyrivo.app.ui

import kotlin.jvm.internal.Ref

internal class MemoryGridStartAction(
    private val startRound: Ref.ObjectRef<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        (startRound.element ?: throw UninitializedPropertyAccessException("lateinit property startRound has not been initialized")).invoke()
    }
}
