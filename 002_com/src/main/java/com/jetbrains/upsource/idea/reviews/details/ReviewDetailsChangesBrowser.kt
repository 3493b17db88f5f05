package com.jetbrains.upsource.idea.reviews.details

import com.intellij.diff.DiffDialogHints
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.ide.actions.EditSourceAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangesUtil
import com.intellij.openapi.vcs.changes.actions.ShowDiffWithLocalAction
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffContext
import com.intellij.openapi.vcs.changes.ui.ChangeNodeDecorator
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNodeRenderer
import com.intellij.pom.Navigatable
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.upsource.idea.OpenInBrowserAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.Discussion
import com.jetbrains.upsource.idea.discussions.diff.DiscussionsDiffProvider
import com.jetbrains.upsource.idea.reviews.ChangeInReview
import com.jetbrains.upsource.idea.reviews.LoadedReview
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.toLineFragments
import com.jetbrains.upsource.idea.vcs.computeUpsourceRevisionIds
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

import icons.UpsourceIcons

import java.util.ArrayList
import java.util.HashSet
import java.util.Objects

import javax.swing.JComponent

abstract class ReviewDetailsChangesBrowser(project: Project) : ReviewDetailsChangesBrowserBase(project), DataProvider, Disposable {
  var fileDiscussions: Map<FileIdAndRevisionId, List<Discussion>> = mapOf()
    set(value) {
      Util.assertDispatchThread()
      field = value
      updateChanges()
    }

  abstract protected fun getActiveRevisions(): Collection<VcsRevisionInfo>
  abstract protected fun getReview(): Review?

