package com.jetbrains.upsource.idea.reviews

/**
 * Type of [getValue] return value must match [contentClass].
 */
abstract class BaseColumn<T>
constructor(val name: String, val preferredWidth: Int) {

    /**
     * rowIndex lets a column use the row's position, not only its value.
     */
    abstract fun getValue(rowValue: T, rowIndex: Int): Any?

    abstract val contentClass: Class<*>
}
