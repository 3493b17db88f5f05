/*
 * Defines a comment display with editable text, an HTML form and a Swing component, plus shared
 * helpers in its companion. create picks a JBCef-based label when JBCef is supported and the
 * server reports markdown support, and otherwise a legacy label. scheduleRevalidate gathers labels
 * on the dispatch thread and lets one zero-delay alarm revalidate and repaint them as a batch.
 * After that it tells every registered listener about the batch, and each listener is unregistered
 * when its disposable is disposed.
 */
package com.jetbrains.upsource.idea.discussions.markdown

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.SingleAlarm
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import java.awt.Color
import javax.swing.JComponent

interface CommentLabel : MarkdownAware {

  var text: String

  val html: String

  val component: JComponent

  interface Listener {
    fun onPreferredHeightChanged(commentLabels: Collection<CommentLabel>)
  }

  companion object {
    /**
     * Shared across threads, so each read or change synchronizes on the list itself.
     */
    private val ourListeners = mutableListOf<Listener>()

    fun addListener(parentComponent: JComponent, listener: Listener, disposable: Disposable) {
      synchronized(ourListeners) {
        // forwards only the labels placed inside parentComponent
        val wrapper = object : Listener {
          override fun onPreferredHeightChanged(commentLabels: Collection<CommentLabel>) {
            val components = commentLabels.filter { l ->
              UIUtil.isAncestor(parentComponent, l.component)
            }
            if (components.isNotEmpty()) {
              listener.onPreferredHeightChanged(components)
            }
          }
        }
        ourListeners += wrapper
        // The wrapper, not the caller's listener, is what gets stored, so the disposable must
        // remove the wrapper.
        Disposer.register(disposable, RemovingListenerDisposable(wrapper))
      }
    }

    private var ourAlarm: SingleAlarm? = null
    /**
     * A set, so a label scheduled several times before the alarm fires is revalidated once.
     */
    private val ourLabelsToRevalidate = hashSetOf<CommentLabel>()

    fun scheduleRevalidate(label: CommentLabel) {
      ApplicationManager.getApplication().assertIsDispatchThread()

      // The alarm is created on the first call only and reused afterwards.
      if (ourAlarm == null) {
        ourAlarm = SingleAlarm({
          // Copied before clearing, so labels scheduled while this batch runs go into the next
          // batch.
          val labels = ArrayList(ourLabelsToRevalidate)
          ourLabelsToRevalidate.clear()
          labels.forEach { l ->
            l.component.revalidate()
            l.component.repaint()
          }
          // Listeners are snapshotted under the lock and called outside it, so a listener may add
          // or remove listeners meanwhile.
          synchronized(ourListeners) { ArrayList(ourListeners) }.forEach { it.onPreferredHeightChanged(labels) }
        }, 0, ApplicationManager.getApplication())
      }

      ourLabelsToRevalidate += label

      // Cancelling a pending request before requesting again merges rapid calls into a single run.
      ourAlarm!!.cancelAndRequest()
    }

    fun create(parentDisposable: Disposable, project: Project, foreground: Color, text: String): CommentLabel {
      if (shouldUseJBCef(project)) {
        return JBCefCommentLabel(parentDisposable, project, foreground, text)
      }
      return LegacyCommentLabel(foreground, text)
    }

    private fun shouldUseJBCef(project: Project): Boolean {
      return JBCefApp.isSupported() && markdownSupported(project)
    }

    private fun markdownSupported(project: Project): Boolean {
      // Only a true result counts, so a missing AuthManager or a null value means no markdown
      // support.
      return AuthManager.getInstance(project)?.compute { it?.supportsMarkdown() } == true
    }
  }

  private class RemovingListenerDisposable(val listener: Listener) : Disposable {
    override fun dispose() {
      synchronized(ourListeners) { ourListeners.remove(listener) }
    }
  }
}
