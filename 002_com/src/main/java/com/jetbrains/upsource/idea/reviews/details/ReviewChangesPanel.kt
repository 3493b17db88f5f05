/*
 * Shows a review's revisions in a table on the left, with notice labels under it, and the combined
 * file changes of the checked revisions in a changes browser on the right. The constructor first
 * fills both sides from a per-project cache keyed by review id, then asks three updaters to reload
 * revisions, file discussions and changes in the background. Toggling a row's active checkbox
 * reloads discussions and changes for the new set of active revisions. When revisions arrive,
 * issue-tracker links in commit subjects are computed before the revisions are applied. Each
 * updater clears its own progress flag when it finishes and then notifies the registered
 * listeners.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LoadingDecorator
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vcs.changes.issueLinks.TableLinkMouseListener
import com.intellij.reference.SoftReference
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.ui.ColorUtil
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.HyperlinkAdapter
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.TableUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.uiDesigner.core.GridConstraints
import com.intellij.uiDesigner.core.GridLayoutManager
import com.intellij.util.Consumer
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.BuildStatus
import com.jetbrains.upsource.idea.client.ExternalLinkMatch
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.Discussion
import com.jetbrains.upsource.idea.reviews.ChangeInReview
import com.jetbrains.upsource.idea.reviews.LoadedReview
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewOperationsHandler
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager
import com.jetbrains.upsource.idea.util.IssueTrackerLinksUtil
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.SimpleUpdater
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo
import gnu.trove.TIntArrayList
import gnu.trove.TIntHashSet
import icons.UpsourceIcons
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.border.Border
import javax.swing.event.HyperlinkEvent

/**
 * Panel for one review; the review can be replaced later through setReview, and the panel is the
 * Disposable parent of its browser, actions, decorator and updaters.
 */
