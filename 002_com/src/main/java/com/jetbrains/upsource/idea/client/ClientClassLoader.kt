package com.jetbrains.upsource.idea.client

import com.intellij.util.lang.UrlClassLoader
import java.net.URL

/**
 * Loads the downloaded client library jars; the client API classes come from the plug-in's own loader.
 */
class ClientClassLoader(urls: List<URL>) :
  UrlClassLoaderWrapper(UrlClassLoader.build().urls(urls).parent(ClientClassLoader::class.java.classLoader))
