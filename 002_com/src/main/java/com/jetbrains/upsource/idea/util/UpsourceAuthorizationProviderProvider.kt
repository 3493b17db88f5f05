/*
 * Creates the provider through a constructor looked up in the client factory's class loader. That
 * constructor is cached under a lock and reused while later factories come from the same loader. A
 * failed lookup is stored and rethrown, wrapped, on every later call, so one failure disables
 * creation for the life of the object.
 */
package com.jetbrains.upsource.idea.util

import com.jetbrains.upsource.idea.client.HttpSupportProvider
import com.jetbrains.upsource.idea.client.UpsourceAuthorizationProvider
import com.jetbrains.upsource.idea.client.UpsourceClientFactory
import java.lang.reflect.Constructor
import java.net.URI

// Creates the provider implementation reflectively through the client factory's class loader
internal object UpsourceAuthorizationProviderProvider {

  private val lock = Object()

  /**
   * Once set, this is never cleared, so every later create fails.
   */
  private var throwable: Throwable? = null

  private var implConstructor: Constructor<*>? = null

  @Throws(Throwable::class)
  fun create(clientFactory: UpsourceClientFactory,
             upsourceURI: URI,
             httpSupportProvider: HttpSupportProvider): UpsourceAuthorizationProvider? {
    val ctor = synchronized(lock) {
      throwable?.let {
        throw Throwable(it)
      }
      // Loaders are compared by identity; a factory from another loader triggers a new lookup that
      // replaces the cache.
      implConstructor?.takeIf { it.declaringClass.classLoader === clientFactory.javaClass.classLoader } ?:
      try {
        val classLoader = clientFactory.javaClass.classLoader
        // Parameter types are resolved through the same loader so the constructor signature
        // matches the implementation class's own view of them.
        val uriClass = classLoader.loadClass("java.net.URI")
        val clientFactoryImplClass = classLoader.loadClass("com.jetbrains.upsource.idea.client.UpsourceClientFactoryImpl")
        val httpSupportProviderClass = classLoader.loadClass("com.jetbrains.upsource.idea.client.HttpSupportProvider")
        val implClass = classLoader.loadClass("com.jetbrains.upsource.idea.client.UpsourceAuthorizationProviderImpl")
        implClass.getDeclaredConstructor(uriClass, clientFactoryImplClass, httpSupportProviderClass).also { implConstructor = it }
      }
      catch (t: Throwable) {
        throwable = t
        throw Throwable(throwable)
      }
    }
    // The instance is created outside the lock; only the constructor lookup is serialized.
    return ctor.newInstance(upsourceURI, clientFactory, httpSupportProvider) as UpsourceAuthorizationProvider
  }
}
