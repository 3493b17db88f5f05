/*
 * Builds a browser link to the selected file's view on the Upsource server, optionally narrowed to
 * the editor selection, and passes it to a consumer together with the project. The public
 * computeFileLink checks the settings, project id, selected file and file id, then captures the
 * selection offsets and document text for the private overload. That overload obtains a connector
 * asynchronously and resolves a revision: through the VCS cache when the file has one, with the
 * selection mapped onto the server's copy of the file, or else the Upsource head revision. Both
 * paths end in one callback that either builds the link or reports an error through errorConsumer.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.VcsCache
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache

/**
 * Adapts the single-argument consumeLink to the two-argument form that computeFileLink expects,
 * and bases its enabled state on isActionEnabled.
 */
class OpenFileInBrowserAction : OpenInBrowserAction(UpsourceBundle.message("file.open.in.browser.action.description")) {
  override fun isEnabled(e: AnActionEvent, project: Project): Boolean {
    return isActionEnabled(e, project)
  }

  override fun computeLink(e: AnActionEvent, project: Project, consumeLink: (String) -> Unit) = computeFileLink(e,
                                                                                                                project,
                                                                                                                StatisticsUtil.Feature.OPEN_FILE_IN_BROWSER,
                                                                                                                ProjectIgnoringLinkConsumer(
                                                                                                                  consumeLink),
                                                                                                                UpsourceBundle.message(
                                                                                                                  "open.in.browser.action.title"))

