/*
 * Shows one review as a horizontal splitter, with a changes panel on the first side and an
 * optional feed panel on the second, under a toolbar of review actions, per-role participant
 * avatars, a progress icon and a feed toggle. Three asynchronous sources report completion through
 * someUpdaterFinished: the changes panel, the feed provider and the participants updater. Once
 * none of them is updating, blocks queued by executeWhenEverythingIsLoaded run. Participant data
 * flows from MyParticipantsUpdater into updateParticipants, which rebuilds avatar components and
 * then asks MyAvatarsUpdater to fill in images. For pull or merge request reviews, the
 * mergeability check and the merge run on a pooled thread, and toolbar changes are posted back
 * with Util.invokeLater.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.table.JBTable
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.UpsourceDataKeys
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.CurrentUserInfo
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.ReviewParticipantState
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.feed.FeedUtil
import com.jetbrains.upsource.idea.reviews.LoadedReview
import com.jetbrains.upsource.idea.reviews.LoadedReviewOperationsHandler
import com.jetbrains.upsource.idea.reviews.OpenReviewInBrowserAction
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewAvatarComponent
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler
import com.jetbrains.upsource.idea.reviews.ReviewUtil
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewOperationsHandler
import com.jetbrains.upsource.idea.util.AvatarComponent
import com.jetbrains.upsource.idea.util.AvatarsCache
import com.jetbrains.upsource.idea.util.ListPopupWithProgress
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.ProjectUtilities
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams
import com.jetbrains.upsource.idea.util.Util

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.image.BufferedImage
import java.util.EnumMap

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

import org.jetbrains.annotations.NonNls

/**
 * The type of reviewOperationHandler decides which toolbar actions are created. The review passed
 * in becomes the mutable review property below.
 */
