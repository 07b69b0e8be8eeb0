/*
 * Closes the RussianWordValidator in the shared holder, and throws
 * UninitializedPropertyAccessException if none was ever stored.
 */
package ru.cyrivo.app.ui

import kotlin.jvm.internal.Ref

internal class WordsStopAction(
    private val validator: Ref.ObjectRef<RussianWordValidator?>
) : () -> Unit {
    override fun invoke() {
        (validator.element ?: throw UninitializedPropertyAccessException("lateinit property validator has not been initialized")).close()
    }
}
