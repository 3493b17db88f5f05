/*
 * Adds a VCS log action that shows the Upsource discussions of a selected revision in a popup, and
 * marks the action icon with a cached discussion count. On every update, the action checks the
 * server API version, overlays the stored count for the first selected commit, and queues that
 * commit in project user data. A shared 500 ms delayed timer then drains the queued providers of
 * all open projects and loads their counts in the background. On perform, showPopup builds a
 * MyPopupComponent inside a feed popup, and computeRevisionAndInitialize resolves the connector
 * before filling the feed. Comment events then drive MyUpdater, which reloads items through
 * loadFeedItems and createFeedItems.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.LayeredIcon
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.StatusText
import com.intellij.vcs.log.VcsFullCommitDetails
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.DiscussionInFile
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.client.UpsourceRevisionDiscussionCountCache
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor
import com.jetbrains.upsource.idea.events.RevisionCommentsEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventListener
import com.jetbrains.upsource.idea.events.UpsourceEventsManager
import com.jetbrains.upsource.idea.feed.DiscussionFeedItem
import com.jetbrains.upsource.idea.feed.DiscussionFeedItemType
import com.jetbrains.upsource.idea.feed.DiscussionInFeedDescriptor
import com.jetbrains.upsource.idea.feed.FeedContext
import com.jetbrains.upsource.idea.feed.FeedItem
import com.jetbrains.upsource.idea.feed.FeedItemType
import com.jetbrains.upsource.idea.feed.FeedPopupInfo
import com.jetbrains.upsource.idea.feed.FeedUI
import com.jetbrains.upsource.idea.feed.FeedUtil
import com.jetbrains.upsource.idea.ui.TextIcon
import com.jetbrains.upsource.idea.util.InPopupProgressIndicator
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.VcsLogActionBase
import com.jetbrains.upsource.idea.vcs.support.DvcsSupport
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

import icons.UpsourceIcons

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.JPanel

/**
 * Action entry points: doUpdate keeps the presentation and the discussion count badge current, and
 * doActionPerformed opens the popup. The companion object holds the shared count loading state and
 * the feed loading helpers.
 */
class ShowRevisionDiscussionsAction : VcsLogActionBase(UpsourceBundle.message("show.revision.discussions.action.text"), UpsourceBundle.message("show.revision.discussions.action.description"), null, false) {
  /**
   * Opens the popup and starts resolving the revision. If showPopup returns null because no popup
   * could be shown, the safe call skips initialization entirely.
   */
  override fun doActionPerformed(e: AnActionEvent, project: Project, projectId: String,
                                 commitsProvider: () -> List<VcsRevisionFullInfo>) {
    // The popup is positioned relative to a tool window, so without one in the data context
    // nothing happens; doUpdate also disables the action in that case.
    val toolWindow = PlatformDataKeys.TOOL_WINDOW.getData(e.dataContext) ?: return

    showPopup(project, projectId, toolWindow)?.computeRevisionAndInitialize(commitsProvider)
  }

