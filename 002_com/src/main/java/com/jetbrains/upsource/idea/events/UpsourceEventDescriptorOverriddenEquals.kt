/*
 * Gives descriptors value equality. equals accepts only the exact same runtime class and then
 * defers to selfEquals, and subclasses must supply a hashCode consistent with it.
 */
package com.jetbrains.upsource.idea.events

abstract class UpsourceEventDescriptorOverriddenEquals<TCallbackResult, TThisClass: UpsourceEventDescriptorOverriddenEquals<TCallbackResult, TThisClass>> :
    UpsourceEventDescriptorBase<TCallbackResult> {
    protected constructor() : super()
    protected constructor(resubscribeIfTriggered: Boolean) : super(resubscribeIfTriggered)

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // Comparing javaClass instead of using an is check keeps subclasses unequal, so the
            // cast below only ever sees the same class.
            other == null || javaClass != other.javaClass -> false
            else -> selfEquals(@Suppress("UNCHECKED_CAST") (other as TThisClass))
        }
    }

    abstract override fun hashCode(): Int

    protected abstract fun selfEquals(that: TThisClass): Boolean
}