class ReviewDetailsPanel(
  val project: Project,
  review: Review,
  val reviewOperationHandler: ReviewOperationsHandler
) : SimpleToolWindowPanel(true), Disposable {
  /**
   * True for uncommitted reviews. createToolBar adds the remove-draft action only in this case,
   * and only when the handler is not a LoadedReviewOperationsHandler.
   */
  private val draft = reviewOperationHandler is UncommittedReviewOperationsHandler
  /**
   * These are initialised before the init block, which needs participantsUpdater for the first
   * participants request.
   */
  private val participantsUpdater: MyParticipantsUpdater = MyParticipantsUpdater()
  private val avatarsUpdater: MyAvatarsUpdater = MyAvatarsUpdater()

  /**
   * Maps each role to a pair of panels: the whole role panel, including its header button, and the
   * inner panel that holds only avatars. createToolBar refills it, and fillAvatarPanel skips any
   * role missing from it.
   */
  private var participantRole2Panel = EnumMap<ReviewParticipantRole, Pair<JPanel, JPanel>>(ReviewParticipantRole::class.java)
  /**
   * Per role, maps a userId to its avatar component. It is replaced on every updateParticipants
   * call, so updateAvatars only ever touches the components currently on screen.
   */
  private var participantImageIcons = EnumMap<ReviewParticipantRole, MutableMap<String, AvatarComponent>>(ReviewParticipantRole::class.java)

  /**
   * Empty until a participants load hands its result to updateParticipants. computeCurrentUserIds
   * and the add-participant popup read it.
   */
  private var participants: Map<ReviewParticipantRole, List<FullUserInfo>> = emptyMap()
  /**
   * Not vertical, so the two components sit side by side, with 0.7 of the width going to the
   * changes panel at first.
   */
  private val splitter2 = Splitter(false, 0.7f)

  /**
   * Its discussionCount is kept current by the feed listener registered in init.
   */
  private val showHideFeedAction = ShowHideReviewFeedAction(this@ReviewDetailsPanel)

  /**
   * update() is called each time participantsUpdatingProgress changes in this class.
   */
  internal val progressIcon = ReviewDetailsProgressIcon(this@ReviewDetailsPanel)

  /**
   * Blocks deferred until none of the three sources is updating. They are drained and run once in
   * someUpdaterFinished.
   */
  private val activitiesToExecuteWhenEverythingIsLoaded = ArrayList<() -> Unit>()

  /**
   * Set only when a participants refresh asks for progress, and cleared in
   * MyParticipantsUpdater.updatingFinished.
   */
  internal var participantsUpdatingProgress = false
  internal var changesPanelProgress = false
  internal var feedPanelProgress = false

  /**
   * The initializer writes the backing field directly, so the setter does not run during
   * construction, before changesPanel and feedUIProvider are assigned. Later assignments push the
   * review to the feed and the changes panel and reload participants without showing progress.
   */
  var review: Review = review
    set(review) {
      field = review
      feedUIProvider.review = review
      changesPanel.setReview(review)
      requestUpdateParticipants(false)
    }

  /**
   * Every assignment rebuilds the splitter's second side and the borders. Setting it to true also
   * calls show() on the feed UI.
   */
  var isReviewFeedVisible = false
    set(value) {
      field = value
      updateReviewFeedUI()
      if (field) {
        feedUIProvider.feedUI.show()
      }
    }

  private val changesPanel: ReviewChangesPanel
  private val feedUIProvider: ReviewFeedUIProvider
  private val toolbar: ActionToolbar

  init {
    // Changes panel
    changesPanel = ReviewDetailsChangesPanel(review, this, project, reviewOperationHandler)
    // Registered under this panel, so disposing the panel also disposes the changes panel and the
    // progress icon.
    Disposer.register(this@ReviewDetailsPanel, changesPanel)
    Disposer.register(this@ReviewDetailsPanel, this@ReviewDetailsPanel.progressIcon)

    // Completion of a changes reload counts toward the everything-loaded check.
    changesPanel.addListener(object : ReviewChangesPanel.Listener {
      override fun updatingFinished() {
        someUpdaterFinished()
      }
    })

    // Feed panel
    feedUIProvider = ReviewDetailsFeedUIProvider(review, this, project, reviewOperationHandler)
    Disposer.register(this@ReviewDetailsPanel, feedUIProvider)

    // Discussion counts go to the feed toggle action, and feed reload completion counts toward the
    // everything-loaded check.
    feedUIProvider.listener = object : ReviewFeedUIProvider.Listener {
      override fun discussionCountChanged(count: Int) {
        updateDiscussionsCounterLabel(count)
      }

      override fun updatingFinished() {
        someUpdaterFinished()
      }
    }

    // Only the first side is set here. The feed is placed as the second side when
    // isReviewFeedVisible is first assigned.
    splitter2.setFirstComponent(changesPanel)
    setContent(splitter2)

    // The first element is the wrapper panel that gets displayed, and the second is the action
    // toolbar kept for updateToolbar.
    val pair = createToolBar()
    setToolbar(pair.first)
    toolbar = pair.second

    // Builds the role panels with no avatars right away, which hides the authors panel, before the
    // background load with progress starts.
    updateParticipants(emptyMap())
    requestUpdateParticipants(true)
  }

  val revisionsTable: JBTable get() {
    return changesPanel.revisionsTable
  }

  val revisionsTableModel: VcsRevisionsTableModel get() {
    return changesPanel.revisionsTableModel
  }

  /**
   * The feed is shown only when the stored preference is true and the feed has at least one
   * unfiltered item. With the property never set and zero items, the result is false.
   */
  fun resetToDefaults() {
    isReviewFeedVisible = PropertiesComponent.getInstance()
                            .getBoolean(SHOW_FEED_BY_DEFAULT_PROPERTY, true)
                          && feedUIProvider.feedUI.unfilteredItems.size > 0
  }

  /**
   * Dispatch-thread only, because the flags and the pending-block list are read without
   * synchronisation.
   */
  private fun isUpdatingNow(): Boolean {
    Util.assertDispatchThread()
    return changesPanel.isUpdatingNow ||
           feedUIProvider.isUpdatingNow ||
           participantsUpdater.isRunningNow
  }

  /**
   * Any open feed popup is closed before the layout changes. The changes scroll pane gets a right
   * border only when the feed sits next to it.
   */
  private fun updateReviewFeedUI() {
    // close feed popup if any

    val ourFeedPopupInfo = FeedUtil.ourFeedPopupInfo
    if (ourFeedPopupInfo != null) {
      ourFeedPopupInfo.popup.closeOk(null)
    }

    splitter2.setSecondComponent(feedUIProvider.panel)
    feedUIProvider.panel.setVisible(this.isReviewFeedVisible)
    changesPanel.setScrollPaneBorder(IdeBorderFactory.createBorder(SideBorder.LEFT or SideBorder.TOP or (if (isReviewFeedVisible) SideBorder.RIGHT else SideBorder.NONE)))
    feedUIProvider.feedUI.getBaseComponent().setBorder(IdeBorderFactory.createBorder(SideBorder.LEFT or SideBorder.TOP))
  }

  /**
   * Progress is switched on only if asked for and not already on. The update is requested either
   * way, so the review setter passing false refreshes participants silently.
   */
  private fun requestUpdateParticipants(showProgress: Boolean) {
    if (!participantsUpdatingProgress && showProgress) {
      participantsUpdatingProgress = true
      progressIcon.update()
    }
    participantsUpdater.requestUpdating(showProgress)
  }

  /**
   * Builds the header as a left flow of the action toolbar and the three participant role panels,
   * with an east panel holding the progress icon and the feed toggle.
   */
  private fun createToolBar(): Pair<JComponent, ActionToolbar> {
    val mainPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

    val group = DefaultActionGroup()
    group.add(EditReviewAction(this@ReviewDetailsPanel))
    // Close/reopen, accept and reject exist only for loaded reviews. The merge action is added
    // only when the review tracks a pull request.
    if (reviewOperationHandler is LoadedReviewOperationsHandler) {
      group.add(CloseOrReopenReviewAction(reviewOperationHandler) { ReviewPropertyReference(this).get() as Review })
      group.add(AcceptOrResumeReviewAction(this@ReviewDetailsPanel))
      group.add(RejectReviewAction(this@ReviewDetailsPanel))
      if (review.isTrackingPullRequest) {
        // The controller starts with visible and enabled both false. The asynchronous mergeability
        // check sets them later.
        val controller = MyMergePullOrMergeRequestActionController()
        group.add(MergePullOrMergeRequestAction(controller))
        checkPullOrMergeRequestMergeable(controller)
      }
    }
    else if (draft) {
      group.add(RemoveDraftReviewAction(this@ReviewDetailsPanel))
    }
    group.add(OpenReviewInBrowserAction())
    group.add(SelectAllRevisionsAction(this@ReviewDetailsPanel))
    group.add(UnselectAllRevisionsAction(this@ReviewDetailsPanel))
    group.add(CheckoutTopRevisionOfReviewAction(changesPanel))
    group.add(Separator())

    val toolbar = ActionManager.getInstance()
      .createActionToolbar("unknown", group, true)
    // Actions resolve their data context against this panel, so getData below supplies the review
    // to them.
    toolbar.targetComponent = this@ReviewDetailsPanel
    val mainToolbar = toolbar.component
    val toolbarWrapper = JPanel(BorderLayout())
    toolbarWrapper.add(mainToolbar, BorderLayout.CENTER)
    toolbarWrapper.border = EmptyBorder(3, 0, 3, 0)
    mainPanel.add(toolbarWrapper)

    // Reset before the three role panels below register themselves through
    // createParticipantsPerRolePanel.
    participantRole2Panel = EnumMap<ReviewParticipantRole, Pair<JPanel, JPanel>>(ReviewParticipantRole::class.java)

    val participantsPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    participantsPanel.add(createParticipantsPerRolePanel(UpsourceBundle.message("authors"), ReviewParticipantRole.AUTHOR))
    participantsPanel.add(createParticipantsPerRolePanel(UpsourceBundle.message("reviewers"), ReviewParticipantRole.REVIEWER))
    participantsPanel.add(createParticipantsPerRolePanel(UpsourceBundle.message("watchers"), ReviewParticipantRole.WATCHER))
    mainPanel.add(participantsPanel)

    // A separate toolbar for the feed toggle. It reserves no space for the auto-popup icon, so it
    // stays tight against the right edge.
    val rightToolbar = ActionManager.getInstance().createActionToolbar("unknown", DefaultActionGroup(showHideFeedAction), true)
    rightToolbar.setReservePlaceAutoPopupIcon(false)
    rightToolbar.targetComponent = this@ReviewDetailsPanel
    val rightPanel = JPanel()
    rightPanel.layout = BoxLayout(rightPanel, BoxLayout.X_AXIS)
    rightPanel.border = IdeBorderFactory.createEmptyBorder(3, 0, 3, 3)
    val progressIconWrapper = NonOpaquePanel(progressIcon)
    progressIconWrapper.border = IdeBorderFactory.createEmptyBorder(0, 0, 0, 3)
    rightPanel.add(progressIconWrapper)
    rightPanel.add(rightToolbar.component)


    val panel = JPanel(BorderLayout())
    panel.border = IdeBorderFactory.createEmptyBorder(3, 0, 3, 0)
    panel.add(mainPanel, BorderLayout.CENTER)
    panel.add(rightPanel, BorderLayout.EAST)
    return Pair.create(panel, toolbar)
  }

  /**
   * Runs only when a connector is available without forcing authorisation. ProjectUtilities picks
   * the GitHub-style or GitLab-style callback from the project URL check.
   */
  private fun checkPullOrMergeRequestMergeable(controller: MyMergePullOrMergeRequestActionController) {
    executePullOrMergeRequestRequest(false) { connector, projectId, url, branch ->
      ProjectUtilities.checkGithubOrGitlabIntegrationAvailable(connector, projectId, url,
                                                               CheckPullRequestMergeableCallback(this, controller, connector, projectId, branch),
                                                               CheckMergeRequestMergeableCallback(this, controller, connector, projectId, branch))
    }
  }

  /**
   * Silently does nothing when there is no branch, no settings, an empty URL or no project id, or
   * when no connector is returned. force is false for the background check and true when the user
   * merges.
   */
  private fun executePullOrMergeRequestRequest(force: Boolean, execute: (UpsourceConnector, String, String, String) -> Unit) {
    val branch = review.branch ?: return
    val settings = UpsourceProjectSettings.getInstance(project) ?: return
    val url = settings.upsourceUrl
    if (url.isNullOrEmpty()) return
    val projectId = settings.projectId ?: return
    AuthManager.getUpsourceConnector(project, { connector ->
      if (connector != null) {
        Util.executeOnPooledThread {
          execute(connector, projectId, url, branch)
        }
      }
      }, force)
  }

  /**
   * For pull requests, the performer opens the pull-request merge dialog with a merge-method
   * selector.
   */
  internal fun checkPullRequestMergeable(controller: MyMergePullOrMergeRequestActionController,
                                         connector: UpsourceConnector,
                                         projectId: String,
                                         branch: String) {
    checkPullOrMergeRequestMergeable(controller, connector, projectId, branch,
                                     UpsourceBundle.message("merge-pull-or-merge-request-action.description.mergeable-pull-request"),
                                     UpsourceBundle.message("merge-pull-or-merge-request-action.description.not-mergeable-pull-request")) {
      showMergePullRequestDialog(controller)
    }
  }

  /**
   * For merge requests, the performer opens the merge dialog without a merge-method selector.
   */
  internal fun checkMergeRequestMergeable(controller: MyMergePullOrMergeRequestActionController,
                                          connector: UpsourceConnector,
                                          projectId: String,
                                          branch: String) {
    checkPullOrMergeRequestMergeable(controller, connector, projectId, branch,
                                     UpsourceBundle.message("merge-pull-or-merge-request-action.description.mergeable-merge-request"),
                                     UpsourceBundle.message("merge-pull-or-merge-request-action.description.not-mergeable-merge-request")) {
      showMergeMergeRequestDialog(controller)
    }
  }

  /**
   * Makes blocking connector calls and touches Swing state only inside Util.invokeLater. Errors
   * are logged through LOG, and a null result simply ends the check.
   */
  private fun checkPullOrMergeRequestMergeable(controller: MyMergePullOrMergeRequestActionController,
                                               connector: UpsourceConnector,
                                               projectId: String,
                                               branch: String,
                                               mergeableDescription: String,
                                               notMergeableDescription: String,
                                               performer: () -> Unit) {
    val throwableConsumer = LoggingThrowableConsumer(LOG)
    val currentUserInfo = connector.getCurrentUserInfo(throwableConsumer)
    val codeContributePermissionsInProjects = currentUserInfo?.codeContributePermissionsInProjects
    // Users without code-contribute permission in this project never see the merge action.
    if (codeContributePermissionsInProjects == null || !codeContributePermissionsInProjects.contains(projectId)) {
      return
    }

    val response = connector.client.revisionsClient.findPullRequest(projectId, branch, throwableConsumer) ?: return
    // The action appears only for an unmerged request whose head is known and is the Upsource
    // head. enabled then mirrors isMergeable, and the description explains which case applies.
    if (response.headName != null && response.isUpsourceHead && !response.isMerged) {
      val mergeable = response.isMergeable
      Util.invokeLater {
        controller.visible = true
        controller.enabled = mergeable
        if (mergeable) {
          controller.description = mergeableDescription
        }
        else {
          controller.description = notMergeableDescription
        }
        controller.performer = performer
        updateToolbar()
      }
    }
  }

  /**
   * Forces actions to re-read controller state at once. revalidate and repaint then account for
   * the merge button appearing.
   */
  internal fun updateToolbar() {
    toolbar.updateActionsImmediately()
    revalidate()
    repaint()
  }

  private fun showMergePullRequestDialog(controller: MyMergePullOrMergeRequestActionController) {
    showMergePullOrMergeRequestDialog(UpsourceBundle.message("merge-pull-or-merge-request-dialog.title.merge-pull-request"),
                                      true) { commitMessage, mergeMethod ->
      mergePullRequest(commitMessage, mergeMethod, controller)
    }
  }

  private fun showMergeMergeRequestDialog(controller: MyMergePullOrMergeRequestActionController) {
    showMergePullOrMergeRequestDialog(UpsourceBundle.message("merge-pull-or-merge-request-dialog.title.merge-merge-request"),
                                      false) { commitMessage, mergeMethod ->
      mergeMergeRequest(commitMessage, mergeMethod, controller)
    }
  }

  private fun showMergePullOrMergeRequestDialog(title: String,
                                                showMergeMethodSelector: Boolean,
                                                merge: (String, String) -> Unit) {
    // The warning is shown only for incomplete reviews. The default message is the review id, a
    // space and the title, or just the id and a space when the title is null.
    val warning = if (review.isIncomplete) UpsourceBundle.message("merge-pull-or-merge-request-dialog.warning-template", review.id) else null
    val dialog = MergePullOrMergeRequestDialog(project, title, warning, review.id + " " + review.title.orEmpty(), showMergeMethodSelector)
    // Merging happens only if the dialog is confirmed with OK.
    if (dialog.showAndGet()) {
      merge(dialog.commitMessageText, dialog.mergeMethodValue)
    }
  }

  /**
   * GitHub-flavoured messages and the GitHub missing-token notification.
   */
  private fun mergePullRequest(commitMessage: String, mergeMethod: String, controller: MyMergePullOrMergeRequestActionController) {
    mergePullOrMergeRequest(commitMessage, mergeMethod,
                            controller, PullRequestMergedMessage, PullRequestMergeFailedMessage) {
      ProjectUtilities.notifyNoGithubToken(project, it)
    }
  }

  /**
   * GitLab-flavoured messages and the GitLab missing-token notification.
   */
  private fun mergeMergeRequest(commitMessage: String, mergeMethod: String, controller: MyMergePullOrMergeRequestActionController) {
    mergePullOrMergeRequest(commitMessage, mergeMethod,
                            controller, MergeRequestMergedMessage, MergeRequestMergeFailedMessage) {
      ProjectUtilities.notifyNoGitlabToken(project, it)
    }
  }

  private fun mergePullOrMergeRequest(commitMessage: String,
                                      mergeMethod: String,
                                      controller: MyMergePullOrMergeRequestActionController,
                                      composeContentWhenSuccess: (String?) -> String,
                                      composeContentWhenError: (String) -> String,
                                      notifyNoToken: (String) -> Unit) {
    // Forces connector acquisition, so the user can be asked to authorise, then runs the merger on
    // a pooled thread.
    executePullOrMergeRequestRequest(true,
                                     PullOrMergeRequestMerger(commitMessage, mergeMethod, this,
                                                                                      composeContentWhenSuccess, composeContentWhenError, notifyNoToken,
                                                                                      controller))
  }

  internal fun reportMergePullOrMergeRequestError(reason: String, composeContent: (String) -> String) {
    // The notification body comes from the caller's composer applied to the failure reason.
    Util.reportNotification(project, "Upsource Request Error", composeContent(reason), NotificationType.ERROR)
  }

  /**
   * Each role panel holds a header button followed by an avatars panel. The avatars get a 7px top
   * inset to line up with the button text, and the whole role panel gets a 10px gap on the right.
   */
  private fun createParticipantsPerRolePanel(title: String, role: ReviewParticipantRole): JPanel {
    val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    panel.add(createRoleHeaderButton(title, role))

    val imagesPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    imagesPanel.border = IdeBorderFactory.createEmptyBorder(7, 0, 0, 0)
    panel.add(imagesPanel)

    participantRole2Panel[role] = Pair.create(panel, imagesPanel)
    panel.border = IdeBorderFactory.createEmptyBorder(0, 0, 0, 10)
    return panel
  }

  /**
   * Empty icons in every state make the button show text only. The authors header is disabled and
   * gets no tooltip description.
   */
  private fun createRoleHeaderButton(title: String, role: ReviewParticipantRole): ActionButtonWithText {
    val presentation = Presentation(title + ":")
    presentation.icon = EmptyIcon.ICON_0
    presentation.disabledIcon = EmptyIcon.ICON_0
    presentation.hoveredIcon = EmptyIcon.ICON_0
    presentation.selectedIcon = EmptyIcon.ICON_0
    val actionText = "Add/Remove " + StringUtil.capitalize(role.toString())
    val enabled = role != ReviewParticipantRole.AUTHOR
    presentation.isEnabled = enabled
    if (enabled) {
      presentation.description = actionText
    }
    // The action needs the button, but the button is built from the action, so a Ref is filled in
    // right after construction.
    val buttonRef = Ref.create<ActionButtonWithText>()
    val button = RoleHeaderButton(
      presentation,
      AddOrRemoveParticipantsAction(enabled, role, this, buttonRef, actionText),
      ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    )
    buttonRef.set(button)
    return button
  }

  /**
   * Gives up when the project id is missing or empty. The popup opens below the button and
   * receives the ids of current members of that role; a role with no list becomes an empty set.
   */
  internal fun showChooseNewParticipantPopup(connector: UpsourceConnector,
                                             button: ActionButtonWithText,
                                             role: ReviewParticipantRole,
                                             title: String) {
    val settings = UpsourceProjectSettings.getInstance(project)
    val projectId = settings?.projectId
    if (projectId.isNullOrEmpty()) return

    val point = RelativePoint.getSouthWestOf(button)
    val participantsInfo = ContainerUtil.notNullize(participants[role]).map { it.userId }.toSet()
    val popup : ListPopupWithProgress<*> = ParticipantsListPopup(project, projectId, connector, review, role, title, participantsInfo)
    popup.show(project, point)
  }

  /**
   * Snapshots and clears the queue before running it, so a block that queues more work does not
   * change the list being iterated.
   */
  private fun someUpdaterFinished() {
    Util.assertDispatchThread()
    if (!isUpdatingNow()) {
      val activities = activitiesToExecuteWhenEverythingIsLoaded.map {it}
      activitiesToExecuteWhenEverythingIsLoaded.clear()
      for (runnable in activities) {
        runnable()
      }
    }
  }

  /**
   * Runs the block at once when nothing is loading. Otherwise it is queued until the last running
   * source reports completion.
   */
  fun executeWhenEverythingIsLoaded(block: () -> Unit) {
    Util.assertDispatchThread()
    if (!isUpdatingNow()) {
      block()
    } else {
      activitiesToExecuteWhenEverythingIsLoaded.add(block)
    }
  }

  /**
   * The REVIEW key returns the current review. Anything else goes to the changes browser first,
   * then to the superclass.
   */
  public override fun getData(@NonNls dataId: String): Any? {
    if (UpsourceDataKeys.REVIEW == DataKey.create<Review>(dataId)) {
      return review
    }
    var data = changesPanel.changesBrowser.getData(dataId)

    if (data == null) {
      data = super.getData(dataId)
    }
    return data
  }

  /**
   * Collects the distinct non-empty avatar URLs of all participants. Cached images are applied at
   * once and the rest are loaded in the background. runAfter runs after that load, or immediately
   * when everything was cached.
   */
  private inner class MyAvatarsUpdater : SimpleUpdaterWithoutParams(this@ReviewDetailsPanel, this@ReviewDetailsPanel) {
    override fun performUpdate(runAfter: Runnable) {
      val urls = HashSet<String>()
      for (userInfos in participants.values) {
        userInfos.forEach {
          val url = it.avatarUrl
          if (url != null && !url.isEmpty()) {
            urls.add(url)
          }
        }
      }
      val avatarsFromCache = AvatarsCache.getCachedAvatars(urls, ReviewAvatarComponent.AVATAR_SIZE)
      updateAvatars(avatarsFromCache)
      // Cache keys are url-and-size pairs, so only the URL part is subtracted from the set of
      // still-needed URLs.
      urls.removeAll(avatarsFromCache.keys.map { it.first }.distinct())
      if (!urls.isEmpty()) {
        AvatarsCache.loadAvatarsInBackground(urls,
                                             { urlAndSize2Image ->
                                               updateAvatars(urlAndSize2Image)
                                               runAfter.run()
                                             }, ReviewAvatarComponent.AVATAR_SIZE)
      } else {
        runAfter.run()
      }
    }

    /**
     * Matches an image by role, userId and (avatarUrl, AVATAR_SIZE). Participants with no URL, no
     * current component or no matching image are skipped.
     */
    private fun updateAvatars(urlAndSize2Image: Map<Pair<String, Int>, BufferedImage>) {
      for ((role, infos) in participants) {
        for (info in infos) {
          val userId = info.userId;
          val avatarUrl = info.avatarUrl
          if (avatarUrl == null) continue

          val imageIcons = participantImageIcons[role] ?: continue

          val avatar = imageIcons[userId] ?: continue

          val image = urlAndSize2Image[Pair.create(avatarUrl, ReviewAvatarComponent.AVATAR_SIZE)] ?: continue

          avatar.setImage(image)
        }
      }
    }
  }

  /**
   * A null map is treated as empty. Avatar loading is requested only when at least one role has
   * entries.
   */
  internal fun updateParticipants(newParticipants: Map<ReviewParticipantRole, List<FullUserInfo>>?) {
    participantImageIcons = EnumMap<ReviewParticipantRole, MutableMap<String, AvatarComponent>>(ReviewParticipantRole::class.java)
    participants = newParticipants ?: emptyMap()

    for (value in ReviewParticipantRole.values()) {
      fillAvatarPanel(value)
    }

    if (!participants.isEmpty()) {
      avatarsUpdater.requestUpdating()
    }
  }

  fun requestFocusToFeed() {
    feedUIProvider.feedUI.requestFocusToFeed()
  }

  /**
   * Clears and refills the avatars for one role, skipping users with an empty id. The authors
   * panel is hidden when it ends up empty; other roles stay visible so their add/remove header is
   * still reachable.
   */
  private fun fillAvatarPanel(role: ReviewParticipantRole) {
    val mainAndImagesPanel = participantRole2Panel[role] ?: return
    val panel = mainAndImagesPanel.first
    val imagesPanel = mainAndImagesPanel.second
    val userInfos = participants[role] ?: emptyList()

    imagesPanel.removeAll()
    for (info in userInfos) {
      val userId = info.userId;
      if (userId.isEmpty()) continue

      // A role's map is created only when its first user with a non-empty id is seen, so roles
      // without such users have no entry.
      val imageIcons = participantImageIcons[role] ?: HashMap()
      if (!participantImageIcons.containsKey(role)) {
        participantImageIcons[role] = imageIcons
      }

      val label = createParticipantAvatarComponent(role, info)
      imageIcons[userId] = label

      val wrapper = NonOpaquePanel(label)
      wrapper.border = IdeBorderFactory.createEmptyBorder(0, 0, 0, 5)
      imagesPanel.add(wrapper)
    }
    panel.isVisible = role != ReviewParticipantRole.AUTHOR || imagesPanel.componentCount > 0
    imagesPanel.revalidate()
    imagesPanel.repaint()
  }

  /**
   * Each avatar starts with the default image until updateAvatars replaces it. Online status is
   * passed as null for the current user. Only non-author avatars get a hand cursor and a click
   * listener.
   */
  private fun createParticipantAvatarComponent(role: ReviewParticipantRole, participant: FullUserInfo): ReviewAvatarComponent {
    val defaultImage = AvatarsCache.getInstance().getDefaultAvatar(ReviewAvatarComponent.AVATAR_SIZE, ReviewAvatarComponent.AVATAR_SIZE)
    val userId = participant.userId;
    val label = ReviewAvatarComponent(review, participant.name, userId, role, defaultImage,
                                      if (participant.isMe) null else participant.isOnline)
    if (role != ReviewParticipantRole.AUTHOR) {
      label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      ParticipantAvatarClickListener(label, participant, this, role, userId).installOn(label)
    }
    return label
  }

  /**
   * Forces connector acquisition, then runs RemoveParticipantTask under modal-less progress titled
   * with the review id. Nothing happens when no connector is returned.
   */
  fun removeParticipantUnderProgress(role: ReviewParticipantRole, userId: String) {
    AuthManager.getUpsourceConnector(project, { connector ->
      if (connector != null) {
        val progressText = UpsourceBundle.message("update.review.progress", review.id)
        Util.runUnderProgress(project, ProgressMode.DEAF, progressText,
                              RemoveParticipantTask(this, connector, role, userId))
      }
    }, true)
  }

  fun updateDiscussionsCounterLabel(discussionsCount: Int) {
    showHideFeedAction.discussionCount = discussionsCount
  }

  /**
   * Without a connector the update finishes at once through runAfter. Otherwise
   * LoadParticipantsTask runs in the background and is given this updater and runAfter.
   */
  internal inner class MyParticipantsUpdater : SimpleUpdaterWithoutParams(this@ReviewDetailsPanel, this@ReviewDetailsPanel) {
    override fun performUpdate(runAfter: Runnable) {
      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null) {
          runAfter.run()
        }
        else {
          Util.runInBackground(project, LoadParticipantsTask(this@ReviewDetailsPanel, connector, this@MyParticipantsUpdater, runAfter))
        }
      }, true)
    }

    /**
     * Clears the participants progress flag, refreshes the icon, and counts toward the
     * everything-loaded check.
     */
    override fun updatingFinished() {
      participantsUpdatingProgress = false
      progressIcon.update()
      someUpdaterFinished()
    }

    /**
     * False for missing user info or a missing project id. Otherwise true only if the project id
     * is among the user's admin projects.
     */
    fun isProjectAdmin(info: CurrentUserInfo?): Boolean {
      if (info == null) {
        return false
      }
      val settings = UpsourceProjectSettings.getInstance(project)
      val projectId = settings?.projectId
      return projectId != null && info.adminPermissionsInProjects.contains(projectId)
    }
  }

  /**
   * Non-loaded reviews are never complete. Otherwise the result is true if any id counted as the
   * current user has an ACCEPTED or REJECTED reviewer state.
   */
  fun isReviewCompleted(): Boolean {
    val loadedReview = review as? LoadedReview ?: return false

    val currentUserIds = ReviewUtil.computeCurrentUserIds(participants)
    // we should check every user may be?
    val states = currentUserIds.map { loadedReview.getParticipantState(it, ReviewParticipantRole.REVIEWER) }
    return states.any { it == ReviewParticipantState.ACCEPTED || it == ReviewParticipantState.REJECTED }
  }

  /**
   * A closed review gives false. Otherwise the result is true when any current user id appears
   * among the review's reviewers.
   */
  fun isCompletedActionAvailable(): Boolean {
    if (review.isClosed) {
      return false
    }

    val reviewers = review.participants[ReviewParticipantRole.REVIEWER]
    if (reviewers != null) {
      val currentUserIds = ReviewUtil.computeCurrentUserIds(participants)
      // we should check every user may be?
      if (currentUserIds.any { reviewers.contains(it) }) {
        return true
      }
    }
    return false
  }

  /**
   * Children registered with Disposer in init are disposed through that registration.
   */
  override fun dispose() {
  }

  var isProjectAdmin: Boolean = false

  /**
   * Holds the merge action's state. perform requires performer to have been assigned, which
   * happens in the same step that makes the action visible.
   */
  internal inner class MyMergePullOrMergeRequestActionController : MergePullOrMergeRequestAction.Controller {
    override var visible = false
    override var enabled = false
    override var description: String = ""
    var performer: (() -> Unit)? = null

    override fun perform() {
      performer!!.invoke()
    }
  }

  /**
   * LOG backs the throwable consumer in the mergeability check. The property key stores whether
   * the feed is shown by default.
   */
  companion object {
    internal val LOG = Logger.getInstance(ReviewDetailsPanel::class.java)

    @NonNls
    const val SHOW_FEED_BY_DEFAULT_PROPERTY = "UPSOURCE_REVIEW_FEED_VISIBLE"
  }
}
