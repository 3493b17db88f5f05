/*
 * Opens UrlClassLoader's builder constructor for subclassing, passing false.
 */
package com.jetbrains.upsource.idea.client

import com.intellij.util.lang.UrlClassLoader

open class UrlClassLoaderWrapper(builder : UrlClassLoader.Builder) : UrlClassLoader(builder, false)
