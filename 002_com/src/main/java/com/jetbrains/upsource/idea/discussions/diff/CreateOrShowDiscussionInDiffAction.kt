/*
 * Adds a diff-viewer action that opens the existing discussions at the caret when there are any,
 * and otherwise starts a new Upsource discussion on the selected text. getCreateDiscussionHandler
 * collects the change's before and after revisions, the file ids and the editor range, then picks
 * the side the discussion attaches to and maps the range onto that side's real document. The
 * returned Runnable builds a MyTask, which shows the new-discussion popup at once and loads data
 * in the background while it is open: revision ids, the review, warnings, the file text and
 * auto-mentions. When the popup closes, the text is either stored as a draft on the diff provider
 * or sent to the server by CreateDiffDiscussionTask.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Function
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.CreateOrShowDiscussionAction
import com.jetbrains.upsource.idea.discussions.DiscussionGutterIconRenderer
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.discussions.NewDiscussionPanel
import com.jetbrains.upsource.idea.discussions.NewDiscussionPopupResult
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussionData
import com.jetbrains.upsource.idea.reviews.ReviewUtil
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil

import icons.UpsourceIcons

import javax.swing.JComponent

import org.jetbrains.annotations.TestOnly

class CreateOrShowDiscussionInDiffAction : DumbAwareAction(
  UpsourceBundle.message("new.discussion.action.text"),
  UpsourceBundle.message("new.discussion.action.description"),
  UpsourceIcons.COMMENT
) {
  companion object {
    internal val LOG = Logger.getInstance(CreateOrShowDiscussionInDiffAction::class.java)

    /**
     * Read only in unit test mode, where it replaces the editor taken from the data context.
     */
    @TestOnly
    var ourEditorForTesting: Editor? = null

    /**
     * When set in unit test mode, showPopupAndRun skips the popup, runs the loading synchronously
     * and submits this text as an accepted result.
     */
    @TestOnly
    var ourTextForTesting: String? = null

    /**
     * Returns null if the context has no discussions diff provider or no current diff editor, so
     * no handler can be built.
     */
    private fun getEditorAndDiffProvider(context: DataContext): Pair<Editor, DiscussionsDiffProvider>? {
      val diffProvider = DiscussionsDiffProvider.getFromContext(context) ?: return null
      val editor = (if (ApplicationManager.getApplication().isUnitTestMode) ourEditorForTesting else null)
                   ?: DiffDataKeys.CURRENT_EDITOR.getData(context) ?: return null
      return Pair(editor, diffProvider)
    }

    /**
     * Returns null if the project is disposed or if the range cannot be mapped onto either
     * revision. Otherwise the Runnable captures the side chosen here.
     */
    private fun getCreateDiscussionHandler(project: Project, editor: Editor,
                                           diffProvider: DiscussionsDiffProvider, textRange: TextRange,
                                           beforeFileId: String?, beforeRevData: MyRevData?,
                                           afterFileId: String?, afterRevData: MyRevData,
                                           forceAttachToBeforeRev: Boolean,
                                           reviewId: String?,
                                           draftText: String?): Runnable? {
      if (project.isDisposed) return null

      var fileId: String?
      var realTextRange: TextRange?
      var revData: MyRevData?
      var rangeConverter: RangeConverter?
      if (forceAttachToBeforeRev && beforeFileId != null && beforeRevData != null) {
        fileId = beforeFileId
        revData = beforeRevData
        rangeConverter = diffProvider.beforeRevRangeConverter
        // Without a converter the editor range is taken to be the real range unchanged.
        realTextRange = if (rangeConverter != null) rangeConverter.getRealRange(textRange, editor.document) else textRange
      } else {
        fileId = afterFileId
        revData = afterRevData
        rangeConverter = diffProvider.afterRevRangeConverter
        realTextRange = if (rangeConverter != null) rangeConverter.getRealRange(textRange, editor.document) else textRange
        // fall back to the before revision when the range can't be mapped onto the after revision
        if (realTextRange == null && beforeFileId != null && beforeRevData != null) {
          fileId = beforeFileId
          revData = beforeRevData
          rangeConverter = diffProvider.beforeRevRangeConverter
          // Unlike the branches above, a missing before-side converter leaves the range null here,
          // so no handler is returned.
          realTextRange = rangeConverter?.getRealRange(textRange, editor.document)
        }
      }

      if (realTextRange == null) return null

      // The task later reads its text and line numbers, so it must be the document the real range
      // refers to.
      val actualDocument = rangeConverter?.actualDocument ?: editor.document

      return Runnable {
        StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.NEW_DISCUSSION_IN_DIFF)

        // The selection and the popup anchor use the editor range, not the mapped one: the popup
        // appears at the end of the selection.
        editor.selectionModel.setSelection(textRange.startOffset, textRange.endOffset)
        val selectionEndPosition = editor.offsetToLogicalPosition(textRange.endOffset)
        val selectionEndPoint = editor.logicalPositionToXY(selectionEndPosition)
        val relativePoint = RelativePoint(editor.contentComponent, selectionEndPoint)
        val task = MyTask(project, revData!!, afterRevData, fileId!!, actualDocument,
                          diffProvider, textRange, realTextRange!!, reviewId, relativePoint, draftText)
        task.showPopupAndRun(editor)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    // The action stays enabled if it can do either thing.
    val canShowDiscussions: Boolean = DiscussionGutterIconRenderer.getShowDiscussionsHandler(e.dataContext) != null

    val canCreateDiscussion = getCreateDiscussionHandler(e.dataContext, null) != null

    e.presentation.isEnabled = canCreateDiscussion || canShowDiscussions
  }

  override fun actionPerformed(e: AnActionEvent) {
    val showDiscussionsHandler = DiscussionGutterIconRenderer.getShowDiscussionsHandler(e.dataContext)
    // Existing discussions win over creating a new one.
    if (showDiscussionsHandler != null) {
      showDiscussionsHandler.run()
    }
    else {
      getCreateDiscussionHandler(e.dataContext, null)?.run()
    }
  }

  /**
   * Returns null whenever any input is missing: no project, integration busy, no current change,
   * no after revision, unresolved after file, or no range to discuss. draftText is passed through
   * to prefill the popup.
   */
  fun getCreateDiscussionHandler(context: DataContext, draftText: String?): Runnable? {
    val project = CommonDataKeys.PROJECT.getData(context) ?: return null
    if (Util.isUpsourceIntegrationBusy(project)) {
      return null
    }

    val change = VcsDataKeys.CURRENT_CHANGE.getData(context) ?: return null

    // A review id attached to the diff request fixes the review, so the task never looks one up
    // and never asks about it.
    val forcedReviewId = DiscussionsDiffProvider.getRequestAdditionData(change)?.reviewId

    val editorAndDiffProvider = getEditorAndDiffProvider(context) ?: return null
    val (editor, diffProvider) = editorAndDiffProvider

    // True when the action runs in the left (before) editor of the diff.
    val forceAttachToBeforeRev = editor == diffProvider.editor1
    val beforeRev = change.beforeRevision
    // A deleted file has no after revision, and no discussion can be created for it.
    val afterRevision = change.afterRevision ?: return null
    val afterRevisionNumber = afterRevision.revisionNumber.asString()

    val beforeFileIdAndProvider = beforeRev?.let {
      UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, it)
    }
    val beforeFileId = beforeFileIdAndProvider?.first
    val idProvider = beforeFileIdAndProvider?.second

    // Before-side data exists only if the before revision, its file id and its id provider are all
    // present. Otherwise only the after side can be used.
    val beforeRevData: MyRevData?
    if (beforeRev != null && beforeFileId != null && idProvider != null) {
      beforeRevData = MyRevData(UpsourceRevisionsUtil.shortenCommitId(beforeRev.revisionNumber.asString()), idProvider)
    }
    else {
      beforeRevData = null
    }

    val afterFileIdAndProvider = UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, afterRevision) ?: return null
    val (afterFileId, afterRevIdProvider) = afterFileIdAndProvider
    // The shortened commit id is used only for display, in the "cannot find commit" error.
    val afterRevData = MyRevData(UpsourceRevisionsUtil.shortenCommitId(afterRevisionNumber), afterRevIdProvider)

    val textRange = CreateOrShowDiscussionAction.computeTextRangeForDiscussion(editor) ?: return null
    return getCreateDiscussionHandler(project, editor, diffProvider, textRange, beforeFileId, beforeRevData, afterFileId, afterRevData,
                                      forceAttachToBeforeRev,
                                      forcedReviewId, draftText)
  }

  internal class MyRevData(
    val presentableRevNumber: String,
    val idProvider: (UpsourceConnector) -> String?
  )

  /**
   * Backgroundable task: showPopupAndRun must be called first, since it sets popupInfo and the
   * connector before run starts. run fills the fields on a background thread, and onSuccess hands
   * them to the popup.
   */
  internal class MyTask(project: Project,
                       private val revData: MyRevData,
                       private val inlineRevData: MyRevData,
                       val fileId: String,
                       private val document: Document,
                       private val diffProvider: DiscussionsDiffProvider,
                       private val textRange: TextRange,
                       val realRange: TextRange,
                       private val forcedReviewId: String?,
                       private val relativePoint: RelativePoint,
                       private val draftText: String?) :
    Task.Backgroundable(project, "Loading", true) {

    /**
     * Left null when a draft text exists; onSuccess then uses an empty list.
     */
    private var autoMentions: Collection<FullUserInfo>? = null

    /**
     * Range mapped from the local text onto the server's file text. Null if the server returned no
     * content.
     */
    var interpolatedRange: TextRange? = null
    /**
     * Concurrent because run adds to it in the background, while onSuccess reads it later.
     */
    private val warnings = ContainerUtil.createConcurrentList<JComponent>()
    private var upsourceConnector: UpsourceConnector? = null
    private var popupInfo: NewDiscussionPanel.MyPopupInfo? = null
    var revisionId: String? = null
    var inlineRevisionId: String? = null
    /**
     * Starts as the forced review, so run only looks up a review when none was forced.
     */
    private var reviewId: String? = forcedReviewId
    private var reviewTitle: String? = null

    override fun run(indicator: ProgressIndicator) {
      // No connector means authorization gave none, so nothing loads and onSuccess later sees a
      // null revisionId.
      val connector = upsourceConnector ?: return
      val projectSettings = UpsourceProjectSettings.getInstance(myProject!!) ?: return
      val url = projectSettings.upsourceUrl
      val upsourceProjectId = projectSettings.projectId
      if (url.isEmpty() || upsourceProjectId.isNullOrEmpty()) return
      val localFileText = document.text

      diffProvider.charset?.let { charset ->
        CreateOrShowDiscussionAction.getEncodingWarning(connector, upsourceProjectId, localFileText, charset)?.apply {
          warnings.add(this)
        }
      }
      val warning = CreateOrShowDiscussionAction.getGithubOrGitlabWarning(myProject, connector, url, upsourceProjectId)
      if (warning != null) {
        warnings.add(warning)
      }

      // If either id cannot be resolved, run stops and the field stays null. onSuccess turns that
      // into an error dialog naming the commit.
      revisionId = revData.idProvider.invoke(connector) ?: return
      inlineRevisionId = inlineRevData.idProvider.invoke(connector) ?: return

      // The review is looked up by the after (inline) revision, even when the discussion attaches
      // to the before side.
      if (reviewId == null) {
        val reviewDescriptor = ReviewUtil.getReviewDescriptorForRevision(connector, upsourceProjectId, inlineRevisionId!!)
        reviewId = reviewDescriptor?.reviewId
        reviewTitle = reviewDescriptor?.title
      }

      val upsourceFileText = connector.getFileContent(upsourceProjectId, revisionId!!, fileId)
      interpolatedRange = if (upsourceFileText == null) null
      else DiscussionsUtil.interpolateTextRange(realRange, localFileText, upsourceFileText)

      if (draftText == null) {
        val startLine = document.getLineNumber(realRange.startOffset)
        val endLine = document.getLineNumber(Math.max(realRange.startOffset, realRange.endOffset - 1))

        autoMentions = CreateOrShowDiscussionAction.computeAutoMentions(myProject, connector, upsourceProjectId, revisionId!!, fileId, startLine, endLine)
      }
    }

    override fun onSuccess() {
      // popupInfo is null on the test path, where run is called directly.
      if (popupInfo == null) return
      if (revisionId == null) {
        popupInfo!!.popup.cancel()
        Messages.showErrorDialog(diffProvider.component, UpsourceBundle.message("cannot.find.commit.in.upsource", revData.presentableRevNumber))
        return
      }
      if (inlineRevisionId == null) {
        popupInfo!!.popup.cancel()
        Messages.showErrorDialog(diffProvider.component, UpsourceBundle.message("cannot.find.commit.in.upsource", inlineRevData.presentableRevNumber))
        return
      }
      val localAutoMentions = autoMentions ?: emptyList<FullUserInfo>()
      val revId: String? = reviewId
      // A forced review is never offered for confirmation. A looked-up review is passed with its
      // title so the popup can ask about it, and with none found both stay null.
      val revIdToAsk = if (revId == forcedReviewId) null else revId
      val reviewTitleToAsk = if (revIdToAsk == null) null else reviewTitle
      popupInfo!!.loadingFinished(revisionId!!, revIdToAsk, reviewTitleToAsk, false, localAutoMentions, warnings, draftText)
    }

    fun showPopupAndRun(editor: Editor) {
      // Called when the popup closes. The existing draft is always cleared first and is replaced
      // only when the popup was dismissed without confirming.
      val doCreateBlock: (NewDiscussionPopupResult?) -> Unit = createBlock@{ popupResult ->
        diffProvider.setDraftDiscussion(editor, null)
        // A null result discards the text completely.
        if (popupResult == null) return@createBlock
        val text = popupResult.text
        // A forced review overrides whatever the popup returned.
        val reviewId = if (forcedReviewId != null) forcedReviewId else popupResult.reviewId
        if (!popupResult.isOkResult) {
          diffProvider.setDraftDiscussion(editor, DraftDiscussionData(text, textRange, reviewId))
        }
        else {
          createDiscussion(text, reviewId, diffProvider.component)
        }
      }

      // Test path: the loading runs synchronously on the calling thread, then creation goes
      // straight ahead with an OK result.
      if (ApplicationManager.getApplication().isUnitTestMode && ourTextForTesting != null) {
        AuthManager.getUpsourceConnector(myProject!!, { connector ->
          upsourceConnector = connector
          run(EmptyProgressIndicator())
          doCreateBlock(NewDiscussionPopupResult(ourTextForTesting!!, null, true))
        }, true)
      }
      else {
        // The popup opens before any loading, and the task runs with the popup's own progress
        // indicator, so the popup shows loading until onSuccess calls loadingFinished.
        popupInfo = NewDiscussionPanel.showPopup(myProject!!, null, relativePoint, false, doCreateBlock)
        AuthManager.getUpsourceConnector(myProject, { connector ->
          upsourceConnector = connector
          Util.runProcessWithProgressAsynchronously(this, popupInfo!!.progressIndicator)
        }, true)
      }
    }

    private fun createDiscussion(text: String, reviewId: String?, context: JComponent) {
      // The project id is read again at submit time, and the call returns silently if it is
      // missing or empty.
      val upsourceProjectId = UpsourceProjectSettings.getInstance(myProject!!)?.projectId
      if (upsourceProjectId == null || upsourceProjectId.isEmpty()) return

      AuthManager.getUpsourceConnector(myProject, { connector ->
        if (connector == null || myProject.isDisposed) return@getUpsourceConnector

        val caption = UpsourceBundle.message("creating.discussion.progress")
        // The progress popup is anchored at the same point as the discussion popup.
        val relativePointFunction = Function<JBPopup, RelativePoint> { relativePoint }
        // This task is passed along, so the creation step can use the revision ids, file id and
        // ranges that run filled in.
        Util.runUnderPopupProgress(caption, relativePointFunction, ModalityState.defaultModalityState(),
                                   CreateDiffDiscussionTask(caption, connector, this, upsourceProjectId, reviewId, text, context, myProject))
      }, true)
    }
  }
}
