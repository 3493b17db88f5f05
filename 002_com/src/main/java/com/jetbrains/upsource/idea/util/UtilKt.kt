/*
 * Wraps IDE platform APIs for project startup, tool windows, Swing components, menu actions,
 * popups and diff fragments from the server. The helpers share no mutable state. The only
 * module-level values are a logger used when number parsing fails and a checkbox icon centered in
 * a square of CHECKBOX_ICON_SIZE pixels.
 */
@file:JvmName("UtilKt")

package com.jetbrains.upsource.idea.util

import com.intellij.diff.comparison.ComparisonManagerImpl
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.diff.util.Range
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAwareRunnable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.util.PlatformIcons
import com.intellij.util.ui.CenteredIcon
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.analyzeStacktrace.AnalyzeStacktraceAction
import com.jetbrains.upsource.idea.client.FileDiffFragment
import com.jetbrains.upsource.idea.discussions.markdown.BackgroundAware
import java.awt.Color
import java.awt.Component
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import javax.swing.JComponent

const val CHECKBOX_ICON_SIZE = 15

/**
 * Built once when the file loads and shared by every caller; the small check icon is centered in a
 * 15 by 15 box.
 */
val CENTERED_CHECKBOX_ICON = CenteredIcon(PlatformIcons.CHECK_ICON_SMALL, CHECKBOX_ICON_SIZE, CHECKBOX_ICON_SIZE, false)

/**
 * In unit test mode the runnable runs at once on the caller's thread; otherwise it goes to the
 * startup manager, and for a disposed project it is dropped.
 */
fun runWhenProjectIsInitialized(project: Project, runnable: DumbAwareRunnable) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
        runnable.run()
    } else if (!project.isDisposed()) {
        StartupManager.getInstance(project).runWhenProjectIsInitialized(runnable)
    }
}

// Makes every default HTTPS connection accept any certificate and any host name.
@Throws(Exception::class)
fun disableSslCertificateValidation() {
    val sc = SSLContext.getInstance("TLS");
    sc.init(null, arrayOf<TrustManager>(object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        }

        override public fun getAcceptedIssuers(): Array<X509Certificate> {
            return emptyArray()
        }
    }), SecureRandom())

    SSLContext.setDefault(sc);
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true };
}

/**
 * Null input and text that is not a valid Long both give null: "12a" logs the exception at info
 * level and yields null, while "-7" yields -7.
 */
fun parseLong(s: String?): Long? {
    return try {
        s?.toLong()
    } catch (e: NumberFormatException) {
        LOG.info(e)
        null
    }
}

/**
 * The lookup runs inside the activation callback and compares each content component's exact
 * runtime class, so subclasses of componentClass never match and the first match wins; callback
 * gets null when nothing matches.
 */
fun ToolWindow.activateAndSelectContent(componentClass: Class<out Any>, callback: (Content?) -> Unit) {
    activate {
        val foundContent = contentManager.getContents().firstOrNull {
            it.getComponent().javaClass == componentClass
        }
        if (foundContent != null) {
            getContentManager().setSelectedContent(foundContent)
            callback(foundContent)
        } else {
            callback(null)
        }
    }
}

/**
 * Sets the color first, then walks the component tree rooted here and lets every BackgroundAware
 * component refresh against the new color.
 */
fun Component.setBackgroundSmartly(c: Color) {
    setBackground(c)
    UIUtil.uiTraverser(this).forEach {
        (it as? BackgroundAware)?.updateBackground()
    }
}

/**
 * Used only by parseLong to record rejected input.
 */
private val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.util.Util.kt")

fun toLineFragments(text1: CharSequence,
                    text2: CharSequence,
                    fragments: List<FileDiffFragment>,
                    innerChanges: Boolean,
                    comparisonPolicy: ComparisonPolicy,
                    indicator: ProgressIndicator): List<LineFragment> {
    // An empty list returns before any line offsets are built for either text.
    if (fragments.isEmpty()) return listOf()
    val offsets1 = LineOffsetsUtil.create(text1)
    val offsets2 = LineOffsetsUtil.create(text2)
    val manager = ComparisonManagerImpl.getInstanceImpl()
    val result = ArrayList<LineFragment>()
    fragments.forEach { fragment ->
        val line1 = fragment.leftFileStartLine
        val line2 = line1 + fragment.leftFileLineCount
        val line3 = fragment.rightFileStartLine
        val line4 = line3 + fragment.rightFileLineCount
        // A fragment with a negative start, a negative count or an end past either text's line
        // count is skipped. The end may equal the line count because it is exclusive.
        if (0 <= line1 && line1 <= line2 && line2 <= offsets1.getLineCount() &&
                0 <= line3 && line3 <= line4 && line4 <= offsets2.getLineCount()) {
            // Each range is compared by the platform under comparisonPolicy, with changes inside
            // lines only when innerChanges is true. Results are appended in input fragment order.
            result.addAll(manager.compareLinesInner(Range(line1, line2, line3, line4), text1, text2, offsets1, offsets2,
                    comparisonPolicy, innerChanges, indicator))
        }
    }
    return result.toList()
}

/**
 * One action instance is registered under a fixed id and appended last to each of the two analyze
 * groups. A group that is absent or not a DefaultActionGroup is skipped.
 */
fun ActionManager.addAnalyzeStacktraceWithUpsourceAction() {
    val action = AnalyzeStacktraceAction()
    registerAction("Upsource.AnalyzeStacktrace", action)

    val javaAnalyzeActions = getAction("AnalyzePlatformMenu") as? DefaultActionGroup
    javaAnalyzeActions?.add(action, Constraints.LAST, this)

    val androidAnalyzeActions = getAction("AnalyzeJavaMenu") as? DefaultActionGroup
    androidAnalyzeActions?.add(action, Constraints.LAST, this)
}

/**
 * Every returned builder already has normal window level set; callers add the remaining
 * configuration.
 */
fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder {
    return JBPopupFactory.getInstance().createComponentPopupBuilder(content, preferableFocusComponent).setNormalWindowLevel(true)
}

/**
 * Returns the first element yielding the smallest value of the given function or `null` if there are no elements.
 */
inline fun <T, R : Comparable<R>> Iterable<T>.minimumByOrNull(selector: (T) -> R): T? {
    val iterator = this.iterator()
    if (!iterator.hasNext()) return null
    var minElem = iterator.next()
    // A single element is returned without calling selector.
    if (!iterator.hasNext()) return minElem
    var minValue = selector(minElem)
    do {
        val e = iterator.next()
        val v = selector(e)
        // Strict comparison keeps the earliest of equal keys: for keys 3, 1, 1 the element at
        // index 1 is returned.
        if (minValue > v) {
            minElem = e
            minValue = v
        }
    } while (iterator.hasNext())
    return minElem
}
