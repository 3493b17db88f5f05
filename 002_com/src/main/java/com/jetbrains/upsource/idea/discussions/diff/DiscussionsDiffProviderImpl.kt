/*
 * Attaches review discussions to an IntelliJ diff viewer: it finds the viewer's editors, builds
 * range converters for unified views and seeds a cache from data carried on the Change. When there
 * is a project and something can be shown, it scrolls to a requested range. It then resolves the
 * file and revision ids on a pooled thread, possibly marking the file read in a review. Back in
 * the posted callback it draws cached discussions and subscribes to server events. Events ask the
 * updater to refresh, which ends in reloadDiscussions loading and redrawing. Drawing maps each
 * discussion's range into the left and/or right document in a background task before creating
 * markers, and the disposed flag makes late callbacks stop.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.DiscussionInFile
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.BarUI
import com.jetbrains.upsource.idea.discussions.Discussion
import com.jetbrains.upsource.idea.discussions.DiscussionsManager
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.discussions.EditorDiscussionData
import com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProvider
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussion
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussionData
import com.jetbrains.upsource.idea.events.UpsourceEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventListener
import com.jetbrains.upsource.idea.events.UpsourceEventsManager
import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.computeUpsourceRevisionIds
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

import java.nio.charset.Charset

import javax.swing.JComponent

/**
 * Serves one diff viewer and is the Disposable parent of the bar UI, and is passed as the owner of
 * every event listener it adds, so its lifetime bounds theirs.
 */