  /**
   * Runs on every presentation refresh, so it only reads cached counts and queues work; the actual
   * server call for counts happens later on the timer.
   */
  override fun doUpdate(e: AnActionEvent, project: Project?, selectedDetails: List<VcsFullCommitDetails>?, changeLists: Array<ChangeList>?) {
    super.doUpdate(e, project, selectedDetails, changeLists)

    // Resolves to false when there is no project, no AuthManager, no connector, or a server below
    // the required API version; in all these cases the action is hidden.
    val isSupportedByServer = project?.let {
      AuthManager.getInstance(it)?.compute({ connector -> connector != null && isSupportedByServer(connector) }) ?: false
    } ?: false

    e.presentation.isVisible = isSupportedByServer

    // Keeps any disabled state set by the base class, and additionally requires server support and
    // a tool window in the context.
    e.presentation.isEnabled = e.presentation.isEnabled && isSupportedByServer && PlatformDataKeys.TOOL_WINDOW.getData(e.dataContext) != null

    // Only the place "Vcs.Log.ContextMenu" gets the first text; every other place, such as a
    // toolbar, gets the alternate message.
    e.presentation.text = if (e.place == "Vcs.Log.ContextMenu") UpsourceBundle.message("show.revision.discussions.action.text")
    else UpsourceBundle.message("show.revision.discussions.action.text1")

    val baseIcon = UpsourceIcons.COMMENT
    e.presentation.icon = baseIcon

    // Only the first selected commit is considered, both for the badge and for queuing a count
    // load.
    if (selectedDetails != null && selectedDetails.isNotEmpty() && project != null) {
      val vcsRevInfo = DvcsSupport.toFullRevisionInfos(selectedDetails).first()
      val component = e.getData(PlatformDataKeys.CONTEXT_COMPONENT)
      val computedDiscussionCounts = project.getUserData(DISCUSSION_COUNTS_FOR_COMMITS_KEY) ?: emptyList()
      // A commit with no cached entry counts as 0, which leaves the plain comment icon in place.
      val discussionCount = computedDiscussionCounts.firstOrNull { it.first == vcsRevInfo.vcsRevisionId }?.second ?: 0

      // With a count of 3, for example, the icon becomes two layers: the comment icon, plus the
      // text "3" drawn at the icon's height.
      if (component != null && discussionCount > 0) {
        val icon = LayeredIcon(2)
        icon.setIcon(baseIcon, 0)
        val font = TextIcon.calculateFont(component, baseIcon.iconHeight)
        val s = discussionCount.toString()
        // The text layer is one pixel wider than the rendered string and starts at iconWidth - 1,
        // so it sits right after the comment icon with a one-pixel overlap.
        icon.setIcon(TextIcon(component.getFontMetrics(font).stringWidth(s) + 1, baseIcon.iconHeight, s, font), 1,
                     baseIcon.iconWidth - 1, 0)

        e.presentation.icon = icon
      }

      // Overwrites any earlier queued provider, so only the most recent selection per project is
      // waiting when the timer fires.
      project.putUserData(COMMITS_PROVIDER_TO_LOAD_DISCUSSIONS_KEY, SingleRevisionCommitsProvider(vcsRevInfo))

      // Schedules a load only if none is pending; repeated updates within the interval reuse the
      // same scheduled run.
      startDiscussionsLoadingTimerIfNecessary()
    }
  }

  /**
   * Popup content: a toolbar with a progress icon on top, and the feed list over a status text
   * area in the center. The popup field must be set (showPopup does this) before initialize,
   * computeRevisionAndInitialize or any update runs, because those dereference it.
   */
  class MyPopupComponent(val project: Project, val projectId: String) : JPanel(BorderLayout()), Disposable {
    val feedUI: MyFeedUI
    val progressIcon: AsyncProcessIcon
    @JvmField
    internal val updater: MyUpdater
    var popup: JBPopup? = null
    var statusText: StatusText? = null

    init {
      // The updater is built first and receives this component, so event listeners registered
      // later can request updates through it.
      this.updater = MyUpdater(this)
      this.feedUI = MyFeedUI(project)
      this.progressIcon = AsyncProcessIcon("Upsource Revision Discussions Updating Progress")

      // Stays hidden until a progress indicator drives it during loading.
      progressIcon.isVisible = false

      val topPanel = JPanel(BorderLayout())
      topPanel.add(feedUI.toolbar, BorderLayout.CENTER)
      topPanel.add(progressIcon, BorderLayout.EAST)
      topPanel.border = IdeBorderFactory.createEmptyBorder(0, 0, 0, 3)
      add(topPanel, BorderLayout.NORTH)

      feedUI.baseComponent.border = IdeBorderFactory.createBorder(2)

      val centerPanel = StatusTextPanel(this, BorderLayout())

      // Status text is drawn over the center panel; showErrorInPopup replaces it with error
      // messages.
      statusText = NonEmptyStatusText(centerPanel)
      statusText!!.setText("")

      centerPanel.add(feedUI.baseComponent, BorderLayout.CENTER)
      add(centerPanel, BorderLayout.CENTER)


      // Ties the feed UI and progress icon to this component's lifetime, which showPopup in turn
      // ties to the popup.
      Disposer.register(this, feedUI)
      Disposer.register(this, progressIcon)

      // Escape closes the popup, unless another handler has already consumed the key.
      feedUI.contentPanel.addKeyListener(object : KeyAdapter() {
        public override fun keyPressed(e: KeyEvent) {
          if (e.isConsumed) {
            return
          }

          if (e.keyCode == KeyEvent.VK_ESCAPE) {
            if (popup != null) {
              popup!!.cancel()
            }
          }
        }
      })
    }