open class ReviewChangesPanel(
  val project: Project,
  val reviewOperationHandler: ReviewOperationsHandler,
  review: Review
) : JPanel(BorderLayout()), Disposable {

  /**
   * Current review; setReview replaces it, and the browser and cache calls read it each time they
   * run.
   */
  internal var review: Review = review

  /**
   * True when the handler works on an uncommitted review; this picks the notification text and
   * whether missing revisions are looked up.
   */
  private val draft = reviewOperationHandler is UncommittedReviewOperationsHandler

  val changesBrowser: ReviewDetailsChangesBrowser
  val revisionsTable: JBTable
  val revisionsTableModel: VcsRevisionsTableModel
  internal val revisionsTableLoadingDecorator: LoadingDecorator
  private val branchInfoPanel: JPanel
  private val branchInfoPane: JEditorPane
  private val draftNotificationLabel: JBLabel
  private val problemLabel: JBLabel
  private val southPanel: JPanel
  private val fileDiscussionsUpdater: MyFileDiscussionsUpdater
  private val changesUpdater: MyChangesUpdater
  private val revisionsUpdater: MyRevisionsUpdater
  /**
   * Each progress flag is raised by its request method only when progress is asked for and the
   * flag is not already set, and it is lowered in the matching updatingFinished.
   */
  private var revisionUpdatingProgress: Boolean = false
  private var changesUpdatingProgress: Boolean = false
  private var fileDiscussionsUpdatingProgress: Boolean = false
  @Volatile
  internal var linkMatchesInCommitMessages: Map<String, List<ExternalLinkMatch>> = emptyMap()
  /**
   * Active revisions that the last discussions load and the last changes load were started for;
   * the active-rows listener compares against them to skip reloads when nothing changed.
   */
  internal var revisionsDiscussionsLoadedFor: List<VcsRevisionInfo>? = null
  internal var revisionsChangesLoadedFor: List<VcsRevisionInfo>? = null
  /**
   * Read by updateBranchInfoLabel as the last fallback text and by updateProblemLabel; both are
   * set from outside this file.
   */
  internal var branchHint: String? = null
  internal var problem: String? = null
  /**
   * Empty when the last changes load reported no error; a non-empty value becomes the browser's
   * empty text.
   */
  private var changesLoadingErrorMessage: String = ""
  private val listeners = ArrayList<Listener>()
  internal val buildsUpdater: RevisionBuildsUpdater

  init {
    revisionsTableModel = VcsRevisionsTableModel()
    fileDiscussionsUpdater = MyFileDiscussionsUpdater()
    changesUpdater = MyChangesUpdater()
    revisionsUpdater = MyRevisionsUpdater()
    buildsUpdater = RevisionBuildsUpdater(this)
    revisionsTable = RevisionsTable(this, revisionsTableModel)
    revisionsTable.setStriped(true)
    revisionsTable.setExpandableItemsEnabled(false)
    revisionsTable.setDefaultRenderer(Any::class.java, PlainTextCellRenderer())
    val columnModel = revisionsTable.getColumnModel()
    // Column positions 0, 2 and 5 must match the column order of VcsRevisionsTableModel: checkbox,
    // build status and commit message.
    val checkBoxColumn = columnModel.getColumn(0)
    checkBoxColumn.setCellRenderer(BooleanTableCellRenderer())
    TableUtil.setupCheckboxColumn(checkBoxColumn)
    val buildColumn = columnModel.getColumn(2)
    buildColumn.setCellRenderer(BuildStatusCellRenderer())
    buildColumn.setResizable(false)

    revisionsTable.addMouseMotionListener(BuildsTooltipMouseListener(this))
    val messageColumn = columnModel.getColumn(5)
    messageColumn.setCellRenderer(object : ColoredTableCellRenderer() {
      override fun customizeCellRenderer(
        table: JTable,
        value: Any?,
        selected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
      ) {
        // The border is cleared for every cell, including non-string values that return before any
        // text is appended.
        setBorder(null)
        if (value !is String) {
          return
        }
        // Matches are looked up by the full subject text; a subject with no entry is drawn as
        // plain text with no links.
        val linkMatches = linkMatchesInCommitMessages[value] ?: emptyList()
        IssueTrackerLinksUtil.appendTextWithLinks(this, value, linkMatches, 400)
      }
    })
    TableLinkMouseListener().installOn(revisionsTable)

    // The browser asks this panel for the active revisions and the current review each time it
    // needs them, so it follows setReview and checkbox changes without being rebuilt.
    changesBrowser = object : ReviewDetailsChangesBrowser(project) {
      override fun getActiveRevisions(): Collection<VcsRevisionInfo> {
        return getActiveOrNonActiveRevisions(true)
      }
      override fun getReview(): Review {
        return this@ReviewChangesPanel.review
      }
    }
    Disposer.register(this, changesBrowser)
    revisionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    // Space toggles the active state of all selected rows; the shortcut is bound to the table and
    // removed when this panel is disposed.
    object : DumbAwareAction() {
      init {
        registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0)),
                                  revisionsTable, this@ReviewChangesPanel)
      }

      override fun actionPerformed(e: AnActionEvent) {
        revisionsTableModel.activateDeactivateRows(revisionsTable.getSelectedRows())
      }
    }
    // Reloads run only when the active set differs from the one last loaded, so toggling a row off
    // and back on before a load starts does not trigger a second fetch.
    revisionsTableModel.addActiveRowsChangedListener {
      val activeRevisions = getActiveOrNonActiveRevisions(true)
      if (activeRevisions != revisionsDiscussionsLoadedFor) {
        requestUpdateFileDiscussions(true)
      }
      if (activeRevisions != revisionsChangesLoadedFor) {
        requestUpdateChanges(true, false)
      }
    }
    val revisionsTableScrollPanel = ScrollPaneFactory.createScrollPane(revisionsTable)
    revisionsTableScrollPanel.setBorder(IdeBorderFactory.createBorder(SideBorder.RIGHT))
    // The decorator wraps the scroll pane and is tied to this panel's lifetime; MyRevisionsUpdater
    // starts it when a request asks for panel progress.
    revisionsTableLoadingDecorator = LoadingDecorator(revisionsTableScrollPanel, this, 150)
    val revisionsComponent = JPanel(BorderLayout()).apply {
      add(revisionsTableLoadingDecorator.component, BorderLayout.CENTER)
    }

    // Hidden until updateNotExistingRevisions finds commits unknown to the server.
    draftNotificationLabel = JBLabel(UIUtil.getBalloonWarningIcon(), SwingConstants.LEFT).apply {
      border = JBUI.Borders.empty(2, 0, 3, 0)
      isVisible = false
    }

    branchInfoPane = JEditorPane().apply {
      contentType = "text/html"
      isEditable = false
      background = UIUtil.TRANSPARENT_COLOR
      isOpaque = false
      addHyperlinkListener(object : HyperlinkAdapter() {
        override fun hyperlinkActivated(e: HyperlinkEvent) {
          // The link's description holds the branch name itself.
          val branch = e.description
          val upsourceProjectId = UpsourceProjectSettings.getInstance(project)?.projectId
          // With no configured project id only the copy action is offered; otherwise the connector
          // is fetched first so an open-in-browser link can be added, and a null link again leaves
          // just the copy action.
          if (upsourceProjectId.isNullOrEmpty()) {
            showBranchPopup(e, branch, null)
          } else {
            AuthManager.getUpsourceConnector(project, { connector ->
              val branchLink = connector?.client?.inBrowserClient?.getBranchLink(upsourceProjectId, branch)
              showBranchPopup(e, branch, branchLink)
            }, ProgressMode.DEAF, true)
          }
        }
      })
    }
    val branchInfoIcon = JBLabel(UIUtil.getBalloonInformationIcon())

    val font = branchInfoIcon.font
    val foreground = branchInfoIcon.foreground
    // Adds a style rule with the label's colour, font family and size, so the HTML pane matches
    // the surrounding labels.
    UIUtil.getHTMLEditorKit().run {
      styleSheet.addRule("body, p {color:#" + ColorUtil.toHex(foreground)
                         + ";font-family:" + font.family
                         + ";font-size:" + font.size + "pt" + ";white-space:normal;}")
      branchInfoPane.editorKit = this
    }
    branchInfoPane.font = font
    branchInfoPane.foreground = foreground
    branchInfoPane.border = JBUI.Borders.emptyTop(2)

    branchInfoPanel = JPanel(GridLayoutManager(1, 2)).apply {
      border = JBUI.Borders.empty(2, 0, 3, 0)
      isVisible = false
      add(branchInfoIcon, GridConstraints().apply {
        row = 0
        column = 0
        vSizePolicy = GridConstraints.SIZEPOLICY_FIXED
        hSizePolicy = GridConstraints.SIZEPOLICY_FIXED
      })
      add(branchInfoPane, GridConstraints().apply {
        row = 0
        column = 1
        fill = GridConstraints.FILL_BOTH
        anchor = GridConstraints.ANCHOR_NORTHWEST
      })
    }

    problemLabel = JBLabel(UIUtil.getBalloonErrorIcon(), SwingConstants.LEFT).apply {
      border = JBUI.Borders.empty(2, 0, 3, 0)
      isVisible = false
    }
    val southPanelInner = JPanel(VerticalFlowLayout(0, 0, 0, true, false)).apply {
      add(draftNotificationLabel)
      add(branchInfoPanel)
      add(problemLabel)
      border = JBUI.Borders.empty(2, 4, 3, 4)
    }
    southPanel = JPanel(BorderLayout()).apply {
      add(southPanelInner, BorderLayout.CENTER)
      border = IdeBorderFactory.createBorder(SideBorder.TOP or SideBorder.RIGHT)
    }
    revisionsComponent.add(southPanel, BorderLayout.SOUTH)

    // Horizontal split giving 70% of the width to the revisions side and the rest to the changes
    // browser.
    val splitter1 = Splitter(false, 0.7f)
    splitter1.setFirstComponent(revisionsComponent)
    splitter1.setSecondComponent(changesBrowser)
    add(splitter1, BorderLayout.CENTER)

    PopupHandler.installUnknownPopupHandler(revisionsTable, createPopupActions(), ActionManager.getInstance())

    // Cached data is shown at once so the panel is not blank, then a refresh is requested; the
    // panel spinner is shown only when there were no cached revisions (null or empty), otherwise
    // the cached table stays usable while loading.
    review.id.let { reviewId ->
      val cachedRevisions = getCachedValue(project, reviewId, REVISIONS_CACHE_KEY)
      updateCommitsList(cachedRevisions)

      changesBrowser.fileDiscussions = getCachedValue(project, reviewId, FILE_DISCUSSIONS_CACHE_KEY) ?: emptyMap()
      changesBrowser.setChanges(ContainerUtil.notNullize(getCachedValue(project, reviewId, CHANGES_CACHE_KEY)), true)

      val notExistingRevisions = getCachedValue(project, reviewId, NON_EXISTING_REVISIONS_CACHE_KEY)
      updateNotExistingRevisions(notExistingRevisions)
      updateBranchInfoLabel()
      updateProblemLabel()

      val showProgressOnPanel = cachedRevisions == null || cachedRevisions.isEmpty()
      requestUpdatingRevisions(true, showProgressOnPanel)
    }

    // Discussion changes reload file discussions without raising the progress flag.
    reviewOperationHandler.subscribeToDiscussionsChanges(project, { requestUpdateFileDiscussions(false) }, this)
    // VCS log changes refresh revisions only when the auth manager exists and reports offline mode
    // as false.
    VcsCacheManager.getInstance(project)?.addLogChangeListener(
      { if (AuthManager.getInstance(project)?.isOfflineMode == false) requestUpdatingRevisions(false, false) }, this)
  }

  /**
   * Counts only the revisions and file-discussions updaters; a running changes load does not make
   * this true.
   */
  val isUpdatingNow: Boolean
    get() = revisionsUpdater.isRunningNow || fileDiscussionsUpdater.isRunningNow

  val selectedRevisionRows: IntArray
    get() = revisionsTable.getSelectedRows()

  val allRevisions: List<VcsRevisionInfo>
    get() = ArrayList(revisionsTableModel.getElements())

  /**
   * Returns a revision only when exactly one row is selected; zero or several give null.
   */
  val selectedRevision: VcsRevisionInfo? get() {
    val selections = selectedRevisions
    if (selections.size == 1) return selections[0]
    return null
  }

  /**
   * Table rows are mapped through convertRowIndexToModel, so the result follows any sorting of the
   * view; the loop walks the selected rows from last to first.
   */
  val selectedRevisions: List<VcsRevisionInfo> get() {
    val selectedRevisionRows = selectedRevisionRows
    if (selectedRevisionRows.isEmpty()) {
      return emptyList()
    }
    val result = ArrayList<VcsRevisionInfo>(selectedRevisionRows.size)
    for (row in selectedRevisionRows.reversed()) // todo why reverse??
      result.add(revisionsTableModel.getElement(revisionsTable.convertRowIndexToModel(row)))
    return result
  }

  /**
   * Only a mouse click on a component still on screen opens the popup, placed at the click point;
   * keyboard activation does nothing.
   */
  private fun showBranchPopup(e: HyperlinkEvent, branch: String, branchLink: String?) {
    val event = e.getInputEvent()
    if (event !is MouseEvent) {
      return
    }
    val component = event.component
    if (!component.isShowing()) {
      return
    }
    val group = DefaultActionGroup()
    group.add(CopyBranchNameAction(branch))
    if (branchLink != null) {
      group.add(OpenBranchInBrowserAction(branchLink))
    }
    val actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", group)
    actionPopupMenu.component.show(component, event.x, event.y)
  }

  /**
   * Parameter pair: first asks for the shared progress indicator, second for the loading overlay
   * on the revisions table.
   */
  private inner class MyRevisionsUpdater : SimpleUpdater<Pair<Boolean, Boolean>>(this@ReviewChangesPanel, this@ReviewChangesPanel) {
    /**
     * Each flag is ORed, so combining a request that wants progress with one that does not keeps
     * the progress request; for example (true,false) and (false,true) give (true,true).
     */
    override fun mergeParams(oldParams: Pair<Boolean, Boolean>, newParams: Pair<Boolean, Boolean>): Pair<Boolean, Boolean> {
      return Pair.create(oldParams.first || newParams.first, oldParams.second || newParams.second)
    }

    /**
     * The revisions are not applied directly: ApplyLoadedRevisionsCallback receives runAfter and
     * runs only after link matching finishes, or at once when the load returned no revisions.
     */
    override fun performUpdate(showProgress: Pair<Boolean, Boolean>, runAfter: Runnable) {
      if (showProgress.second) {
        revisionsTableLoadingDecorator.startLoading(false)
      }
      reviewOperationHandler.loadRevisions(
        project,
        { revisionsInfo: ReviewOperationsHandler.RevisionsInfo? ->
          val revisions = revisionsInfo?.revisions
          val problem = revisionsInfo?.problem
          val branchHint = revisionsInfo?.branchHint

          val runnable = ApplyLoadedRevisionsCallback(
            this@ReviewChangesPanel, revisions, showProgress, branchHint, problem, runAfter)
          if (revisions != null) {
            // Revisions without a subject are skipped, and repeated subjects are scanned once
            // because of distinct().
            val messages = revisions.mapNotNull { it.subject }
            loadLinksInMessages(messages.distinct(), runnable)
          }
          else {
            runnable()
          }
        },
        false
      )
    }

    /**
     * Without a connector runAfter runs immediately and the previous link map is kept; otherwise
     * the scan runs in a background task and the map is replaced in applyResults before runAfter
     * runs.
     */
    private fun loadLinksInMessages(messages: Collection<String>, runAfter: () -> Unit) {
      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null) {
          runAfter()
        }
        else {
          Util.runInBackground(project, object : SimpleTask() {
            private val result = HashMap<String, List<ExternalLinkMatch>>()

            override fun run() {
              for (message in messages) {
                val matches = IssueTrackerLinksUtil.findIssueLinks(connector, project, message, LoggingThrowableConsumer(LOG))
                // Only subjects with at least one match are stored, so the map holds no empty
                // lists.
                if (matches.isNotEmpty()) {
                  result[message] = matches
                }
              }
            }

            override fun applyResults() {
              this@ReviewChangesPanel.linkMatchesInCommitMessages = result
              runAfter()
            }
          })
        }
      }, false)
    }

    /**
     * Lowers the flag first so updateProgressIndicator sees the finished state before listeners
     * are told.
     */
    override fun updatingFinished() {
      revisionUpdatingProgress = false
      updateProgressIndicator()
      fireUpdatingFinished()
    }
  }

  private inner class MyFileDiscussionsUpdater : SimpleUpdaterWithoutParams(this@ReviewChangesPanel, this@ReviewChangesPanel) {
    override fun performUpdate(runAfter: Runnable) {
      // Records the revision list before loading so later checkbox changes can be compared against
      // what this load covers.
      revisionsDiscussionsLoadedFor = getActiveOrNonActiveRevisions(true)
      reviewOperationHandler
        .loadFileDiscussions(
          project, revisionsDiscussionsLoadedFor!!,
          { fileIdAndCommitIdListMap: MutableMap<FileIdAndRevisionId, MutableList<Discussion>>? ->
            fileIdAndCommitIdListMap?.run { cacheValue(project, review.id, FILE_DISCUSSIONS_CACHE_KEY, fileIdAndCommitIdListMap) }
            changesBrowser.fileDiscussions = fileIdAndCommitIdListMap ?: emptyMap()
            runAfter.run()
          }, false
        )
    }

    override fun updatingFinished() {
      fileDiscussionsUpdatingProgress = false
      updateProgressIndicator()
      fireUpdatingFinished()
    }
  }

  /**
   * The Boolean parameter is the expand flag for setChanges; merged requests expand if any of them
   * asked to.
   */
  private inner class MyChangesUpdater : SimpleUpdater<Boolean>(this@ReviewChangesPanel, this@ReviewChangesPanel) {
    override fun mergeParams(oldParams: Boolean, newParams: Boolean): Boolean {
      return oldParams || newParams
    }

    override fun performUpdate(expand: Boolean, runAfter: Runnable) {
      // The recorded list and the list sent to the load are built by separate calls, so they are
      // two distinct lists with the same content.
      revisionsChangesLoadedFor = getActiveOrNonActiveRevisions(true)
      val revInfos = getActiveOrNonActiveRevisions(true)
      reviewOperationHandler
        .loadSummaryChanges(project, revInfos, { changesAndErrorMessage ->
          val changes = changesAndErrorMessage.first
          // Logs -1 when the load returned no change list.
          LOG.debug("Applying changes: " + if (changes != null) changes.size else -1)
          changesLoadingErrorMessage = changesAndErrorMessage.second ?: ""
          // do not cache error messages
          val finalChanges = if (changesLoadingErrorMessage.isEmpty() && changes != null) changes else emptyList()
          cacheValue(project, review.id, CHANGES_CACHE_KEY, finalChanges)
          changesBrowser.setChanges(finalChanges, expand)
          updateChangesBrowserEmptyText()
          runAfter.run()
        }, false)
    }

    override fun updatingFinished() {
      changesUpdatingProgress = false
      updateProgressIndicator()
      fireUpdatingFinished()
    }
  }

  /**
   * Replaces the table rows while keeping which revisions were inactive and which were selected;
   * both must be captured before setElements, because after it the old rows are gone.
   */
  internal fun updateCommitsList(revisionInfos: List<VcsRevisionInfo>?) {
    val nonActiveRevisions = getActiveOrNonActiveRevisions(false)
    val oldSelectedRevisions = selectedRevisions
    val oldSelectedRows = revisionsTable.getSelectedRows()

    revisionsTableModel.setElements(revisionInfos?.let { ArrayList(it) } ?: ArrayList())
    val rowsToActivate = TIntHashSet()
    // Every row starts active. Only the rows NonActiveRevisionPredicate accepts, built from the previous
    // non-active ids and the old selection, are removed from this set.
    for (row in 0..revisionsTable.getRowCount() - 1) {
      rowsToActivate.add(row)
    }

    // Rows are matched by VCS revision id, not by position, so a revision that moved in the new
    // list keeps its state.
    val nonActiveIds = getRevisionIds(nonActiveRevisions)
    val oldSelectedIds = getRevisionIds(oldSelectedRevisions)
    // Indexes come from positions in revisionInfos and are used as table rows, so the table rows
    // follow that list's order.
    val newNonActiveIndexes: IntArray = computeIndexes(revisionInfos,
      NonActiveRevisionPredicate(nonActiveIds, oldSelectedIds))
    rowsToActivate.removeAll(newNonActiveIndexes)
    revisionsTableModel.setActiveRows(rowsToActivate.toArray())

    // When none of the old selected ids are found, the old row numbers are reused and clamped to
    // the last row; for example, old rows 3 and 7 with five new rows select rows 3 and 4.
    val newSelectedIndexes: IntArray =
      if (oldSelectedIds.isEmpty()) IntArray(0)
      else computeIndexes(revisionInfos, PreviouslySelectedRevisionPredicate(oldSelectedIds))
    if (newSelectedIndexes.isNotEmpty()) {
      for (rowIndex in newSelectedIndexes) {
        revisionsTable.addRowSelectionInterval(rowIndex, rowIndex)
      }
    }
    else if (oldSelectedRows.isNotEmpty() && revisionsTable.getRowCount() > 0) {
      for (row in oldSelectedRows) {
        val indexToSelect = if (row < revisionsTable.getRowCount()) row else revisionsTable.getRowCount() - 1
        revisionsTable.addRowSelectionInterval(indexToSelect, indexToSelect)
      }
    }

    // Missing-revision lookup is asynchronous; its result is cached under the review id and then
    // shown, and an empty or null list hides the notice at once.
    if (revisionInfos != null && revisionInfos.isNotEmpty()) {
      loadNotExistingRevisions(revisionInfos) { revisions ->
        cacheValue(project, review.id, NON_EXISTING_REVISIONS_CACHE_KEY, revisions)
        updateNotExistingRevisions(revisions)
      }
    }
    else {
      updateNotExistingRevisions(emptyList())
    }
  }

  /**
   * Reports commit ids of revisions that have no server revision id and that the revisions cache
   * says do not exist on the server; the consumer gets an empty list when there is no
   * uncommitted-reviews manager, when a non-draft review has no uncommitted part, when there is no
   * connector or when the project id is null or empty.
   */
  private fun loadNotExistingRevisions(revisionInfos: List<VcsRevisionInfo>, consumer: Consumer<List<String>>) {
    val urm = UncommittedReviewsManager.getInstance(project)
    if (urm == null || !draft && urm.getUncommittedPartOfLoadedReview(review.id) == null) {
      consumer.consume(emptyList())
      return
    }

    AuthManager.getUpsourceConnector(project, { connector ->
      if (connector == null) {
        consumer.consume(emptyList())
      }
      else {
        val settings = UpsourceProjectSettings.getInstance(project)
        val projectId = settings?.projectId

        if (projectId == null || projectId.isEmpty()) {
          consumer.consume(emptyList())
        }
        else {
          // The existence checks run on a pooled thread and the result is passed back through
          // invokeLater; if the revisions cache is null, no revision is reported.
          Util.executeOnPooledThread {
            val urc = UpsourceRevisionsCache.getInstance(project)
            val notExistingRevisions = revisionInfos.mapNotNull {
              revisionInfo -> if (revisionInfo.upsourceRevisionId == null && urc != null
                                  && !urc.revisionExistsInUpsource(connector, revisionInfo.vcsRevisionId)) revisionInfo.commitId else null
            }
            Util.invokeLater { consumer.consume(notExistingRevisions) }
          }
        }
      }
    }, false)
  }

  internal fun updateProblemLabel() {
    val problem = problem
    // A null or empty problem hides the label.
    problemLabel.isVisible = problem != null && problem.isNotEmpty()
    problemLabel.text = problem
    updateSouthPanelVisibility()
  }

  /**
   * The panel is hidden first, then shown with the first case that applies: tracked pull request,
   * then the review's branch, then the branch hint; reviews that are not LoadedReview never show
   * it.
   */
  internal fun updateBranchInfoLabel() {
    branchInfoPanel.isVisible = false
    if (review is LoadedReview) {
      val branchByPullRequestId = (review as LoadedReview).branch
      if ((review as LoadedReview).isTrackingPullRequest) {
        branchInfoPane.text = "<html><body>" + UpsourceBundle.message("pull.request.review.notification.label") + "</body></html>"
        branchInfoPanel.isVisible = true
      }
      else if (branchByPullRequestId != null) {
        branchInfoPane.text = "<html><body>" + UpsourceBundle.message("branch.review.notification.label", branchByPullRequestId) + "</body></html>"
        branchInfoPanel.isVisible = true
      }
      else if (branchHint != null) {
        branchInfoPane.text =
          "<html><body>" + UpsourceBundle.message("review.branch.hint.notification.label", branchHint!!) + "</body></html>"
        branchInfoPanel.isVisible = true
      }
    }
    updateSouthPanelVisibility()
  }

  private fun updateNotExistingRevisions(commitIds: List<String>?) {
    if (commitIds != null && commitIds.isNotEmpty()) {
      draftNotificationLabel.isVisible = true

      // Commit ids are shortened and joined with ", "; for example, two ids give "short1, short2".
      val revisionsStr = StringBuilder()
      for (commitId in commitIds) {
        if (revisionsStr.length > 0) {
          revisionsStr.append(", ")
        }
        revisionsStr.append(UpsourceRevisionsUtil.shortenCommitId(commitId))
      }
      val currentReview = review
      // A committed review gets the draft revisions text; a draft gets the branch text when it is
      // an uncommitted branch review and the general draft text otherwise.
      val message = if (!draft) {
        UpsourceBundle.message("draft.revisions.notification", revisionsStr)
      } else if (currentReview is UncommittedReview && currentReview.isBranchReview) {
        UpsourceBundle.message("draft.branch.review.notification", revisionsStr)
      } else {
        UpsourceBundle.message("draft.review.notification", revisionsStr)
      }
      draftNotificationLabel.text = "<html><body>$message</body></html>"
    }
    else {
      draftNotificationLabel.isVisible = false
    }
    updateSouthPanelVisibility()
  }

  /**
   * The bottom strip is shown while any of its three notices is visible; each notice update ends
   * by calling this.
   */
  private fun updateSouthPanelVisibility() {
    southPanel.isVisible = draftNotificationLabel.isVisible || branchInfoPanel.isVisible || problemLabel.isVisible
  }

  /**
   * Updates the empty texts for removed reviews and the branch notice, then refreshes revisions
   * quietly, without the shared indicator or the overlay.
   */
  fun setReview(review: Review) {
    this.review = review
    revisionsTable.emptyText.setText(
      if (isRemovedReview(review)) UpsourceBundle.message("review.removed.empty.text")
      else StatusText.getDefaultEmptyText())
    updateBranchInfoLabel()
    updateChangesBrowserEmptyText()
    requestUpdatingRevisions(false, false)
  }

  /**
   * Only revision and change loading feed the shared indicator; the file-discussions flag is kept
   * apart from it.
   */
  private fun updateProgressIndicator() {
    updateProgressIndicator(revisionUpdatingProgress || changesUpdatingProgress)
  }

  /**
   * Subclasses override this to show the combined loading state somewhere; the panel itself shows
   * nothing here.
   */
  protected open fun updateProgressIndicator(showProgress: Boolean) {
    //by default do nothing
  }

  private fun createPopupActions(): DefaultActionGroup =
    DefaultActionGroup().apply {
      add(OpenReviewRevisionInBrowserAction(this@ReviewChangesPanel))
      add(RemoveRevisionFromReviewAction(this@ReviewChangesPanel))
      add(CopyRevisionNumberAction(this@ReviewChangesPanel))
      add(ShowReviewRevisionInVcsLogAction(this@ReviewChangesPanel))
      add(SelectOnlyRevisionAction(this@ReviewChangesPanel))
      add(CheckoutSelectedRevisionOfReviewAction(this@ReviewChangesPanel))
      add(ShowReviewRevisionDetailsAction(this@ReviewChangesPanel))
    }

  /**
   * Walks rows from last to first, so the result is in reverse table order; active is true for
   * checked rows and false for unchecked ones.
   */
  internal fun getActiveOrNonActiveRevisions(active: Boolean): MutableList<VcsRevisionInfo> {
    val result = ArrayList<VcsRevisionInfo>()
    for (row in (revisionsTableModel.getRowCount() - 1) downTo 0) {
      if (active == revisionsTableModel.isActiveRow(row)) {
        result.add(revisionsTableModel.getElement(revisionsTable.convertRowIndexToModel(row)))
      }
    }
    return result
  }

  /**
   * The flag is raised only when the shared indicator is wanted, so quiet refreshes never turn the
   * indicator on.
   */
  private fun requestUpdatingRevisions(showProgressInCommonIndicator: Boolean, showProgressOnPanel: Boolean) {
    if (!revisionUpdatingProgress && showProgressInCommonIndicator) {
      revisionUpdatingProgress = true
      updateProgressIndicator()
    }

    revisionsUpdater.requestUpdating(Pair.create(showProgressInCommonIndicator, showProgressOnPanel))
  }

  fun requestUpdateFileDiscussions(showProgress: Boolean) {
    if (!fileDiscussionsUpdatingProgress && showProgress) {
      fileDiscussionsUpdatingProgress = true
      updateProgressIndicator()
    }

    fileDiscussionsUpdater.requestUpdating(showProgress)
  }

  /**
   * showProgress only raises the flag; the updater itself receives just the expand flag.
   */
  fun requestUpdateChanges(showProgress: Boolean, expand: Boolean) {
    if (!changesUpdatingProgress && showProgress) {
      changesUpdatingProgress = true
      updateProgressIndicator()
    }

    changesUpdater.requestUpdating(expand)
  }

  /**
   * An error text comes first, then the removed-review text, then the default empty text.
   */
  private fun updateChangesBrowserEmptyText() {
    changesBrowser.viewer.setEmptyText(
      if (changesLoadingErrorMessage.isNotEmpty())
        changesLoadingErrorMessage
      else if (isRemovedReview(review))
        UpsourceBundle.message("review.removed.empty.text")
      else
        StatusText.getDefaultEmptyText())
  }

  fun addListener(listener: Listener) {
    synchronized(listeners) {
      listeners.add(listener)
    }
  }

  fun removeListener(listener: Listener) {
    synchronized(listeners) {
      listeners.remove(listener)
    }
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may add or remove
   * listeners while being notified.
   */
  private fun fireUpdatingFinished() {
    synchronized(listeners) {
      ArrayList<Listener>(listeners)
    }.forEach { it.updatingFinished() }
  }

  /**
   * Child objects are registered with Disposer under this panel and are released with it, so
   * nothing else is needed here.
   */
  override fun dispose() {}

  fun setScrollPaneBorder(border: Border) {
    changesBrowser.viewer.setScrollPaneBorder(border)
  }

  internal var revisionsDisposable: Disposable? = null

  interface Listener {
    fun updatingFinished()
  }

  companion object {
    /**
     * Each key holds a map from review id to a soft reference, so cached entries may be dropped
     * under memory pressure and read back as null.
     */
    internal val REVISIONS_CACHE_KEY = Key.create<MutableMap<String, SoftReference<List<VcsRevisionInfo>>>>("UPSOURCE_REVIEW_REVISIONS_CACHE_KEY")
    private val NON_EXISTING_REVISIONS_CACHE_KEY = Key.create<MutableMap<String, SoftReference<List<String>>>>("UPSOURCE_REVIEW_NON_EXISTING_REVISIONS_CACHE_KEY")
    private val FILE_DISCUSSIONS_CACHE_KEY = Key.create<MutableMap<String, SoftReference<Map<FileIdAndRevisionId, MutableList<Discussion>>>>>("UPSOURCE_REVIEW_FILE_DISCUSSIONS_CACHE_KEY")
    private val CHANGES_CACHE_KEY = Key.create<MutableMap<String, SoftReference<List<ChangeInReview>>>>("UPSOURCE_CHANGES_CACHE_KEY")
    private val LOG = Logger.getInstance(ReviewChangesPanel::class.java)
    /**
     * Colours given as a light and a dark theme pair.
     */
    internal val SUCCESS_COLOR = JBColor(Color(10, 119, 0), Color(98, 151, 85))
    internal val FAILED_COLOR = JBColor(Color(153, 51, 0), Color(209, 103, 90))

    private fun isRemovedReview(review: Review?) =
      review is LoadedReview && review.isRemoved

    /**
     * Builds the set of VCS revision ids; an empty input gives an empty set.
     */
    private fun getRevisionIds(revisions: List<VcsRevisionInfo>) =
      if (revisions.isEmpty()) emptySet()
      else revisions.map { it.vcsRevisionId }.toSet()

    /**
     * Returns the positions in fullList that the predicate accepts; for example, [A, B, C] where B
     * and C are accepted gives [1, 2]; a null or empty list gives an empty array.
     */
    private fun computeIndexes(fullList: List<VcsRevisionInfo>?, accept: (VcsRevisionInfo) -> Boolean): IntArray {
      if (fullList != null && fullList.isNotEmpty()) {
        val indexes = TIntArrayList()
        fullList.forEachIndexed { i, revisionInfo ->
          if (accept(revisionInfo)) {
            indexes.add(i)
          }
        }
        return indexes.toNativeArray()
      }
      return IntArray(0)
    }

    /**
     * Success, failure and in-progress map to their icons; null and any other status get no icon.
     */
    internal fun computeIcon(buildStatus: BuildStatus?): Icon? =
      when (buildStatus) {
        BuildStatus.SUCCESS -> UpsourceIcons.SUCCESS
        BuildStatus.FAILED -> UpsourceIcons.FAILED
        BuildStatus.IN_PROGRESS -> UpsourceIcons.IN_PROGRESS
        else -> null
      }
  }
}
