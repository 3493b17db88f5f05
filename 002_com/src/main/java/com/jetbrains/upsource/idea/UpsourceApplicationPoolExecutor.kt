/*
 * Provides an application service that runs tasks on a pool of at most three concurrent threads
 * backed by the IDE's shared executor. Callers get it via getInstance and submit Runnables or
 * Callables to receive Futures.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class UpsourceApplicationPoolExecutor : Disposable {
  private val executorService: ExecutorService


  companion object {
    @JvmStatic
    fun getInstance(): UpsourceApplicationPoolExecutor {
      return ServiceManager.getService(UpsourceApplicationPoolExecutor::class.java)
    }
  }

  init {
    Disposer.register(ApplicationManager.getApplication(), this)
    // Passing this as the parent disposable ties the pool's shutdown to the service's disposal,
    // which is registered under the application.
    executorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Upsource pool", AppExecutorUtil.getAppExecutorService(), 3, this)
  }

  override fun dispose() {
  }

  fun execute(task: Runnable): Future<*> {
    return executorService.submit(task)
  }

  fun <T> execute(task: Callable<T>): Future<T> {
    return executorService.submit(task)
  }
}