    /**
     * The cast requires the popup to be an AbstractPopup; the caption shows the shortened revision
     * id after the title.
     */
    fun initialize(revisionId: String, feedItems: List<FeedItem>) {
      (popup as AbstractPopup).setCaption(UpsourceBundle.message("revision.discussions.popup.title") + " " + UpsourceRevisionsUtil.shortenRevisionId(revisionId))

      // Must precede subscribing, since event listeners trigger MyUpdater, which reads revisionId
      // with a non-null assertion.
      feedUI.revisionId = revisionId
      subscribeToEvents(revisionId)
      feedUI.setFeedItems(feedItems)
    }

    /**
     * The connector is resolved asynchronously. A missing connector or an unsupported server ends
     * with an error shown in the popup instead of loading.
     */
    fun computeRevisionAndInitialize(commitsProvider: () -> List<VcsRevisionFullInfo>) {

      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null) {
          showErrorInPopup(UpsourceBundle.message("cannot.connect.to.upsource.error"))
          return@getUpsourceConnector
        }

        if (!isSupportedByServer(connector)) {
          showErrorInPopup(UpsourceBundle.message("feature.not.supported.by.upsource"))
          return@getUpsourceConnector
        }

        // Skips the background task when the project closed while the connector was being
        // resolved.
        if (!project.isDisposed) {
          Util.runProcessWithProgressAsynchronously(ComputeRevisionAndInitializeTask(commitsProvider, connector, this, project),
                                                    InPopupProgressIndicator(this.popup!!, progressIcon, ModalityState.defaultModalityState()))
        }
      }, ProgressMode.DEAF, true)
    }

    /**
     * Repaints the whole component so the new status text shows at once.
     */
    internal fun showErrorInPopup(text: String) {
      statusText!!.setText(text)
      this.repaint()
    }

    override fun dispose() {

    }

    /**
     * Both listeners pass this component as their parent disposable, so they are registered for
     * this popup's lifetime.
     */
    private fun subscribeToEvents(revisionId: String) {
      val uem = UpsourceEventsManager.getInstance(project)
      // File comment events for this revision, with null for the other descriptor fields, and
      // resubscription both trigger a reload, so missed events are covered by a fresh load.
      uem!!.addListener(FileCommentsEventDescriptor(null, revisionId, null), object : UpsourceEventListener<Void> {
        override fun onEventTriggered(data: Void?) {
          updater.requestUpdating()
        }

        override fun onResubscribed() {
          updater.requestUpdating()
        }
      }, this)

      // Revision-level comment events reload the feed, but resubscription here does nothing,
      // because the file comments listener already reloads on resubscription.
      uem.addListener(RevisionCommentsEventDescriptor(revisionId), object : UpsourceEventListener<Void> {
        override fun onEventTriggered(data: Void?) {
          updater.requestUpdating()
        }

        override fun onResubscribed() {

        }
      }, this)
    }

  }

  /**
   * Reloads the feed for the component's current revision whenever an update is requested.
   */
  internal class MyUpdater(val component: MyPopupComponent) : SimpleUpdaterWithoutParams(component, null) {

    override fun performUpdate(runAfter: Runnable) {
      val project = component.project
      val projectId = component.projectId
      // Requires initialize to have set the revision id; an update requested earlier would fail on
      // this assertion.
      val upsourceRevisionId = component.feedUI.revisionId!!

      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null || !isSupportedByServer(connector) || project.isDisposed) {
          runAfter.run()
        } else {
          // runAfter goes to the task, so completion is signalled after the items are loaded.
          Util.runProcessWithProgressAsynchronously(LoadRevisionFeedItemsTask(project, connector, projectId, upsourceRevisionId, this, runAfter),
                                                    InPopupProgressIndicator(component.popup!!, component.progressIcon, ModalityState.defaultModalityState()))
        }
      }, true)
    }
  }

  class MyFeedUI(project: Project) : FeedUI(project) {
    var revisionId: String? = null

    /**
     * Requests a UI refresh as soon as the feed UI is created.
     */
    init {
      myUiUpdater.requestUpdating()
    }

    /**
     * The given types are ignored; the toolbar always has the new discussion action followed by
     * the discussion type actions for the content panel.
     */
    override fun fillToolbarActions(group: DefaultActionGroup, types: Collection<FeedItemType>) {
      group.add(NewRevisionDiscussionAction(this))
      group.addAll(DiscussionFeedItemType.INSTANCE.createActions(getContentPanel()))
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ShowRevisionDiscussionsAction::class.java)

    /**
     * Property names for the popup's saved screen position in the project's PropertiesComponent.
     */
    private val POPUP_X_PROPERTY = "UPSOURCE_REVISION_DISCUSSIONS_POPUP_X"
    private val POPUP_Y_PROPERTY = "UPSOURCE_REVISION_DISCUSSIONS_POPUP_Y"

    /**
     * Per-project queue of one provider for the next count load; doUpdate writes it and
     * loadDiscussionCount clears it.
     */
    private val COMMITS_PROVIDER_TO_LOAD_DISCUSSIONS_KEY = Key.create<() -> List<VcsRevisionFullInfo>>("UPSOURCE_COMMITS_PROVIDER_TO_LOAD_DISCUSSIONS_KEY")
    /**
     * Per-project list of commit id to discussion count pairs, read by doUpdate to draw the badge.
     */
    @JvmField
    internal val DISCUSSION_COUNTS_FOR_COMMITS_KEY = Key.create<MutableList<Pair<VcsRevisionId, Int>>>("UPSOURCE_DISCUSSION_COUNTS_FOR_REVISIONS")

    private val DISCUSSION_COUNTS_LIST_MAX_SIZE = 50

    /**
     * Shared across all projects; it is true from scheduling until a run finds no queued
     * providers.
     */
    private var isDiscussionsLoadingTimerRunning = false
    private val DISCUSSIONS_LOADING_TIMER_INTERVAL = 500L

    private fun startDiscussionsLoadingTimerIfNecessary() {
      if (!isDiscussionsLoadingTimerRunning) {
        isDiscussionsLoadingTimerRunning = true

        Util.invokeAfterDelay({ loadDiscussionCount() }, DISCUSSIONS_LOADING_TIMER_INTERVAL)
      }
    }

    /**
     * Takes and clears each open project's queued provider, so each provider is used once; work
     * queued afterwards waits for a later run.
     */
    internal fun loadDiscussionCount() {
      val project2CommitsProvider = HashMap<Project, () -> List<VcsRevisionFullInfo>>()

      for (project in ProjectManager.getInstance().openProjects) {
        val commitsProvider = project.getUserData(COMMITS_PROVIDER_TO_LOAD_DISCUSSIONS_KEY)

        if (commitsProvider != null) {
          project2CommitsProvider[project] = commitsProvider

          project.putUserData(COMMITS_PROVIDER_TO_LOAD_DISCUSSIONS_KEY, null)
        }
      }

      // With nothing queued, the flag is cleared so the next doUpdate can schedule the timer
      // again.
      if (project2CommitsProvider.isEmpty()) {
        isDiscussionsLoadingTimerRunning = false
        return
      }

      val requests = project2CommitsProvider.entries.map { entry -> Pair(entry.key, entry.value) }
      val project2revId2DiscussionCount = HashMap<Project, Pair<VcsRevisionId, Int>>()

      // Requests run one after another, starting at index 0; the chain callback steps the index
      // and finally hands the collected counts per project to StoreDiscussionCountsCallback.
      doLoadDiscussionCount(requests, 0, project2revId2DiscussionCount,
                            StoreDiscussionCountsCallback(project2revId2DiscussionCount))
    }

    /**
     * Loads the count for the request at index; the step callback receives the result for that
     * project and its position in the list.
     */
    internal fun doLoadDiscussionCount(requests: List<Pair<Project, () -> List<VcsRevisionFullInfo>>>, index: Int,
                                       result: MutableMap<Project, Pair<VcsRevisionId, Int>>, callback: () -> Unit) {

      val pair = requests[index]
      val project = pair.first
      val commitsProvider = pair.second

      ShowRevisionDiscussionsAction.doLoadDiscussionCount(project, commitsProvider, DiscussionCountStepCallback(result, project, index, requests, callback))
    }

    /**
     * Always ends by calling the callback: with (null, 0) if the project has no Upsource project
     * id or no connector, otherwise with the background task's result.
     */
    private fun doLoadDiscussionCount(project: Project, commitsProvider: () -> List<VcsRevisionFullInfo>, callback: (VcsRevisionId?, Int) -> Unit) {
      val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
      if (projectId.isNullOrEmpty()) {
        callback(null, 0)
        return
      }

      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null) {
          callback(null, 0)
        } else {
          Util.runInBackground(project, object : SimpleTask() {
            private var vcsRevId: VcsRevisionId? = null
            private var discussionCount = 0

            override fun run() {
              // An empty commit list leaves vcsRevId null and the count at 0.
              vcsRevId = commitsProvider().firstOrNull()?.vcsRevisionId

              // The VCS revision is mapped to an Upsource revision id; a null result skips loading
              // and leaves the count at 0.
              val revisionId = vcsRevId?.let { connector.computeUpsourceRevisionId(projectId, it) }
              if (revisionId != null) {
                val discussionCountMap = UpsourceRevisionDiscussionCountCache.getInstance(project)?.loadDiscussionCount(connector, projectId, listOf(revisionId), LoggingThrowableConsumer(LOG))
                // A revision missing from the returned map, or a null map, counts as 0.
                discussionCount = discussionCountMap?.get(revisionId) ?: 0
              }
            }

            // run computes off the UI thread; applyResults then hands its fields to the callback.
            override fun applyResults() {
              callback(vcsRevId, discussionCount)
            }
          })
        }
      }, false)
    }

    /**
     * Requires an API version of at least 30, so a server reporting 29 is treated as unsupported.
     */
    private fun isSupportedByServer(connector: UpsourceConnector): Boolean {
      return connector.apiVersion >= 29 + 1
    }

    /**
     * Cancels any open feed popup first, so opening this one replaces it.
     */
    private fun showPopup(project: Project, projectId: String, toolWindow: ToolWindow): MyPopupComponent? {
      if (FeedUtil.ourFeedPopupInfo != null) {
        FeedUtil.ourFeedPopupInfo!!.popup.cancel()
      }
      val popupComponent = MyPopupComponent(project, projectId)
      popupComponent.preferredSize = Dimension(350, 500)

      val popupX = PropertiesComponent.getInstance(project).getInt(POPUP_X_PROPERTY, -1)
      val popupY = PropertiesComponent.getInstance(project).getInt(POPUP_Y_PROPERTY, -1)
      // A saved position is used only when both coordinates are non-negative; the -1 default means
      // none was saved, and null leaves placement to FeedUtil.
      val location = if (popupX >= 0 && popupY >= 0) Point(popupX, popupY) else null

      val popup = FeedUtil.showFeedPopup(toolWindow, popupComponent, popupComponent.feedUI.contentPanel, UpsourceBundle.message("revision.discussions.popup.title"), location)
      // On failure, returns before the listener, the shared popup info and the component's popup
      // field are set.
      if (popup == null) return null
      popup.addListener(SavePopupLocationListener(popup, project))
      FeedUtil.ourFeedPopupInfo = FeedPopupInfo(popup, null)

      popupComponent.popup = popup

      // Disposing the popup disposes the component, and with it the feed UI, progress icon and
      // event listeners.
      Disposer.register(popup as Disposable, popupComponent)
      return popupComponent
    }

    /**
     * Returns null when the discussions client returns null, and an empty list when the server
     * throws UnsupportedOperationException. Otherwise it returns items sorted by first comment
     * date.
     */
    internal fun loadFeedItems(project: Project,
                               connector: UpsourceConnector,
                               projectId: String,
                               upsourceRevisionId: String): List<FeedItem>? {
      val discussions = try {
        connector.client.discussionsClient.loadRevisionDiscussions(projectId, upsourceRevisionId,
                                                                   NotifyingThrowableConsumer(project, LOG))
                          ?: return null
      }
      catch (e: UnsupportedOperationException) {
        return emptyList<FeedItem>()
      }
      return createFeedItems(project, connector, projectId, discussions.sortedWith(FirstCommentDateComparator()))
    }

    private fun createFeedItems(project: Project,
                                connector: UpsourceConnector,
                                projectId: String,
                                discussions: List<DiscussionInFile>): List<FeedItem> {
      // User infos are fetched once for all discussions and shared by every item; each item is
      // created in the REVISION feed context.
      val userInfoMap = DiscussionsManager.getUserInfosForDiscussions(project, connector, discussions)

      return discussions.map { d ->
        DiscussionFeedItem(DiscussionInFeedDescriptor(LoadedDiscussion(d, userInfoMap), projectId, d.fileId, d.revisionId, d.inlineRevisionId, null), FeedContext.REVISION, null)
      }

    }
  }

}
