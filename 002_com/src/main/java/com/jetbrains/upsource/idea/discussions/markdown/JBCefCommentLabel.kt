/*
 * Renders comment HTML in an embedded JCEF browser and sizes the Swing component to fit the
 * rendered page. New content comes through the shared apply task or a look-and-feel change, and
 * both set the loading flag. A load that ends with status 200 clears the flag, updates the
 * background and asks a JavaScript query for the body's "width:height". After that, bounds changes
 * measure the page again, and a new size schedules revalidation only when it changes the preferred
 * size. Disposal runs from the parent disposable to the label, then the browser, then the handlers
 * and queries.
 */
package com.jetbrains.upsource.idea.discussions.markdown

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.ui.jcef.JBCefJSQuery.Response
import com.jetbrains.upsource.idea.util.Util
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefMenuModel
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

internal class JBCefCommentLabel(
  parentDisposable: Disposable,
  project: Project,
  _foreground: Color,
  _text: String
) : ModernCommentLabel(project, _foreground, _text, BorderLayout()), Disposable {

  /**
   * The context menu handler clears every item from the menu model, so right-clicking shows no
   * menu.
   */
  private class Browser : JBCefBrowser() {
    override fun createDefaultContextMenuHandler() = object : DefaultCefContextMenuHandler(false) {
      override fun onBeforeContextMenu(browser: CefBrowser, frame: CefFrame, params: CefContextMenuParams, model: CefMenuModel) {
        model.clear()
      }
    }
  }

  private val browser = Browser()

  /**
   * Left empty because cleanup runs through the Disposer tree built in init, where this label owns
   * the browser and everything registered under it.
   */
  override fun dispose() {}

  private val loadHandler = object : CefLoadHandlerAdapter() {
    override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
      // Other status codes leave loading set, so size queries and background scripts stay skipped.
      if (httpStatusCode == 200) {
        this@JBCefCommentLabel.onLoadEnd()
      }
    }
  }

  // Links leading outside of the loaded content are opened in the system browser
  private val requestHandler = object : CefRequestHandlerAdapter() {
    override fun onBeforeBrowse(
      browser: CefBrowser, frame: CefFrame,
      request: CefRequest,
      user_gesture: Boolean, is_redirect: Boolean
    ): Boolean {
      val url = request.url
      // Returning true cancels navigation inside the embedded browser after the URL goes to the
      // system browser; a null URL or one under the prefix falls through to default handling.
      return if (url != null && !url.startsWith("file:///jbcefbrowser/")) {
        BrowserUtil.open(url)
        true
      } else super.onBeforeBrowse(browser, frame, request, user_gesture, is_redirect)
    }
  }

  /**
   * Registered under the browser, so disposing the browser removes the two handlers added in init.
   */
  private val handlersDisposable = object : Disposable {
    override fun dispose() {
      val jbCefClient = browser.jbCefClient
      val cefBrowser = browser.cefBrowser
      jbCefClient.removeLoadHandler(loadHandler, cefBrowser)
      jbCefClient.removeRequestHandler(requestHandler, cefBrowser)
    }
  }

  private val loadEndQuery = JBCefJSQuery.create(browser)
  private val setBoundsQuery = JBCefJSQuery.create(browser)

  /**
   * Shared between the CEF load callback and the component's own methods.
   */
  @Volatile
  private var loading = true

  init {
    Disposer.register(parentDisposable, this)
    Disposer.register(this, browser)
    Disposer.register(browser, handlersDisposable)
    Disposer.register(browser, loadEndQuery)
    Disposer.register(browser, setBoundsQuery)

    val jbCefClient = browser.jbCefClient
    val cefBrowser = browser.cefBrowser
    jbCefClient.addLoadHandler(loadHandler, cefBrowser)
    jbCefClient.addRequestHandler(requestHandler, cefBrowser)

    // The first measurement after a load goes to updateDocumentSize, while later ones go through
    // the preferred-size comparison below.
    loadEndQuery.addHandler { handleDocumentSize(it, this::updateDocumentSize) }
    setBoundsQuery.addHandler {
      handleDocumentSize(it) {
        // The old preferred size is captured before documentSize is assigned, so revalidation is
        // scheduled only when the size really changes.
        val oldPreferredSize = preferredSize
        documentSize = it
        if (preferredSize != oldPreferredSize) {
          CommentLabel.scheduleRevalidate(this)
        }
      }
    }

    // Starts at 1x1 until the page reports its real size.
    documentSize = Dimension(1, 1)

    val browserComponent = browser.component
    // The browser component and its children are made non-focusable so the label takes no keyboard
    // focus and stays out of focus traversal.
    browserComponent.isFocusCycleRoot = false
    browserComponent.isFocusable = false
    browserComponent.components.forEach { it.isFocusable = false }
    add(browserComponent, BorderLayout.CENTER)
  }

  private fun onLoadEnd() {
    // Cleared before the background update is queued, so performUpdateBackground is not skipped.
    loading = false
    Util.invokeLater(this::updateBackground)
    executeDocumentSizeScript(browser, loadEndQuery)
  }

  override fun doSetBounds() {
    if (!loading) {
      executeDocumentSizeScript(browser, setBoundsQuery)
    }
  }

  override val applyTask: ApplyMarkdownTask
    get() = APPLY_TASK

  override fun getDoctype() = "<!DOCTYPE html>"

  override fun getFontUnit() = "px"

  override fun onLafChanged() {
    loadContent(originalHtml)
  }

  private fun loadContent(content: String) {
    // Set before the load starts, so measuring and background scripts wait until the new page
    // finishes loading.
    loading = true
    browser.loadHTML(processHtml(content))
  }

  override fun performUpdateBackground(whenToBePerformed: () -> Unit) {
    // While loading, nothing runs, not even the passed callback.
    if (!loading) {
      whenToBePerformed()
      executeScript(browser, documentBackgroundScript)
    }
  }

  private companion object {

    private val LOG = Logger.getInstance(JBCefCommentLabel::class.java)

    private val APPLY_TASK = object : ApplyMarkdownTask {
      override fun run(componentAndHtmlList: List<Pair<MarkdownAware, String>>, callback: () -> Unit) {
        // Each component must be a JBCefCommentLabel; the callback runs as soon as the loads are
        // started, not when they finish.
        componentAndHtmlList.forEach { (label, html) -> (label as JBCefCommentLabel).loadContent(html) }
        callback()
      }
    }

    // Expects "width:height" reported by the page script
    private fun handleDocumentSize(size: String, handle: (Dimension) -> Unit): Response? {
      (size.split(':').takeIf { it.size == 2 })?.let { list ->
        try {
          // For example, "640:120" becomes 640x120 and is handed on the UI thread; "0:0", text
          // that is not a number, or a wrong part count is dropped, and parse errors are logged at
          // debug level.
          val width = list[0].toInt()
          val height = list[1].toInt()
          if (width > 0 && height > 0) {
            val documentSize = Dimension(width, height)
            Util.invokeLater {
              handle(documentSize)
            }
          }
        }
        catch (t: Throwable) {
          LOG.debug(t)
        }
      }
      // Returning null sends no response back to the page script.
      return null
    }

    private fun executeDocumentSizeScript(browser: Browser, query: JBCefJSQuery) {
      // The script reads the body's scroll size, or "0:0" when there is no body, and passes the
      // string to the query, which calls the handler registered in init.
      executeScript(browser,
                    "var root = document.body; " +
                    "var value = root ? \"\" + root.scrollWidth + \":\" + root.scrollHeight : \"0:0\"; " +
                    query.inject("value"))
    }

    private fun executeScript(browser: Browser, script: String) {
      with(browser.cefBrowser) {
        executeJavaScript(script, url, 0)
      }
    }
  }
}