  init {
    setAlwayExpandList(false)
    setDecorator(object : ChangeNodeDecorator {
      override fun preDecorate(change: Change, renderer: ChangesBrowserNodeRenderer, showFlatten: Boolean) {}

      override fun decorate(change: Change, component: SimpleColoredComponent, isShowFlatten: Boolean) {
        if (isChangeUnread(change)) {
          val iterator = component.iterator()
          while (iterator.hasNext()) {
            val text = iterator.next()

            val attributes = iterator.textAttributes
            iterator.split(text.length, SimpleTextAttributes(attributes.bgColor, attributes.fgColor, attributes.waveColor,
                                                             attributes.style or SimpleTextAttributes.STYLE_BOLD))
          }
        }

        val discussionsCount = getDiscussionCountByChange(change)
        if (discussionsCount > 0) {
          component.append(" (" + discussionsCount + " discussion" + (if (discussionsCount > 1) "s" else "") + ")",
                           SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        }
      }

      override fun stressPartsOfFileName(change: Change, parentPath: String): List<com.intellij.openapi.util.Pair<String, ChangeNodeDecorator.Stress>>? {
        return null
      }
    })
    DiscussionsDiffProvider.addReadChangeListener({ change -> unreadChanges.remove(change) }, this)
  }

  private fun getDiscussionCountByChange(change: Change): Int {
    val fileIdAndRevisionId = computeFileIdAndRevisionIdByChange(change) ?: return 0
    return fileDiscussions.filter {
      it.key == fileIdAndRevisionId
    }.map {
      it.value.count()
    }.sum()
  }

  private var unreadChanges: HashSet<Change> = HashSet()

  override fun buildToolBar(toolBarGroup: DefaultActionGroup) {
    super.buildToolBar(toolBarGroup)
    val myShowDiffWithLocalAction = ShowDiffWithLocalAction()
    myShowDiffWithLocalAction.templatePresentation.icon = UpsourceIcons.DIFF_WITH_LOCAL
    toolBarGroup.addAll(myShowDiffWithLocalAction, UpsourceOpenRepositoryVersionAction(), MyEditSourceAction(), MyOpenFileInBrowserAction())

    val reviewDetailsChangesToolbar = ActionManager.getInstance().getAction("RepositoryChangesBrowserToolbar") as ActionGroup
    toolBarGroup.addAll(*reviewDetailsChangesToolbar.getChildren(null))
  }

  fun isChangeUnread(change: Change): Boolean {
    return unreadChanges.contains(change)
  }

  fun setChanges(changesInReview: List<ChangeInReview>, expand: Boolean) {
    unreadChanges = HashSet()
    val changes = ArrayList<Change>(changesInReview.size)
    changesInReview.forEach { changeInReview ->
      val change = MyChange(changeInReview.change)
      changes.add(change)
      if (changeInReview.isUnread) {
        unreadChanges.add(change)
      }
    }

    setChangesToDisplay(changes)

    if ((expand || oldChanges == null || oldChanges!!.isEmpty())) {
      expandAll()
    }

    if (!changes.isEmpty()) {
      if (oldChanges == null || !Comparing.haveEqualElements(oldChanges!!, changes)) {
        oldChanges = changes
      }
    }
  }

  fun expandAll() {
    myViewer.expandAll()
  }


  override fun getData(dataId: String): Any? {
    if (CommonDataKeys.NAVIGATABLE_ARRAY.`is`(dataId)) {
      return null
    }
    if (VcsDataKeys.SELECTED_CHANGES.`is`(dataId)) {
      val selectedChanges = myViewer.selectedChanges
      return selectedChanges.toTypedArray()
    }
    return super.getData(dataId)
  }

  override fun showDiffForChanges(changesArray: Array<Change>, indexInSelection: Int) {
    AuthManager.getUpsourceConnector(myProject, { upsourceConnector ->
      if (upsourceConnector == null) return@getUpsourceConnector

      for (change in changesArray) {
        DiscussionsDiffProvider.patchChange(change, buildRequestAdditionalData())
      }
      val context = ShowDiffContext(if (ModalityState.current() == ModalityState.NON_MODAL) DiffDialogHints.FRAME else DiffDialogHints.MODAL)
      if (upsourceConnector.getApiVersion() >= 15)
        addCustomDiffComputersToContext(changesArray, context, upsourceConnector)
      ShowDiffAction.showDiffForChange(myProject, changesArray.toList(), indexInSelection, context)
    }, ProgressMode.DEAF, true)
  }

  private fun addCustomDiffComputersToContext(changes: Array<Change>, context: ShowDiffContext, upsourceConnector: UpsourceConnector) {
    val projectId = UpsourceProjectSettings.getInstance(myProject)?.projectId
    val reviewId = (getReview())?.id
    if (projectId == null || projectId.isEmpty() || reviewId == null || reviewId.isEmpty()) return
    val revisionIds = getActiveRevisions().computeUpsourceRevisionIds(upsourceConnector, projectId)
    if (revisionIds.isEmpty()) return

    changes.forEach { change ->
      val afterRevision = change.afterRevision
      val beforeRevision = change.beforeRevision
      if (beforeRevision is UpsourceContentRevisionBase && afterRevision is UpsourceContentRevisionBase) {
        val afterFileId = afterRevision.fileId
        val afterRevisionId = afterRevision.revisionId
        context.putChangeContext(change, DiffUserDataKeysEx.CUSTOM_DIFF_COMPUTER, DiffUserDataKeysEx.DiffComputer { text1, text2, policy, innerChanges, indicator ->
          val result = AuthManager.getInstance(myProject)?.compute{
            it?.let {
              val reviewsClient = it.client.reviewsClient
              val diffInfo = reviewsClient.loadFileInReviewSummaryDiff(
                projectId, reviewId, afterFileId, afterRevisionId, revisionIds, false,
                NotifyingThrowableConsumer(myProject, LOG))
              diffInfo?.fragments?.let { fragments -> toLineFragments(text1, text2, fragments, innerChanges, policy, indicator) }
            }
          }
          result ?: emptyList()
        })
      }
    }
  }

  private fun buildRequestAdditionalData() =
    DiscussionsDiffProvider.RequestAdditionalData((getReview() as? LoadedReview)?.id, fileDiscussions, getActiveRevisions())

  private fun updateChanges() {
    val selectedChanges = selectedChanges
    myChangesToDisplay?.let { changesToDisplay ->
      setChangesToDisplay(ArrayList(changesToDisplay))
    }
    select(selectedChanges)
  }


  private inner class MyOpenFileInBrowserAction : OpenInBrowserAction(UpsourceBundle.message("file.open.in.browser.action.description")) {
    override fun isEnabled(e: AnActionEvent, project: Project): Boolean {
      return checkEnabled(e, null)
    }

    override fun computeLink(e: AnActionEvent, project: Project, consumeLink: (link: String) -> Unit) {
      checkEnabled(e, FileLinkComputer(project, consumeLink))
    }

    private fun checkEnabled(e: AnActionEvent, consumeWhenEnabled: ((fileIdAndRevisionId: FileIdAndRevisionId) -> Unit)?): Boolean {
      val selectedChanges = e.getData(VcsDataKeys.SELECTED_CHANGES) ?: return false
      if (selectedChanges.size != 1) return false
      val fileIdAndRevisionId = ReviewDetailsChangesBrowser.computeFileIdAndRevisionIdByChange(selectedChanges[0]) ?: return false
      consumeWhenEnabled?.invoke(fileIdAndRevisionId)
      return true
    }
  }

  private inner class MyEditSourceAction : EditSourceAction() {
    init {
      registerCustomShortcutSet(CommonShortcuts.getEditSource(), this@ReviewDetailsChangesBrowser as JComponent?)
      templatePresentation.icon = UpsourceIcons.EDIT_SOURCE
      templatePresentation.text = UpsourceBundle.message("edit.source.action.title")
    }

    override fun getNavigatables(dataContext: DataContext): Array<Navigatable>? {
      val selectedChanges = VcsDataKeys.SELECTED_CHANGES.getData(dataContext) ?: return null
      return ChangesUtil.getNavigatableArray(myProject, ChangesUtil.getFilesFromChanges(selectedChanges.asList()))
    }
  }

  private companion object {
    private val LOG = Logger.getInstance(ReviewDetailsChangesBrowser::class.java)

    private fun computeFileIdAndRevisionIdByChange(change: Change): FileIdAndRevisionId? {
      val afterRevision = change.afterRevision
      if (afterRevision is UpsourceContentRevisionBase) {
        val fileId = afterRevision.fileId
        val revisionId = afterRevision.revisionId
        return FileIdAndRevisionId(fileId, revisionId)
      }
      return null
    }
  }

  private var oldChanges: List<Change>? = null

  private class MyChange(change: Change) : Change(change.beforeRevision, change.afterRevision) {
    override fun equals(other: Any?): Boolean {
      return this === other || other is MyChange
                            && Objects.equals(beforeRevision, other.beforeRevision)
                            && Objects.equals(afterRevision, other.afterRevision)
    }

    override fun hashCode(): Int {
      var result = Objects.hashCode(beforeRevision)
      result = 31 * result + Objects.hashCode(afterRevision)
      return result
    }
  }
}
