/*
 * Single shared empty callback, for wherever a () -> Unit is required.
 */
package com.jetbrains.upsource.idea.discussions.diff

internal object NoOpRunAfterCallback : () -> Unit {
    /**
     * Deliberately does nothing; a no-op callback.
     */
    override fun invoke() = Unit
}