  companion object {
    internal val LOG = Logger.getInstance(OpenFileInBrowserAction::class.java)

    fun computeFileLink(
      e: AnActionEvent,
      project: Project,
      feature: StatisticsUtil.Feature,
      consumeLink: (Project, String) -> Unit,
      errorTitle: String
    ) {
      // Usage is reported before any check, so it is counted even when one of the early returns
      // below ends the call.
      StatisticsUtil.reportFeatureUsed(project, feature)
      val settings = UpsourceProjectSettings.getInstance(project)
      if (settings == null) {
        LOG.debug("No project or settings")
        return
      }
      val projectId = settings.projectId
      // Missing settings, project id or file end the call quietly with only a debug log, unlike a
      // missing file id below.
      if (projectId == null || projectId.isEmpty()) {
        LOG.debug("No project id")
        return
      }

      val dataContext = e.dataContext
      val file = PlatformDataKeys.VIRTUAL_FILE.getData(dataContext)
      if (file == null) {
        LOG.debug("No file")
        return
      }
      val fileId = settings.computeFileIdByPath(file.path)
      val errorConsumer = DialogShowingThrowableConsumer(project, errorTitle, LOG)
      // From here on failures are passed to errorConsumer rather than just logged.
      if (fileId == null) {
        errorConsumer.consume(Exception("Cannot compute Upsource file ID for '${file.name}'"))
        return
      }

      val editor = CommonDataKeys.EDITOR.getData(dataContext)
      // Without an editor both offsets are -1, which the range check in the private overload
      // rejects, so no range is sent.
      val startOffset = if (editor != null) editor.selectionModel.selectionStart else -1
      val endOffset = if (editor != null) editor.selectionModel.selectionEnd else -1
      // The document text is captured now because the selection offsets refer to it, and it may
      // differ from the server's copy of the file.
      val localDocumentText = editor?.document?.text
      computeFileLink(project, file, projectId, fileId, startOffset, endOffset, localDocumentText, consumeLink, errorConsumer)
    }

    private fun computeFileLink(
      project: Project,
      file: VirtualFile,
      projectId: String,
      fileId: String,
      startOffset: Int,
      endOffset: Int,
      localDocumentText: String?,
      consumeLink: (Project, String) -> Unit,
      errorConsumer: Consumer<Throwable>
    ) {
      // A range is built only when 0 <= start <= end: a selection 10..25 gives TextRange(10, 25),
      // a bare caret at 7 gives the empty range 7..7, and -1 from a missing editor gives null.
      val textRange = if (startOffset in 0..endOffset) TextRange(startOffset, endOffset) else null
      // A null connector ends the whole request with no link and no error.
      AuthManager.getUpsourceConnector(
        project, { connector ->
        if (connector != null) {
          // Both revision paths end here. A null pair or revision becomes an error, and an adapted
          // range in the pair replaces the local range only when it is non-null.
          val callback: (Pair<String, TextRange?>?) -> Unit = { revisionIdAndTextRange ->
            val revisionId = revisionIdAndTextRange?.first
            if (revisionId == null) {
              errorConsumer.consume(Exception("Cannot compute suitable revision for file '${file.name}'"))
            }
            else {
              var textRange1 = textRange
              if (revisionIdAndTextRange != null && revisionIdAndTextRange.second != null) {
                textRange1 = revisionIdAndTextRange.second
              }
              // When there is no range, -1 is passed for both offsets.
              val fileLink = connector.client.inBrowserClient.getFileLink(projectId, revisionId, fileId, textRange1?.startOffset ?: -1,
                                                                          textRange1?.endOffset ?: -1, true, false)
              consumeLink(project, fileLink)
            }
          }
          val vcsCache = VcsCacheManager.getForFile(project, file)
          if (vcsCache != null) {
            findAppropriateVcsRevisionAndAdaptRange(connector, project, vcsCache, file, fileId, textRange, localDocumentText, callback)
          }
          else {
            // On this path the local offsets are used without mapping, since no server content is
            // compared.
            getUpsourceHeadRevisionId(connector, project, projectId) {
              callback(if (it == null) null else Pair(it, textRange))
            }
          }
        }
      }, ProgressMode.DEAF, true)
    }

    // Runs LoadHeadRevisionIdTask under a progress indicator, and that task hands the head
    // revision id, or null, to the callback.
    private fun getUpsourceHeadRevisionId(connector: UpsourceConnector,
                                          project: Project,
                                          projectId: String,
                                          callback: (String?) -> Unit) {
      Util.runUnderProgress(project, ProgressMode.DEAF,
                            UpsourceBundle.message("loading.head.revision.progress"),
                            LoadHeadRevisionIdTask(connector, projectId, project, callback))
    }

    private fun findAppropriateVcsRevisionAndAdaptRange(connector: UpsourceConnector,
                                                        project: Project,
                                                        vcsCache: VcsCache,
                                                        file: VirtualFile,
                                                        fileId: String,
                                                        textRange: TextRange?,
                                                        localDocumentText: String?,
                                                        callback: (Pair<String, TextRange?>?) -> Unit) {
      // The project id is read again from settings. If it is null, the callback gets null, which
      // the caller reports as having no suitable revision.
      val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
      if (projectId == null) {
        callback(null)
        return
      }

      Util.runUnderProgress(project, ProgressMode.DEAF,
                            UpsourceBundle.message("searching.suitable.rev.progress"),
                            object : SimpleTask() {
                              // These fields carry the results of run over to applyResults, and
                              // both start as null.
                              private var _revision: String? = null
                              private var _textRange: TextRange? = null

                              override fun run() {
                                // With no revisions cache, run returns early, so applyResults
                                // passes null and the caller reports an error.
                                val urc = UpsourceRevisionsCache.getInstance(project) ?: return
                                val vcsRevisionId = urc.findSuitableUpsourceRevisionWithErrorReporting(connector, file, vcsCache)
                                _revision = vcsRevisionId?.let { connector.computeUpsourceRevisionId(projectId, it) }
                                val rev = _revision
                                if (rev != null) {
                                  // Mapping happens only when there is both a local text and a
                                  // range. Otherwise _textRange stays null and the callback falls
                                  // back to the local range.
                                  if (localDocumentText != null && textRange != null) {
                                    val fileContent = connector.getFileContent(projectId, rev, fileId)
                                    if (fileContent != null) {
                                      var correctedTextRange = textRange
                                      // Example: a caret at 7 in a 20-character document gives 7 <
                                      // 19, so the range widens to 7..8. A caret at 19 or later
                                      // stays empty.
                                      if (correctedTextRange.isEmpty) {
                                        // An empty range is widened to one character so that it can be interpolated.
                                        if (correctedTextRange.startOffset < localDocumentText.length - 1) {
                                          correctedTextRange = TextRange(correctedTextRange.startOffset, correctedTextRange.startOffset + 1)
                                        }
                                      }
                                      // The interpolation maps the range from the local text onto
                                      // the server content for the resolved revision, and a null
                                      // result makes the callback use the local range.
                                      _textRange = DiscussionsUtil.interpolateTextRange(correctedTextRange, localDocumentText, fileContent)
                                      // correctedTextRange differs from textRange only if it was
                                      // widened above. Example: 7..8 mapped to 12..13 collapses
                                      // back to the caret position 12..12.
                                      if (_textRange != null && correctedTextRange != textRange) {
                                        // We expect no symbol to be used if we earlier corrected range to be empty.
                                        _textRange = TextRange(_textRange!!.startOffset, _textRange!!.startOffset)
                                      }
                                    }
                                  }
                                }
                              }

                              override fun applyResults() {
                                // A null revision gives a null pair, so the range alone never
                                // reaches the callback.
                                callback(_revision?.let { Pair(it, _textRange) })
                              }
                            })
    }

    fun updateEnabled(e: AnActionEvent) {
      // Delegates to the base class, with the enabling logic held in the predicate built from this
      // event.
      OpenInBrowserAction.updateEnabled(e, OpenFileInBrowserEnabledPredicate(e))
    }

    fun isActionEnabled(e: AnActionEvent, project: Project): Boolean {
      // Enabled only for a non-directory file whose path yields a file id. Missing settings give a
      // null id and so disable the action.
      val file = PlatformDataKeys.VIRTUAL_FILE.getData(e.dataContext) ?: return false
      if (!file.isDirectory) {
        val settings = UpsourceProjectSettings.getInstance(project)
        val fileId = settings?.computeFileIdByPath(file.path)
        if (fileId != null) {
          return true
        }
      }
      return false
    }

    // OpenInBrowserAction.execute supplies the project, and the public computeFileLink runs with
    // it.
    fun execute(
      e: AnActionEvent,
      feature: StatisticsUtil.Feature,
      consumeLink: (Project, String) -> Unit,
      errorTitle: String
    ) =
      OpenInBrowserAction.execute(e) { project: Project -> computeFileLink(e, project, feature, consumeLink, errorTitle) }
  }
}
