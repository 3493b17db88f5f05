/*
 * Handles a link to a file inside a review: it gives a browser link to the review and, when a
 * project is open, one or two IDE actions. The diff action loads the file's review diff in a
 * background task and opens it in a diff frame that uses the server's fragments. If no diff comes
 * back, it opens the remote revision as a file instead, and on older servers it shows only the
 * review details. The local-file action loads the remote content, maps the stored text range onto
 * the local text and moves the caret there. Each action first gets a connector through
 * AuthManager, and each SimpleTask fills a field in run() that applyResults() later reads.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.diff.DiffDialogHints
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffContext
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.FileDiffInfo
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.discussions.diff.DiscussionsDiffProvider
import com.jetbrains.upsource.idea.reviews.ReviewUtil
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.toLineFragments

/**
 * revisionId is the revision that textRange refers to. inlineRevisionId, when set, picks the
 * revision whose diff is loaded and decides which side of the diff gets the selection.
 */
class OpenDiffInReviewCommand(project: Project?,
                              projectId: String,
                              private val reviewId: String,
                              private val revisionId: String,
                              private val inlineRevisionId: String?,
                              private val fileId: String,
                              private val textRange: TextRange?
) : Command(project, projectId) {

  /**
   * The browser link opens the review as a whole and does not carry the file or the range.
   */
  override fun buildBrowserLink(connector: UpsourceConnector): String = connector.client.inBrowserClient.getReviewLink(projectId, reviewId)

  override fun getExecuteInIdeHandler(callback: (handler: ExecuteInIdeHandler?, error: String?) -> Unit, force: Boolean) {
    // Without a project nothing can run in the IDE, so the callback gets neither a handler nor an
    // error.
    project ?: return callback(null, null)
    // Each pair holds the code to run and its label, which matches the type that getActions
    // returns.
    val diffActionNameAndHandler = Pair({ loadAndShowDiff(project, projectId, reviewId, revisionId, inlineRevisionId, fileId, textRange) },
                                        UpsourceBundle.message("open.file.diff.action.text"))
    // The local-file action is offered only when the file id resolves to a path that exists in the
    // local file system; otherwise the diff action is listed alone.
    val filePath = UpsourceProjectSettings.getInstance(project)?.computePathByFileId(fileId)
    val vFile = filePath?.let { LocalFileSystem.getInstance().findFileByPath(filePath) }
    val actions = if (vFile == null)
      listOf(diffActionNameAndHandler)
    else
      listOf(diffActionNameAndHandler, Pair({ navigateToLocalCode(project, vFile) }, UpsourceBundle.message("open.local.file.action.text")))
    callback(object : ExecuteInIdeHandler {
      override fun getActions(): List<Pair<() -> Unit, String>> = actions
    }, null)
  }

  private fun navigateToLocalCode(project: Project, file: VirtualFile) {
    AuthManager.getUpsourceConnector(project, { connector ->
      Util.runUnderProgress(project, ProgressMode.DEAF, UpsourceBundle.message("computing.offset.in.file.progress"), object : SimpleTask() {
        private var remoteFileContent: String? = null

        override fun run() {
          // This runs off the UI thread. A null result makes applyResults do nothing, while an
          // empty string is only logged and still goes on to the range mapping.
          remoteFileContent = connector!!.getFileContent(projectId, revisionId, fileId)
          if (remoteFileContent.isNullOrEmpty()) {
            LOG.debug("cannot load remote file content: ($revisionId, $fileId)")
          }
        }

        override fun applyResults() {
          val remote = remoteFileContent ?: return
          val localFileContent = PsiManager.getInstance(project).findFile(file)?.text
          if (localFileContent == null) {
            LOG.debug("Cannot get local content of file " + file.path)
            return
          }
          // map the range from the remote revision onto the local file content
          val localRange = textRange?.let { DiscussionsUtil.interpolateTextRange(it, remote, localFileContent) ?: return } ?: TextRange(0, 0)
          // Without a textRange the caret goes to offset 0, and a failed interpolation ends the
          // navigation quietly. This check stops a mapped start that lies past the end of the
          // local text.
          if (localRange.startOffset > localFileContent.length) {
            return
          }
          OpenFileDescriptor(project, file, localRange.startOffset).navigate(true)
        }
      })
    }, ProgressMode.DEAF, true)
  }

  companion object {
    private val LOG = Logger.getInstance(OpenDiffInReviewCommand::class.java)

    private fun loadAndShowDiff(project: Project, projectId: String, reviewId: String, revisionId: String, inlineRevisionId: String?,
                                fileId: String, textRange: TextRange?) {
      AuthManager.getUpsourceConnector(project, { connector ->
        connector ?: return@getUpsourceConnector
        // servers below API version 9 only get the review details shown
        if (connector.apiVersion < 9) {
          ReviewUtil.loadReviewAndShowDetails(project, projectId, reviewId, true, null)
          return@getUpsourceConnector
        }
        Util.runUnderProgress(project, ProgressMode.DEAF, UpsourceBundle.message("opening.diff.in.review.progress"), object : SimpleTask() {
          private var diffInfo: FileDiffInfo? = null

          override fun run() {
            // inlineRevisionId takes precedence over revisionId, both as the revision to diff and
            // as the single entry of the revision list.
            val revId = inlineRevisionId ?: revisionId
            diffInfo = connector.client.reviewsClient.loadFileInReviewSummaryDiff(projectId, reviewId, fileId, revId, listOf(revId), false, LoggingThrowableConsumer(LOG))
          }

          override fun applyResults() {
            if (diffInfo != null) {
              // The range goes in the after revision only when no separate inline revision was
              // given, as when it is null, empty or equal to revisionId. With inline "r2" and
              // revisionId "r1" the flag is false.
              val selectRangeInAfterRev = inlineRevisionId.isNullOrEmpty() || inlineRevisionId == revisionId
              showDiff(project, reviewId, diffInfo!!, textRange, selectRangeInAfterRev)
            }
            else {
              // With no diff info, the file at revisionId opens at the start of the range. A null
              // content revision ends this without any message.
              val revision = UpsourceContentRevisionBase.createContentRevision(project, revisionId, fileId) ?: return
              val offset = textRange?.startOffset ?: 0
              // applyResults runs after the background work, so the project may have been closed
              // in the meantime.
              if (project.isDisposed) return
              OpenFileDescriptor(project, ContentRevisionVirtualFile.create(revision), offset).navigate(true)
            }
          }
        })
      }, true)
    }

    private fun showDiff(project: Project, reviewId: String, diffInfo: FileDiffInfo, textRange: TextRange?, selectRangeInAfterRev: Boolean) {
      val newRevisionId = diffInfo.newRevisionId
      val newFileId = diffInfo.newFileId
      // The old and new content revisions form the single Change that the diff frame shows.
      val oldContentRev = UpsourceContentRevisionBase.createContentRevision(project, diffInfo.oldRevisionId, diffInfo.oldFileId)
      val newContentRev = UpsourceContentRevisionBase.createContentRevision(project, newRevisionId, newFileId)
      val change = Change(oldContentRev, newContentRev)
      // The discussion map and revision list are empty, so only the review id and the range to select are
      // passed to the diff provider.
      DiscussionsDiffProvider.patchChange(change, DiscussionsDiffProvider.RequestAdditionalData(reviewId = reviewId,
                                                pathAndRevision2Discussions = mapOf(),
                                                activeRevisions = listOf(),
                                                textRangeToSelectInFile = textRange,
                                                selectRangeInAfterRev = selectRangeInAfterRev))
      val context = ShowDiffContext(DiffDialogHints.FRAME)
      val fragments = diffInfo.fragments

      // The custom computer replaces the IDE's own text comparison. The server fragments become
      // line fragments, and when there are no fragments the diff shows no differences at all.
      context.putChangeContext(change, DiffUserDataKeysEx.CUSTOM_DIFF_COMPUTER,
        if (fragments == null)
          DiffUserDataKeysEx.DiffComputer { _, _, _, _, _ -> listOf() }
        else
          DiffUserDataKeysEx.DiffComputer { text1, text2, policy, innerChanges, indicator ->
            toLineFragments(text1, text2, fragments, innerChanges, policy, indicator)
          })
      // Index 0 selects the only change in the list.
      ShowDiffAction.showDiffForChange(project, listOf(change), 0, context)
    }
  }
}
