/*
 * Adds an isDisposed check to any Disposable; Java callers see it in DisposableUtilities.
 */
@file:JvmName("DisposableUtilities")

package com.jetbrains.upsource.idea.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.isDisposed(): Boolean {
  return Disposer.isDisposed(this)
}
