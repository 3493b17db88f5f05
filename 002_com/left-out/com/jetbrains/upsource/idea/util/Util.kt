/*
 * Shared helpers for an IDE plugin: deferring work until a project is initialized, lenient number
 * parsing, selecting tool-window content, pushing a background color into child components,
 * turning server diff fragments into platform line fragments, registering a stack-trace action in
 * two menus, and building popups. The functions keep no shared state besides the logger and the
 * centered checkbox icon. The heaviest path is toLineFragments, which maps each fragment onto line
 * ranges of both texts and asks the comparison manager for the line differences inside each range.
 */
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
import javax.swing.JComponent

private val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.util.Util.kt")
const val CHECKBOX_ICON_SIZE = 15
val CENTERED_CHECKBOX_ICON = CenteredIcon(PlatformIcons.CHECK_ICON_SMALL, CHECKBOX_ICON_SIZE, CHECKBOX_ICON_SIZE, false)

fun runWhenProjectIsInitialized(project: Project, runnable: DumbAwareRunnable) {
  val application = ApplicationManager.getApplication()
  // In unit-test mode the runnable runs at once on the calling thread; otherwise it is queued with
  // the startup manager, and for a disposed project it is dropped without running.
  if (application.isUnitTestMode()) {
    runnable.run()
  } else if (!project.isDisposed) {
    StartupManager.getInstance(project).runWhenProjectIsInitialized(runnable)
  }
}

fun parseLong(s: String?): Long? {
  try {
    // Null input gives null without logging, while a malformed string is logged at info level and
    // also gives null, so callers cannot tell the two cases apart.
    return if (s != null) java.lang.Long.parseLong(s) else null
  } catch (e: NumberFormatException) {
    LOG.info(e)
  }

  return null
}

fun ToolWindow.activateAndSelectContent(componentClass: Class<*>, callback: (Content?) -> Unit) {
  // The lookup runs inside the activation callback, so the callback fires only after activation;
  // matching uses the exact runtime class, so subclasses never match, and the first match wins.
  activate {
    val content = contentManager.contents.firstOrNull { it.component.javaClass==componentClass }
    if (content != null) {
      contentManager.setSelectedContent(content)
      callback(content)
    } else {
      callback(null)
    }
  }
}

fun Component.setBackgroundSmartly(c : Color) {
  background = c
  // The traversal lets every BackgroundAware component found under this one refresh itself after
  // the color change.
  UIUtil.uiTraverser(this).forEach {
    (it as? BackgroundAware)?.updateBackground()
  }
}

fun toLineFragments(text1: CharSequence,
                    text2: CharSequence,
                    fragments: List<FileDiffFragment>,
                    innerChanges: Boolean,
                    comparisonPolicy: ComparisonPolicy,
                    indicator: ProgressIndicator): List<LineFragment> {
  // Returns before building line offsets, so empty input skips that work.
  if (fragments.isEmpty()) return listOf()
  val lineOffsets1 = LineOffsetsUtil.create(text1)
  val lineOffsets2 = LineOffsetsUtil.create(text2)
  val comparisonManager = ComparisonManagerImpl.getInstanceImpl()

  val result = ArrayList<LineFragment>()
  for (fragment in fragments) {
    val start1 = fragment.leftFileStartLine
    val end1 = start1 + fragment.leftFileLineCount
    val start2 = fragment.rightFileStartLine
    val end2 = start2 + fragment.rightFileLineCount

    // fragments whose line ranges fall outside the texts are skipped
    if (!(0 <= start1
          && start1 <= end1
          && end1 <= lineOffsets1.lineCount
          && 0 <= start2
          && start2 <= end2
          && end2 <= lineOffsets2.lineCount)) {
      continue
    }

    val range = Range(start1, end1, start2, end2)

    val lines: List<LineFragment>
    // Differences are computed only inside this range; innerChanges decides whether the fragments
    // also carry changes within lines, and the indicator can cancel the work.
    lines = comparisonManager.compareLinesInner(range, text1, text2,
                                                lineOffsets1, lineOffsets2,
                                                comparisonPolicy, innerChanges, indicator)

    result.addAll(lines)
  }
  return result.toList()
}

fun ActionManager.addAnalyzeStacktraceWithUpsourceAction() {
  val analyzeStacktraceAction = AnalyzeStacktraceAction()
  registerAction("Upsource.AnalyzeStacktrace", analyzeStacktraceAction)
  // The action is appended last to each menu group only when that group exists and is a
  // DefaultActionGroup; otherwise that menu is skipped.
  val analyzePlatformGroup =  getAction("AnalyzePlatformMenu") as? DefaultActionGroup
  analyzePlatformGroup?.add(analyzeStacktraceAction, Constraints.LAST, this)
  val analyzeJavaGroup =  getAction("AnalyzeJavaMenu") as? DefaultActionGroup
  analyzeJavaGroup?.add(analyzeStacktraceAction, Constraints.LAST, this)
}

fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
  JBPopupFactory.getInstance().createComponentPopupBuilder(content, preferableFocusComponent).setNormalWindowLevel(true)

// portable extensions
inline fun <T, R : Comparable<R>> Iterable<T>.minimumByOrNull(selector: (T) -> R): T? {
  val iterator = iterator()
  if (!iterator.hasNext()) return null
  var minElem = iterator.next()
  // A single element is returned without calling selector; ties keep the earliest element, because
  // only a strictly smaller value replaces it, so values 2, 1, 1 return the first 1.
  if (!iterator.hasNext()) return minElem
  var minValue = selector(minElem)
  do {
    val e = iterator.next()
    val v = selector(e)
    if (minValue.compareTo(v) > 0) {
      minElem = e
      minValue = v
    }
  } while (iterator.hasNext())
  return minElem
}
