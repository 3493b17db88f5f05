/*
 * String-valued table column. Subclasses supply a nullable string per row, and getValue replaces
 * null with a localized unknown marker, so values always match the String content class.
 */
package com.jetbrains.upsource.idea.reviews

import com.jetbrains.upsource.idea.UpsourceBundle

abstract class BaseStringColumn<T>
constructor(name: String, preferredWidth: Int) : BaseColumn<T>(name, preferredWidth) {

    /**
     * The row index is ignored; only the row value matters.
     */
    override fun getValue(rowValue: T, rowIndex: Int): Any? {
        val stringValue = getStringValue(rowValue)

        return stringValue ?: UNKNOWN
    }

    protected abstract fun getStringValue(rowValue: T): String?

    override val contentClass: Class<*>
        get() = String::class.java

    private companion object {

        @Deprecated("")
        private val UNKNOWN = UpsourceBundle.message("unknown-in-angle-brackets")
    }
}
