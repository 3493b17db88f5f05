/*
 * Runs one editor action that either opens discussions already shown for the context or starts a
 * new Upsource discussion on the selected text or the caret's line. A new discussion goes through
 * `createDiscussionInEditor`, which builds `MyTask`. Its constructor takes the file id, text
 * range, document text and popup anchor from the editor. `showPopupAndRun` then opens the popup
 * and runs the task in the background with a connector. `run` works out the revision, review
 * context, warnings and auto-mentions, and `onSuccess` passes them to the popup. The popup's
 * callback creates a discussion, saves a draft, or queues an uncommitted discussion.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.HyperlinkAdapter
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager
import com.jetbrains.upsource.idea.reviews.ReviewUtil
import com.jetbrains.upsource.idea.util.HtmlTextPane
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.ProjectUtilities
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import icons.UpsourceIcons
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.event.HyperlinkEvent
import org.jetbrains.annotations.TestOnly

/**
 * Passes only an icon to the superclass; `update` sets the visible text and description from the
 * data context.
 */
class CreateOrShowDiscussionAction : DumbAwareAction(null, null, UpsourceIcons.COMMENT) {

  /**
   * A discussions handler found in the data context takes priority; otherwise a new discussion
   * starts only when editor, file and project are all present, with no draft text and no preset
   * review.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val context = e.dataContext

    val showDiscussionsHandler = DiscussionGutterIconRenderer.getShowDiscussionsHandler(context)
    if (showDiscussionsHandler != null) {
      showDiscussionsHandler.run()
      return
    }

    val editor = CommonDataKeys.EDITOR.getData(context)
    val file = PlatformDataKeys.VIRTUAL_FILE.getData(context)
    val project = PlatformDataKeys.PROJECT.getData(context)
    if (editor != null && file != null && project != null) {
      createDiscussionInEditor(project, file, editor, null, null)
    }
  }

  /**
   * Enables the action only when the file maps to Upsource and the selection offsets are valid.
   * The label switches between the new-discussion and show-discussion texts depending on whether a
   * handler is present.
   */
  override fun update(e: AnActionEvent) {
    var enabled = false
    val context = e.dataContext
    val editor = PlatformDataKeys.EDITOR.getData(context)
    val project = PlatformDataKeys.PROJECT.getData(context)
    val virtualFile = PlatformDataKeys.VIRTUAL_FILE.getData(context)

    if (editor != null && project != null && virtualFile != null) {
      val projectSettings = UpsourceProjectSettings.getInstance(project)
      val root = projectSettings?.projectRoot

      // `&&` binds tighter than `||`, so this reads as (a root exists and the file lies under it)
      // or (a revision provider exists for the file).
      if (root != null && VfsUtil.getRelativePath(virtualFile, root, '/') != null
          || UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, virtualFile) != null) {
        val selectionModel = editor.selectionModel
        val selectionStart = selectionModel.selectionStart
        val selectionEnd = selectionModel.selectionEnd
        // A negative start means the selection model reports nothing; a bare caret gives start ==
        // end, which still enables the action.
        enabled = 0 <= selectionStart && selectionStart <= selectionEnd
      }
      if (DiscussionGutterIconRenderer.getShowDiscussionsHandler(context) == null) {
        e.presentation.text = UpsourceBundle.message("new.discussion.action.text")
        e.presentation.description = UpsourceBundle.message("new.discussion.action.description")
      }
      else {
        e.presentation.text = UpsourceBundle.message("show.discussion.action.text")
        e.presentation.description = UpsourceBundle.message("show.discussion.action.description")
      }
    }

