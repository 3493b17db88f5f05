/*
 * Adapts a list of range highlighters to Disposable so they can join a Disposer tree.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.RangeHighlighter

import java.util.ArrayList

/**
 * Disposing this releases every highlighter in the list it was built with, so tying it to a parent
 * disposable removes them all together.
 */
class HighlightersDisposable(private val highlighters: ArrayList<RangeHighlighter>) : Disposable {
    override fun dispose() {
        // The list is read only at dispose time, so entries added after construction are released
        // too.
        for (highlighter in highlighters) {
            highlighter.dispose()
        }
    }
}