class DiscussionsDiffProviderImpl(
  diffContext: DiffContext,
  private val diffViewer: FrameDiffTool.DiffViewer,
  change: Change,
  diffRequest: DiffRequest
) : DiscussionsDiffProvider(), Disposable {
  /**
   * Built on this provider and the viewer component; event listeners and setDraftDiscussion call
   * its requestUpdating to trigger a redraw.
   */
  internal val discussionsUpdater = DiffDiscussionsUpdater(this, diffViewer.component)
  /**
   * Non-null only for a UnifiedDiffViewer, and only when getRangeConvertersForDiff returned them;
   * they map file ranges of the before or after revision into the single unified editor.
   */
  override val beforeRevRangeConverter: RangeConverter?
  override val afterRevRangeConverter: RangeConverter?
  override val charset: Charset?

  private val textRangeToSelectInFile: TextRange?
  private val selectTextRangeInAfterRev: Boolean
  /**
   * Revisions used to compute server revision ids when marking the file read; an empty list turns
   * read marking off.
   */
  private val activeRevisions: Collection<VcsRevisionInfo>
  /**
   * Assigned in setDiffRequest before any listener is added, because addListener returns early
   * while it is null.
   */
  private var project: Project? = null

  /**
   * Null when the change carries no addition data; doLoadDiscussions then keeps only discussions
   * that have no review.
   */
  private var reviewId: String?
  internal var fileId: String? = null
  /**
   * reloadDiscussions loads only while fileId and revisionId are both non-null, and
   * updateDiscussions drops results if either changed during the load.
   */
  internal var revisionId: String? = null
  /**
   * Keyed by file and revision; seeded from addition data and overwritten after every finished
   * redraw in updateDiscussions, so the first drawing can use it before any reload.
   */
  private val cachedDiscussions = HashMap<FileIdAndRevisionId, List<Discussion>>()

  /**
   * Set by dispose and checked by asynchronous callbacks, so results that arrive afterwards are
   * dropped.
   */
  private var disposed = false

  override val component: JComponent
    get() = diffViewer.component

  override val editor1: Editor? // set only for a two-sided text diff viewer
  override val editor2: Editor? // set for any text diff viewer

  init {
    // Local copy so the type checks below act on a stable value.
    val diffViewer = this.diffViewer
    if (diffViewer is OnesideTextDiffViewer) {
      this.editor1 = null
      // A one-sided viewer's only editor becomes editor2, so editor2 is the annotated editor for
      // every text viewer.
      this.editor2 = (diffViewer as OnesideTextDiffViewer).editor
    }
    else if (diffViewer is TwosideTextDiffViewer) {
      this.editor1 = (diffViewer as TwosideTextDiffViewer).editor1
      this.editor2 = (diffViewer as TwosideTextDiffViewer).editor2
    }
    else if (diffViewer is UnifiedDiffViewer) {
      this.editor1 = null
      this.editor2 = (diffViewer as UnifiedDiffViewer).editor
    }
    else {
      this.editor1 = null
      this.editor2 = null
    }

    // Null when the change was not opened with review data.
    val rad = DiscussionsDiffProvider.getRequestAdditionData(change)

    val showDiscussions: Boolean
    // A unified view can show discussions only if at least one converter can place ranges into its
    // merged text; other viewers always try.
    if (diffViewer is UnifiedDiffViewer) {
      val rangeConvertersPair = RangeConverterImpl.getRangeConvertersForDiff(diffViewer as UnifiedDiffViewer, diffRequest)
      this.beforeRevRangeConverter = rangeConvertersPair.first
      this.afterRevRangeConverter = rangeConvertersPair.second
      showDiscussions = this.beforeRevRangeConverter != null || this.afterRevRangeConverter != null
    }
    else {
      this.beforeRevRangeConverter = null
      this.afterRevRangeConverter = null
      showDiscussions = true
    }

    // getCharset is a companion helper and needs no instance state, so it can run during init.
    this.charset = getCharset(diffRequest)

    var map: Map<FileIdAndRevisionId, List<Discussion>>? = null
    if (rad != null) {
      this.reviewId = rad.reviewId
      this.textRangeToSelectInFile = rad.textRangeToSelectInFile
      this.selectTextRangeInAfterRev = rad.selectRangeInAfterRev
      map = rad.pathAndRevision2Discussions
      this.activeRevisions = rad.activeRevisions
    }
    else {
      this.reviewId = null
      this.textRangeToSelectInFile = null
      this.selectTextRangeInAfterRev = true
      this.activeRevisions = emptyList()
    }

    // Seeds the cache so the first redraw after id resolution needs no server call.
    if (map != null) {
      cachedDiscussions.putAll(map)
    }

    val project = diffContext.project
    // Without a project, or with nothing mappable, there is no scrolling, loading or subscription
    // at all.
    if (project != null && showDiscussions) {
      setDiffRequest(project, change)
    }
  }

  /**
   * Calls consumer with the after revision's file and revision ids, or null when the project id,
   * connector, after revision or either id is missing. When a review, active revisions and both
   * ids exist, it also marks the file read on the server. The lookups run on a pooled thread. The
   * consumer is called directly on the early exits but is otherwise posted through invokeLater.
   */
  private fun updateReadStatusAndGetFileIdAndRevisionId(project: Project, change: Change, consumer: Consumer<FileIdAndRevisionId?>) {
    val instance = UpsourceProjectSettings.getInstance(project)
    val projectId = instance?.projectId
    if (projectId == null) {
      consumer.consume(null)
      return
    }

    // Snapshots the revisions and the review id before handing work to the pooled thread.
    val activeRevisions = ArrayList(this.activeRevisions)
    val reviewId = this.reviewId
    AuthManager.getUpsourceConnector(project, { connector ->
      if (connector == null) {
        consumer.consume(null)
      }
      else {
        Util.executeOnPooledThread {
          var fileId: String? = null
          var revisionId: String? = null
          var readResult = false
          try {
            val afterRevision = change.afterRevision
            if (afterRevision != null) {
              val fileIdAndRevisionIdProvider = UpsourceRevisionsUtil
                .getFileIdAndRevisionIdProvider(project, afterRevision)
              fileId = fileIdAndRevisionIdProvider?.first
              // The second element is a function of the connector; it is invoked here, off the
              // calling thread.
              revisionId = fileIdAndRevisionIdProvider?.second?.invoke(connector)

              // Read status is set only when all four values exist.
              if (reviewId != null && !activeRevisions.isEmpty() && fileId != null && revisionId != null) {
                val upsourceRevIds = activeRevisions.computeUpsourceRevisionIds(connector, projectId)
                if (!upsourceRevIds.isEmpty()) {
                  // A server that throws UnsupportedOperationException leaves readResult false, so
                  // no read-change event fires.
                  try {
                    readResult = connector.client.reviewsClient
                        .setFileInReviewReadStatus(projectId, reviewId, fileId, upsourceRevIds, LoggingThrowableConsumer(LOG))
                  }
                  catch (ignored: UnsupportedOperationException) {
                  }
                }
              }
            }
          }
          finally {
            // Runs in finally, so the consumer is still called when resolving throws; it gets ids
            // only when both were found.
            Util.invokeLater {
              consumer.consume(if (fileId != null && revisionId != null) FileIdAndRevisionId(fileId, revisionId) else null)

              if (readResult) {
                // Fired only when the server reported that the read status was set.
                DiscussionsDiffProvider.fireReadChange(change)
              }
            }
          }
        }
      }
    }, false)
  }

  /**
   * Only raises the flag; the bar UI and listeners owned by this provider are released through
   * Disposer.
   */
  override fun dispose() {
    disposed = true
  }

  /**
   * Posts the initial scroll, stores the project, subscribes to marker-toggle events right away
   * and, once ids are resolved, draws cached discussions and then subscribes to file events. The
   * project must be stored before any addListener call.
   */
  private fun setDiffRequest(project: Project, change: Change) {
    val editor1 = this.editor1
    // No editor2 means the viewer is not a text viewer, so there is nothing to scroll or annotate.
    val editor21 = this.editor2 ?: return
    Util.invokeLater {
      val viewRange: TextRange?
      if (selectTextRangeInAfterRev) {
        viewRange = toViewTextRange(textRangeToSelectInFile, afterRevRangeConverter)
      }
      else {
        viewRange = toViewTextRange(textRangeToSelectInFile, beforeRevRangeConverter)
      }

      // The left editor is used only when the before revision is selected and the viewer is
      // two-sided. Otherwise editor2 is used; in a unified view it receives the before range
      // through beforeRevRangeConverter.
      val editor = if (!selectTextRangeInAfterRev && editor1 != null) editor1 else editor21
      // Out-of-bounds ranges are skipped; for example, a range of 120 to 130 in a 100-character
      // document moves nothing.
      if (!editor.isDisposed && viewRange != null && TextRange(0, editor.document.textLength).contains(viewRange)) {
        editor.caretModel.moveToOffset(viewRange.startOffset)
        // Animation is off during the jump so the caret lands centred at once, then it is
        // restored.
        editor.scrollingModel.disableAnimation()
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        editor.scrollingModel.enableAnimation()
        IdeFocusManager.getInstance(project).requestFocus(editor.contentComponent, true)
      }
    }

    this.project = project

    // Drawing happens only if not disposed and ids were found. The three lambdas given to
    // addListener run before subscribing, supply the event descriptor and run after subscribing,
    // respectively.
    updateReadStatusAndGetFileIdAndRevisionId(project, change, { fileIdAndRevisionId ->
      if (disposed || fileIdAndRevisionId == null) {
        return@updateReadStatusAndGetFileIdAndRevisionId Unit
      }
      val fileDiscussions = cachedDiscussions[fileIdAndRevisionId] ?: emptyList<Discussion>()
      doUpdateDiscussions(editor1, editor21, fileIdAndRevisionId.revisionId, fileDiscussions, {
        addListener(SetFileIdAndRevisionIdCallback(this, fileIdAndRevisionId),
                    FileCommentsDescriptorProvider(this),
                    RequestDiscussionsUpdateCallback(this))
      })
    })

    // This subscription does not wait for id resolution and has no extra callbacks.
    addListener(NoOpRunBeforeCallback,
                ToggleMarkersDescriptorProvider,
                NoOpRunAfterCallback)
  }

  /**
   * Subscribes a listener that requests a redraw on every event and on every resubscription.
   * runBefore and runAfter run only when the subscription actually happens, which needs a project,
   * an events manager and a live provider.
   */
  private fun addListener(runBefore: () -> Unit,
                          provideDescriptor: () -> UpsourceEventDescriptor<Void>,
                          runAfter: () -> Unit) {
    val project = this.project ?: return

    val upsourceEventsManager = UpsourceEventsManager.getInstance(project)
    if (upsourceEventsManager == null || disposed) {
      return
    }

    runBefore.invoke()

    val listener = object : UpsourceEventListener<Void> {
      override fun onEventTriggered(param: Void?) {
        discussionsUpdater.requestUpdating()
      }

      override fun onResubscribed() {
        discussionsUpdater.requestUpdating()
      }
    }
    upsourceEventsManager.addListener(provideDescriptor.invoke(), listener, this)

    runAfter.invoke()

  }

  /**
   * Reloads discussions for the current ids and redraws them. runAfter is invoked on every early
   * exit. After a load it is invoked only once the redraw finishes; it is skipped when the
   * provider was disposed or the ids changed.
   */
  internal fun reloadDiscussions(runAfter: () -> Unit) {
    if (project == null || revisionId == null || fileId == null) {
      runAfter.invoke()
      return
    }

    val settings = UpsourceProjectSettings.getInstance(project!!)
    val projectId = settings?.projectId
    if (projectId == null) {
      runAfter.invoke()
      return
    }

    // Snapshots the ids so the background load and the later staleness check use the values of
    // this request.
    val revisionId = this.revisionId
    val fileId = this.fileId
    val reviewId = this.reviewId

    AuthManager.getUpsourceConnector(project!!, { connector ->
      if (connector == null) {
        runAfter.invoke()
      }
      else {
        Util.executeOnPooledThread {
          var discussions: List<Discussion> = emptyList()
          try {
            // If loading throws, the finally block still posts an update with the empty list, so
            // the bar is cleared and that empty list is cached.
            discussions = doLoadDiscussions(project!!, connector, projectId, revisionId!!, fileId!!, reviewId)
          }
          finally {
            // Uses the modality state of the diff component so the update can run while a modal
            // diff window is open.
            Util.invokeLater({
                          updateDiscussions(reviewId, revisionId!!, fileId!!, discussions, runAfter)
                        }, ModalityState.stateForComponent(diffViewer.component))
          }
        }
      }
    }, true)
  }

  /**
   * Discards results that no longer match the provider's state. For example, if revisionId moved
   * from r1 to r2 during a load for r1, nothing is drawn or cached and runAfter is not called.
   */
  private fun updateDiscussions(reviewId: String?,
                                revisionId: String,
                                fileId: String,
                                discussions: List<Discussion>,
                                runAfter: () -> Unit) {
    if (disposed) {
      return
    }

    if (this.reviewId != reviewId || this.revisionId != revisionId || this.fileId != fileId || editor2 == null || project == null) {
      return
    }

    // The cache is written only after the redraw completed, inside its callback.
    doUpdateDiscussions(editor1, editor2!!, revisionId, discussions, Runnable {
      cachedDiscussions[FileIdAndRevisionId(fileId, revisionId)] = discussions
      runAfter.invoke()
    })
  }

  /**
   * The draft lives on the editor's user data and is picked up by the next redraw as a
   * DraftDiscussion; passing null removes it.
   */
  override fun setDraftDiscussion(editor: Editor, draftData: DraftDiscussionData?) {
    editor.putUserData(DRAFT_DISCUSSION_DATA, draftData)
    discussionsUpdater.requestUpdating()
  }


  /**
   * Adds any drafts to the discussions and captures the document texts. It computes left and right
   * ranges in a background task, then builds range markers and updates the bar and line markers on
   * both editors. runAfter runs after applyResults even when nothing could be drawn, but not when
   * project is null.
   */
  private fun doUpdateDiscussions(editor1: Editor?,
                                  editor2: Editor,
                                  revisionId: String,
                                  discussions: List<Discussion>,
                                  runAfter: Runnable) {
    var discussions = discussions
    if (project == null) {
      return
    }

    val project = project!!

    // The bar is created once per editor2 and registered under this provider.
    var barUi: BarUI? = BarUI.get(editor2)
    if (barUi == null) {
      barUi = EditorDiscussionsBarProvider.doInitBarComponent(project, editor2, editor1, reviewId)
      Disposer.register(this, barUi)
    }

    val leftDraftDiscussion: DraftDiscussion?
    val leftDraftData = if (editor1 != null) editor1.getUserData(DRAFT_DISCUSSION_DATA) else null
    // The left draft is built with true and the right draft with false;
    // buildDiscussionId2LeftAndRightRange places a draft by its isInLeftEditor.
    leftDraftDiscussion = if (leftDraftData == null) null else DraftDiscussion(leftDraftData, true)

    val rightDraftDiscussion: DraftDiscussion?
    val rightDraftData = editor2.getUserData(DRAFT_DISCUSSION_DATA)
    rightDraftDiscussion = if (rightDraftData == null) null else DraftDiscussion(rightDraftData, false)

    if (leftDraftDiscussion != null || rightDraftDiscussion != null) {
      // Copies the list so drafts are never added to the caller's list, which may be a cached one.
      discussions = ArrayList(discussions)
      if (leftDraftDiscussion != null) {
        discussions.add(leftDraftDiscussion)
      }
      if (rightDraftDiscussion != null) {
        discussions.add(rightDraftDiscussion)
      }
    }

    // Texts are read here, before the background task, so that computation works on plain strings.
    val leftDocument = if (editor1 != null) editor1.document else null
    val leftDocumentText = if (leftDocument != null) leftDocument.text else null
    val rightDocument = editor2.document
    val rightDocumentText = rightDocument.text

    Util.runInBackground(project, object : SimpleTask() {
      private var discussionId2TextRanges: Map<Any, Pair<TextRange?, TextRange?>>? = null

      override fun run() {
        discussionId2TextRanges = buildDiscussionId2LeftAndRightRange(leftDocumentText, rightDocumentText, revisionId, discussions)
      }

      override fun applyResults() {
        // Skipped if run produced no map or the bar was disposed meanwhile.
        if (discussionId2TextRanges != null && !Disposer.isDisposed(barUi!!)) {
          val discussionId2TextRanges = discussionId2TextRanges!!
          val document1 = leftDocument
          val document2 = rightDocument

          val discussionDataList = discussions.mapNotNull { discussion ->
            val textRangesPair = discussionId2TextRanges[discussion.discussionId]
            val leftTextRange = textRangesPair?.first
            val rightTextRange = textRangesPair?.second

            // A discussion is dropped when it has no right range and no usable left range; for
            // example, a left-only range with no left document, as in a unified view.
            if (rightTextRange == null && (leftTextRange == null || document1 == null)) null
            else {
              val leftRangeMarker = if (leftTextRange != null && document1 != null) document1.createRangeMarker(leftTextRange) else null
              val rightRangeMarker = if (rightTextRange == null) null else document2.createRangeMarker(rightTextRange)
              EditorDiscussionData(discussion, rightRangeMarker, leftRangeMarker)
            }
          }

          barUi!!.setDiscussions(discussionDataList)

          if (editor1 != null) {
            EditorDiscussionsBarProvider.updateLineMarkers(editor1, true, discussionDataList)
          }

          EditorDiscussionsBarProvider.updateLineMarkers(editor2, false, discussionDataList)
        }
        runAfter.run()
      }
    })
  }

  /**
   * Maps each discussion id to its left and right ranges. Drafts keep their range on their own
   * side. Loaded discussions of another revision belong to the before side; all others belong to
   * the after side, with the opposite side interpolated by text. Ranges outside their document are
   * cleared, and discussions without any range are left out.
   */
  private fun buildDiscussionId2LeftAndRightRange(leftDocumentText: String?,
                                                  rightDocumentText: String,
                                                  revisionId: String,
                                                  discussions: List<Discussion>): Map<Any, Pair<TextRange?, TextRange?>> {
    val result = HashMap<Any, Pair<TextRange?, TextRange?>>()
    for (discussion in discussions) {
      val textRange = discussion.textRange
      if (textRange == null) {
        continue
      }
      var leftTextRange: TextRange? = null
      var rightTextRange: TextRange? = null

      if (discussion is DraftDiscussion) {
        if (discussion.isInLeftEditor) {
          leftTextRange = textRange
        }
        else {
          rightTextRange = textRange
        }
      }
      else if (discussion is LoadedDiscussion && revisionId != discussion.getDiscussionInFile().revisionId) {
        // discussion belongs to the before revision: keep its range on the left
        // and interpolate it into the right document

        if (leftDocumentText != null) {
          leftTextRange = textRange
          rightTextRange = DiscussionsUtil.interpolateTextRange(textRange, leftDocumentText, rightDocumentText)
        }
        else {
          // With no left document, the before-side range is converted for the single editor; with
          // no converter it passes through unchanged.
          rightTextRange = toViewTextRange(textRange, beforeRevRangeConverter)
        }
      }
      else {
        // After-revision discussions and drafts-free fallbacks: the file range is converted for
        // editor2, and a left range is interpolated when a left document exists.
        if (leftDocumentText != null) {
          leftTextRange = DiscussionsUtil.interpolateTextRange(textRange, rightDocumentText, leftDocumentText)
        }
        rightTextRange = toViewTextRange(textRange, afterRevRangeConverter)
      }

      // Each side is checked on its own; for example, a right range of 50 to 80 in a 60-character
      // document becomes null while the left range may stay.
      if (rightTextRange != null && !TextRange(0, rightDocumentText.length).contains(rightTextRange)) {
        rightTextRange = null
      }
      if (leftTextRange != null && leftDocumentText != null && !TextRange(0, leftDocumentText.length).contains(leftTextRange)) {
        leftTextRange = null
      }

      if (leftTextRange == null && rightTextRange == null) {
        continue
      }
      result[discussion.discussionId] = Pair.create(leftTextRange, rightTextRange)
    }
    return result
  }

  /**
   * Returns the range unchanged when there is no converter, and null when a converter exists but
   * editor2 has no document.
   */
  private fun toViewTextRange(textRange: TextRange?, rangeConverter: RangeConverter?): TextRange? {
    if (textRange == null || rangeConverter == null) {
      return textRange
    }

    val editor = this.editor2
    val document = if (editor != null) editor.document else null
    return if (document == null) null else rangeConverter.getViewRange(textRange, document)
  }

  companion object {
    private val LOG = Logger.getInstance(DiscussionsDiffProviderImpl::class.java)
    /**
     * Per-editor user-data key holding the draft shown in that editor.
     */
    private val DRAFT_DISCUSSION_DATA = Key.create<DraftDiscussionData>("DRAFT_DISCUSSION_DATA")

    /**
     * With a review it loads review summary discussions for the single revision and keeps those of
     * this file. Without one it loads the file's discussions and keeps those of this file. If the
     * server throws UnsupportedOperationException, it falls back to file discussions whose review
     * id equals reviewId, so a null reviewId keeps only discussions without a review.
     */
    private fun doLoadDiscussions(project: Project,
                                  connector: UpsourceConnector,
                                  projectId: String,
                                  revisionId: String,
                                  fileId: String,
                                  reviewId: String?): List<Discussion> {
      val discussionsClient = connector.client.discussionsClient
      try {
        val discussions: List<DiscussionInFile>?

        if (reviewId != null) {
          discussions = discussionsClient.loadReviewSummaryDiscussions(projectId, reviewId, listOf(revisionId),
                                                                       LoggingThrowableConsumer(LOG))
        } else {
          discussions = discussionsClient.loadFileDiscussions(projectId, revisionId, fileId, LoggingThrowableConsumer(LOG))

        }

        if (discussions == null || discussions.isEmpty()) {
          return emptyList()
        }
        // User infos are fetched once for the whole list rather than per discussion.
        val userInfos = DiscussionsManager.getUserInfosForDiscussions(project, connector, discussions)
        return discussions.mapNotNull { discussionInFile ->
          if (fileId == discussionInFile.getFileId()) LoadedDiscussion(discussionInFile, userInfos) else null
        }
      }
      catch (ignored: UnsupportedOperationException) {
      }

      val discussions = discussionsClient.loadFileDiscussions(projectId, revisionId, fileId, LoggingThrowableConsumer(LOG))
      if (discussions == null || discussions.isEmpty()) {
        return emptyList()
      }
      val userInfos = DiscussionsManager.getUserInfosForDiscussions(project, connector, discussions)
      return discussions.mapNotNull { discussionInFile ->
        val review = discussionInFile.review
        if (reviewId == (if (review != null) review.reviewId else null)) LoadedDiscussion(discussionInFile, userInfos) else null
      }
    }

    /**
     * Returns the one charset shared by all document contents. Contents without a charset are
     * ignored: UTF-8 and UTF-8 give UTF-8, while UTF-8 and ISO-8859-1 give null. A request that is
     * not a ContentDiffRequest also gives null.
     */
    private fun getCharset(diffRequest: DiffRequest): Charset? {
      if (diffRequest !is ContentDiffRequest) {
        return null
      }
      var result: Charset? = null
      for (diffContent in diffRequest.getContents()) {
        if (diffContent is DocumentContent) {
          val charset = diffContent.getCharset()
          if (charset != null) {
            if (result != null && result != charset) {
              return null // ambiguous charset
            }
            result = charset
          }
        }
      }
      return result
    }
  }
}