    // Even a valid selection stays disabled while the Upsource integration reports it is busy.
    e.presentation.isEnabled = enabled && project != null && !Util.isUpsourceIntegrationBusy(project)
  }

  /**
   * A cancellable background task titled "Loading". It is built on the editor's thread because its
   * constructor reads the editor's selection, document and coordinates.
   */
  internal class MyTask(project: Project, private val vFile: VirtualFile, editor: Editor,
                        private val draftText: String?,
                        private val reviewId: String?) : Task.Backgroundable(project, "Loading", true) {
    /**
     * Set once in `init` from the project settings; `showPopupAndRun` does nothing if this or
     * `projectId` is null or empty.
     */
    private val upsourceUrl: String?
    internal val projectId: String?
    internal val fileId: String?
    internal val relativePath: String?
    private val revisionIdProvider: ((UpsourceConnector) -> String?)?
    private val relativePoint: RelativePoint?

    private var contextReviewId: String? = null
    private var contextReviewTitle: String? = null

    /**
     * Offsets into the local document text captured in `localFileText`, not into the server's file
     * content.
     */
    internal var textRange: TextRange? = null
    internal var isRevisionBasedFile = false

    /**
     * Filled only when `draftText` is null; `onSuccess` turns null into an empty list.
     */
    private var autoMentions: Collection<FullUserInfo>? = null

    private var revisionId: String? = null
    /**
     * When true, the discussion is tied to the review holding `revisionId`, and attaching to
     * another review is refused in `onSuccess`.
     */
    private var forceRevisionContext = false
    internal var localFileText: String? = null
    /**
     * A concurrent list, because `run` fills it on a background thread and `onSuccess` hands it to
     * the popup.
     */
    private val warnings = ContainerUtil.createConcurrentList<JComponent>()
    private var upsourceConnector: UpsourceConnector? = null
    private var popupInfo: NewDiscussionPanel.MyPopupInfo? = null
    private var supportAttachingToAnyReview = false
    private var compatibleChanged = false

    /**
     * Chooses one of two sources for `fileId`: a revision provider for the file, or the file's
     * path relative to the project root.
     */
    init {
      val projectSettings = UpsourceProjectSettings.getInstance(myProject!!)
      projectId = projectSettings?.projectId
      upsourceUrl = projectSettings?.upsourceUrl
      val revisionInfo = UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(myProject,
                                                                              vFile) ?: Pair<String?, ((UpsourceConnector) -> String?)?>(null, null)
      val rawFileId = revisionInfo.first
      val rawRevisionIdProvider = revisionInfo.second

      val root = projectSettings?.projectRoot
      relativePath = if (root == null) null else VfsUtil.getRelativePath(vFile, root, '/')

      // Only when both parts of the provider pair exist is the file revision-based. Otherwise
      // `fileId` comes from the relative path, and it stays null when the file lies outside the
      // root or the root is unset.
      if (rawFileId != null && rawRevisionIdProvider != null) {
        fileId = rawFileId
        revisionIdProvider = rawRevisionIdProvider
        isRevisionBasedFile = true
      }
      else {
        fileId = if (relativePath == null) null else projectSettings?.relativePathToFileId(relativePath)
        revisionIdProvider = null
        isRevisionBasedFile = false
      }

      // Snapshots the document text together with the range, so later interpolation compares the
      // server content against exactly the text the range was taken from.
      textRange = computeTextRangeForDiscussion(editor)
      localFileText = editor.document.text
      val endOffset = textRange!!.endOffset
      // The popup anchor is the end of the range, converted from offset to logical position to
      // pixel coordinates in the editor's content component.
      val endLogicalPosition = editor.offsetToLogicalPosition(endOffset)
      val endXY = editor.logicalPositionToXY(endLogicalPosition)
      relativePoint = RelativePoint(editor.contentComponent, endXY)
    }

    /**
     * Returns quietly when the project id or URL is not configured, or when no popup was shown, as
     * in test mode.
     */
    fun showPopupAndRun() {
      if (projectId.isNullOrEmpty() || upsourceUrl.isNullOrEmpty()) return

      val info = showPopupAndCreateDiscussionOrDraft() ?: return
      popupInfo = info
      // The task starts only inside the connector callback, and it uses the popup's own progress
      // indicator so the popup shows the loading state.
      AuthManager.getUpsourceConnector(myProject!!, { connector ->
        upsourceConnector = connector
        Util.runProcessWithProgressAsynchronously(this, popupInfo!!.progressIndicator)
      }, true)
    }

    /**
     * Every early return ends the run normally, so `onSuccess` still reports whatever fields were
     * already set, for example a null `revisionId`.
     */
    override fun run(indicator: ProgressIndicator) {
      val connector = upsourceConnector ?: return
      // attaching to an arbitrary review needs API version 10 or later
      supportAttachingToAnyReview = connector.apiVersion >= 10

      // For a revision-based file the provider alone gives the revision, and the discussion is
      // always pinned to that revision's review.
      if (isRevisionBasedFile) {
        val providedRevisionId = revisionIdProvider?.invoke(connector) ?: return
        revisionId = providedRevisionId
        forceRevisionContext = true
      }
      else {
        // Null when the revisions cache, the VCS revision or its server mapping is missing; see
        // `findSuitableUpsourceRevision`.
        val pair = findSuitableUpsourceRevision(connector) ?: return
        val computedRevisionId = pair.first!!
        val isLatestInVcs = pair.second!!
        revisionId = computedRevisionId
        // A file at an older VCS revision, or any file when the server cannot attach discussions
        // to other reviews, is pinned to its revision's review.
        if (!isLatestInVcs || !supportAttachingToAnyReview) forceRevisionContext = true
      }

      // Looks up the review that contains the revision, so the popup can show it as the fixed
      // review context.
      if (forceRevisionContext) {
        val reviewDescriptor = ReviewUtil.getReviewDescriptorForRevision(connector, projectId!!, revisionId!!)
        contextReviewId = reviewDescriptor?.reviewId
        contextReviewTitle = reviewDescriptor?.title
      }

      val encodingWarning = getEncodingWarning(connector, projectId!!, localFileText!!, vFile.charset)
      if (encodingWarning != null) warnings.add(encodingWarning)

      val providerWarning = getGithubOrGitlabWarning(myProject!!, connector, upsourceUrl!!, projectId!!)
      if (providerWarning != null) warnings.add(providerWarning)

      // Needs `fileId`, which is non-null here for revision-based files and for files under the
      // project root.
      val upsourceFileContent = connector.getFileContent(projectId!!, revisionId!!, fileId!!) ?: return

      // `interpolateTextRange` maps the local range onto the server content and sets `overlap`.
      // With no overlap and a locally MODIFIED file, the change is treated as compatible, which
      // can still allow attaching to any review.
      val overlap = Ref(false)
      val interpolatedTextRange = DiscussionsUtil.interpolateTextRange(textRange!!, localFileText!!, upsourceFileContent, overlap)
      if (!overlap.get() && ChangeListManager.getInstance(myProject).getStatus(vFile) == FileStatus.MODIFIED) {
        compatibleChanged = true
      }

      // When reopening a draft, suggestions are skipped. Otherwise an empty mapped range falls
      // back to the local range before it is converted to line numbers.
      if (draftText == null) {
        var applicableTextRange = interpolatedTextRange
        if (applicableTextRange.isEmpty) {
          applicableTextRange = textRange!!
        }

        val lines = computeStartAndEndLines(upsourceFileContent, applicableTextRange) ?: return

        autoMentions = computeAutoMentions(myProject, connector, projectId!!, revisionId!!, fileId!!, lines.first, lines.second)
      }
    }

    /**
     * Attaching to any review needs API 10 or later, an unchanged or compatibly changed file, and
     * no pinned revision. The review context wins over the caller's `reviewId`, which is offered
     * only when attaching is allowed. For example, on API 9 `run` sets `forceRevisionContext`, so
     * only the revision's own review is passed.
     */
    override fun onSuccess() {
      if (popupInfo != null) {
        val notChanged = ChangeListManager.getInstance(myProject!!).getStatus(vFile) == FileStatus.NOT_CHANGED
        val canAttachToAnyReview =
          supportAttachingToAnyReview && (notChanged || compatibleChanged) && !forceRevisionContext
        popupInfo!!
          .loadingFinished(
            revisionId, contextReviewId ?: if (canAttachToAnyReview) reviewId else null,
            contextReviewTitle, canAttachToAnyReview, autoMentions ?: emptyList(), warnings,
            draftText)
      }
    }

    // Find revision in Upsource, which corresponds to the file's revision in VCS.

    private fun findSuitableUpsourceRevision(connector: UpsourceConnector): Pair<String, Boolean>? {
      // Returns null at the first missing step: no cache, no matching revision for the file, or no
      // server id for the VCS revision.
      val urc = UpsourceRevisionsCache.getInstance(myProject!!) ?: return null

      val revisionInfo = urc.findSuitableUpsourceRevisionForFile(connector, vFile) ?: return null

      val vcsRevisionId = revisionInfo.vcsRevisionId
      val computedRevisionId = connector.computeUpsourceRevisionId(projectId!!, vcsRevisionId) ?: return null
      return Pair(computedRevisionId, revisionInfo.isLatestInVcs)
    }

    /**
     * An empty range gives null, and then `run` returns before computing auto-mentions.
     */
    private fun computeStartAndEndLines(upsourceFileContent: String,
                                        textRange: TextRange): Pair<Int, Int>? {
      if (!textRange.isEmpty) {
        val startLine = StringUtil.offsetToLineNumber(upsourceFileContent, textRange.startOffset)
        val endLine = StringUtil.offsetToLineNumber(upsourceFileContent, textRange.endOffset)
        return Pair(startLine, endLine)
      }
      return null
    }

    /**
     * The callback receives the popup's result. A null result means the popup closed without one,
     * and then any stored draft for a non-revision file is removed.
     */
    private fun showPopupAndCreateDiscussionOrDraft(): NewDiscussionPanel.MyPopupInfo? {
      val successCallback: (NewDiscussionPopupResult?) -> Unit = { popupResult ->
        val udm = UncommittedDiscussionsManager.getInstance(myProject!!)
        if (udm != null) {
          if (popupResult != null) {
            // `RemoveDraftDiscussionCallback` is the success callback given to creation, so it
            // runs only on the paths that create or queue a discussion.
            createDiscussionOrDraft(udm, popupResult, RemoveDraftDiscussionCallback(this, udm))
          }
          else if (!isRevisionBasedFile && relativePath != null) {
            udm.removeDraftDiscussion(relativePath)
          }
        }
      }

      val popupInfo: NewDiscussionPanel.MyPopupInfo?

      if (ApplicationManager.getApplication().isUnitTestMode && ourTextForTesting != null) {
        successCallback(NewDiscussionPopupResult(ourTextForTesting!!, null, true))
        popupInfo = null
      }
      else {
        popupInfo = NewDiscussionPanel.showPopup(myProject!!, fileId, relativePoint!!, true, successCallback)
      }

      return popupInfo
    }

    /**
     * Ignores empty text. A non-OK result is stored as a draft, except for revision-based files.
     * An OK result is posted to the pinned revision, to a revision computed for the chosen review,
     * or queued as an uncommitted discussion when no review was chosen.
     */
    private fun createDiscussionOrDraft(udm: UncommittedDiscussionsManager, popupResult: NewDiscussionPopupResult,
                                        successCallback: () -> Unit) {
      val text = popupResult.text
      if (text.isEmpty()) return

      try {
        val reviewId = popupResult.reviewId

        // Non-OK results never reach the server; they are stored as drafts only.
        if (!popupResult.isOkResult) {
          if (!isRevisionBasedFile) {
            setDraftDiscussion(udm, text, reviewId)
          }
          return
        }

        if (forceRevisionContext && revisionId != null) {
          createDiscussion(udm, revisionId!!, text, reviewId, successCallback)
        }
        else {
          if (reviewId != null) {
            // If no revision can be attached in the chosen review, the text is kept as a draft
            // instead of being lost.
            computeRevisionToAttachInReview(reviewId) { revisionId ->
              if (revisionId != null) {
                createDiscussion(udm, revisionId, text, reviewId, successCallback)
              }
              else {
                setDraftDiscussion(udm, text, reviewId)
              }
            }
          }
          else if (relativePath != null) {
            // The success callback runs before the new discussion is queued and committing is
            // attempted.
            successCallback()
            udm.addDiscussion(relativePath, localFileText!!, textRange!!, text)
            udm.tryToCommitAllDiscussions()
          }
        }
      }
      catch (e: IOException) {
        // Only `IOException` is caught here; it becomes an error notification.
        Util.reportErrorNotification(myProject, "I/O Error", e, LOG)
      }
    }

    /**
     * Does nothing when the file has no path relative to the project root, since drafts are keyed
     * by that path.
     */
    internal fun setDraftDiscussion(udm: UncommittedDiscussionsManager, text: String, reviewId: String?) {
      if (relativePath != null) udm.setDraftDiscussion(relativePath, localFileText!!, textRange!!, text, reviewId)
    }

    /**
     * When no connector is obtained, the callback never runs, so neither a discussion nor a draft
     * results.
     */
    private fun computeRevisionToAttachInReview(reviewId: String,
                                                callback: (String?) -> Unit) {
      AuthManager.getUpsourceConnector(myProject!!, { connector ->
        if (connector == null) return@getUpsourceConnector
        Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, UpsourceBundle.message("computing.revision.progress"),
                              ComputeRevisionToAttachTask(connector, this, reviewId, callback))
      }, true)
    }

    /**
     * Posts the discussion through `CreateDiscussionTask` in the background. As above, a null
     * connector silently drops the request.
     */
    private fun createDiscussion(udm: UncommittedDiscussionsManager, revisionId: String, text: String,
                                 reviewId: String?,
                                 successCallback: () -> Unit) {
      AuthManager.getUpsourceConnector(myProject!!, { connector ->
        if (connector == null) return@getUpsourceConnector
        Util.runUnderProgress(myProject, ProgressMode.BACKGROUND,
                              UpsourceBundle.message("creating.discussion.progress"),
                              CreateDiscussionTask(connector, this, revisionId, reviewId, text,
                                                                                           successCallback, udm))
      }, true)
    }
  }

  companion object {
    internal val LOG = Logger.getInstance(CreateOrShowDiscussionAction::class.java)

    /**
     * When set in unit-test mode, this text replaces the popup as an immediate OK result.
     */
    @TestOnly
    var ourTextForTesting: String? = null

    /**
     * A disposed project is ignored; usage is reported before the popup opens.
     */
    fun createDiscussionInEditor(project: Project, file: VirtualFile, editor: Editor, draftText: String?, reviewId: String?) {
      if (project.isDisposed) return
      StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.NEW_DISCUSSION_IN_EDITOR)
      MyTask(project, file, editor, draftText, reviewId).showPopupAndRun()
    }

    /**
     * A non-empty selection is used as is; a bare caret gives its whole line without the line
     * break. For example, a caret at offset 15 on a line spanning offsets 10 to 24 yields
     * `TextRange(10, 24)`. A negative start or a reversed selection gives null.
     */
    fun computeTextRangeForDiscussion(editor: Editor): TextRange? {
      val document = editor.document
      val selectionModel = editor.selectionModel
      val selectionStart = selectionModel.selectionStart
      val selectionEnd = selectionModel.selectionEnd

      if (selectionStart < 0 || selectionEnd < selectionStart) return null

      val selectionStartLine = document.getLineNumber(selectionStart)
      val lineStartOffset = document.getLineStartOffset(selectionStartLine)
      val lineEndOffset = document.getLineEndOffset(selectionStartLine)
      return if (selectionStart != selectionEnd) TextRange(selectionStart, selectionEnd) else TextRange(lineStartOffset, lineEndOffset)
    }

    // Compute possible authors from Upsource activity for current fragment to auto mention them in the message
    fun computeAutoMentions(project: Project, connector: UpsourceConnector, projectId: String,
                            revisionId: String, fileId: String, startLine: Int,
                            endLine: Int): Collection<FullUserInfo>? {
      // A range that ends before it starts gives no suggestions.
      if (startLine > endLine) return emptyList()
      // Loading errors are reported as notifications through `NotifyingThrowableConsumer` rather
      // than thrown.
      val authorIds = connector.client.loadFileFragmentCommitters(projectId, revisionId, fileId, startLine, endLine,
                                                                  NotifyingThrowableConsumer(project, LOG))
      // No committers gives null, unlike the empty list for a reversed range.
      if (authorIds != null && !authorIds.isEmpty()) {
        // Copies the user map into a new `HashMap` so that removing entries leaves the connector's
        // result untouched.
        val authorInfos = HashMap(connector.getUserInfos(authorIds, NotifyingThrowableConsumer(project, LOG)))
        val iter = authorInfos.values.iterator()
        while (iter.hasNext()) {
          val dto = iter.next()
          // The current user is dropped, so nobody is suggested to mention themselves.
          if (dto.isMe) {
            iter.remove()
          }
        }
        return authorInfos.values
      }
      return null
    }

    /**
     * Converts the local text through the server's charset. If that changes the text, a warning
     * names both charsets. With no server charset, no warning is given.
     */
    fun getEncodingWarning(connector: UpsourceConnector, projectId: String, localFileText: String,
                           charset: Charset): JComponent? {
      val upsourceCharset = connector.getUpsourceCharset(projectId, LoggingThrowableConsumer(LOG))
      if (upsourceCharset != null) {
        val presentableLocalFileText = Util.presentInCharset(localFileText, charset, upsourceCharset)
        if (localFileText != presentableLocalFileText) {
          return JBLabel("<html>" +
                         UpsourceBundle.message("encodings.conflict.warning", charset.name(), upsourceCharset.name()) +
                         "</html>")
        }
      }
      return null
    }

    /**
     * The GitHub and GitLab callbacks store a pane in `textPane`. The result is whatever pane they
     * stored by the time `checkWantsGithubOrGitlabToken` returns, or null if none.
     */
    fun getGithubOrGitlabWarning(project: Project, connector: UpsourceConnector, upsourceUrl: String, projectId: String,
                                 loginCallback: (() -> Unit)? = null): JComponent? {
      val textPane = AtomicReference<HtmlTextPane?>()
      ProjectUtilities.checkWantsGithubOrGitlabToken(connector, projectId,
                                                     upsourceUrl,
                                                     GithubLoginWarningCallback(textPane, loginCallback, project, upsourceUrl),
                                                     GitlabLoginWarningCallback(textPane, loginCallback, project, upsourceUrl))
      return textPane.get()
    }
  }
}

// A clicked link in the warning performs the login and then notifies loginCallback
internal fun createLoginRequiredWarning(
  warningText: String,
  loginCallback: (() -> Unit)?,
  performLogin: Function0<Unit>
): HtmlTextPane {
  // Shows the warning as non-editable HTML on a transparent background.
  var warning = HtmlTextPane(null)
  warning.setOpaque(false)
  warning.setEditable(false)
  warning.setText(
    (("<html>"
      + warningText) + "</html>"
      )
  )
  warning.addHyperlinkListener(object : HyperlinkAdapter() {
    // The login runs first, and the optional callback is notified afterwards.
    override fun hyperlinkActivated(e: HyperlinkEvent) {
      performLogin.invoke()
      loginCallback?.invoke()
    }
  })
  return warning
}
