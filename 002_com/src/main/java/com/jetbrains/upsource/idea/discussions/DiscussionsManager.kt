/*
 * Loads code-review discussions for the files in the selected text editors and attaches them to
 * those editors as range markers. Reload requests go through a SimpleUpdater on the dispatch
 * thread. The work of fetching remote discussions, file text and user info, plus uncommitted and
 * draft discussions from a saved local copy, runs on a pooled thread, and the results are applied
 * back on the dispatch thread. Ranges recorded against the server text or the local copy are
 * mapped onto the current document through diff fragments before markers are made. Each file keeps
 * a soft-referenced cache of its last result, listeners hear about changed editors, and per-file
 * event subscriptions follow the selected editors.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.reference.SoftReference
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.TextRangeInterpolator
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.DiscussionInFile
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussion
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussionData
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager
import com.jetbrains.upsource.idea.discussions.draft.UncommittedFileDiscussion
import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventListener
import com.jetbrains.upsource.idea.events.UpsourceEventsManager
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleUpdater
import com.jetbrains.upsource.idea.util.UpsourceProjectService
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import java.io.IOException

class DiscussionsManager private constructor(project: Project) : UpsourceProjectService(project) {
  /**
   * Registered listeners, notified on the dispatch thread whenever an editor's stored discussions
   * are replaced.
   */
  private val listeners = ArrayList<MyListener>()
  /**
   * Built in init; reload requests are passed to it with the reloadIfOnlyRevisionChanged flag as
   * its Boolean value.
   */
  private val updater: SimpleUpdater<Boolean>
  /**
   * Maps each file id to the event listener registered for it, so its keys are the files currently
   * subscribed and can be diffed against the selected editors.
   */
  private val upsourceFileCommentsListeners = HashMap<String, UpsourceEventListener<Void>>()

  /**
   * If the revisions cache or the uncommitted discussions manager is missing, everything after
   * that point is skipped, including editor and settings listeners. A change in suitable revisions
   * requests a reload with reloadIfOnlyRevisionChanged set, so editors whose revision id stays the
   * same are not reloaded.
   */
  override fun initialize() {
    val urc = UpsourceRevisionsCache.getInstance(myProject) ?: return
    urc.addSuitableRevisionsChangedListener({ reloadDiscussionsInActiveEditors(true) })

    val udm = UncommittedDiscussionsManager.getInstance(myProject) ?: return
    udm.addListener({ reloadDiscussionsInActiveEditors() }, null)

    myProject.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerAdapter() {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        val editor = event.newEditor
        val file = event.newFile
        if (editor is TextEditor && file != null) {
          val e = editor.editor
          // Cached discussions are shown at once only for an editor that has none attached yet; a
          // full reload is still requested just below.
          if (EditorDiscussions.getFrom(e) == null) {
            reloadDiscussionsFromCache(e, file)
          }
        }
        reloadDiscussionsInActiveEditors()
        updateUpsourceFileCommentsSubscriptions()
      }
    })
    // Covers editors that were already open before the listener was registered.
    reloadDiscussionsInActiveEditors()

    val settings = UpsourceProjectSettings.getInstance(myProject)
    settings?.addListener({ updateUpsourceFileCommentsSubscriptions() })
    updateUpsourceFileCommentsSubscriptions()
  }

  /**
   * Brings event subscriptions in line with the selected editors by difference. For example, with
   * {A, B} subscribed and {B, C} selected, C is subscribed, A is unsubscribed and B is left alone.
   */
  private fun updateUpsourceFileCommentsSubscriptions() {
    if (myProject.isDisposed) return

    val settings = UpsourceProjectSettings.getInstance(myProject)
    val fileIds = HashSet<String>()
    // Without settings the id set stays empty, so every existing subscription is removed.
    if (settings != null) {
      for (editor in FileEditorManager.getInstance(myProject)?.selectedEditors ?: emptyArray()) {
        if (editor !is TextEditor) continue
        val file = Util.getVirtualFileFromEditor(myProject, editor.editor) ?: continue
        val path = file.path
        val fileId = settings.computeFileIdByPath(path) ?: continue
        fileIds.add(fileId)
      }
    }

    val fileIdsToSubscribe = HashSet<String>(fileIds)
    fileIdsToSubscribe.removeAll(upsourceFileCommentsListeners.keys)
    val fileIdsToUnsubscribe = HashSet<String>(upsourceFileCommentsListeners.keys)
    fileIdsToUnsubscribe.removeAll(fileIds)

    // Returning here leaves the map untouched, so the next call computes the same differences
    // again.
    val uem = UpsourceEventsManager.getInstance(myProject) ?: return

    for (fileId in fileIdsToSubscribe) {
      // Both an event and a resubscription reload all active editors, not only the file with this
      // id.
      val listener: UpsourceEventListener<Void> = object : UpsourceEventListener<Void> {
        override fun onEventTriggered(param: Void?) {
          reloadDiscussionsInActiveEditors()
        }

        override fun onResubscribed() {
          reloadDiscussionsInActiveEditors()
        }
      }
      upsourceFileCommentsListeners.put(fileId, listener)
      uem.addListener(FileCommentsEventDescriptor(fileId, null, null), listener)
    }

    for (fileId in fileIdsToUnsubscribe) {
      val listener = upsourceFileCommentsListeners.remove(fileId)
      // The id came from the map's keys, so remove returns the listener that was registered under
      // it.
      uem.removeListener(FileCommentsEventDescriptor(fileId, null, null), listener!!)
    }
  }

  init {
    updater = ActiveEditorsDiscussionsUpdater(this, myProject)
  }

  /**
   * The soft reference may already have been cleared, and an empty cached list is ignored; in both
   * cases the editor keeps what it has.
   */
  fun reloadDiscussionsFromCache(editor: Editor, file: VirtualFile) {
    val cachedDiscussions = SoftReference.dereference(file.getUserData(FILE_DISCUSSIONS_CACHE_KEY))
    if (cachedDiscussions != null) {
      val discussions = cachedDiscussions.discussions
      if (!discussions.isEmpty()) {
        adaptRangesAndUpdateModel(editor, cachedDiscussions.remoteFileText, cachedDiscussions.localFileCopyText, cachedDiscussions.discussions)
      }
    }
  }

  /**
   * Java callers also get a no-argument form that passes false. The request is handed to the
   * updater on the dispatch thread.
   */
  @JvmOverloads
  fun reloadDiscussionsInActiveEditors(reloadIfOnlyRevisionChanged: Boolean = false) {
    Util.invokeLaterIfNeeded { updater.requestUpdating(reloadIfOnlyRevisionChanged) }
  }

  /**
   * On both early exits runAfter runs immediately; otherwise it is passed on and posted back to
   * the dispatch thread after loading.
   */
  internal fun doReloadDiscussionsForActiveEditors(runAfter: Runnable, reloadIfOnlyRevisionChanged: Boolean) {
    Util.assertDispatchThread()

    val settings = UpsourceProjectSettings.getInstance(myProject)
    val projectId = settings?.projectId
    if (projectId == null || projectId.isEmpty()) {
      runAfter.run()
      return
    }

    val editors = FileEditorManager.getInstance(myProject).selectedEditors
    val editorDataList = ArrayList<EditorVcsInfo>()
    for (editor1 in editors) {
      if (editor1 is TextEditor) {
        val e = editor1.editor
        // Editors without VCS info lose their stored revision id and all their discussions.
        val editorData = EditorVcsInfo.build(myProject, e)
        if (editorData != null) editorDataList.add(editorData)
        else {
          e.putUserData(REVISION_ID_KEY, null)
          updateModel(e, emptyList())
        }
      }
    }

    if (editorDataList.size > 0) {
      reloadDiscussions(projectId, editorDataList, runAfter, reloadIfOnlyRevisionChanged)
    } else runAfter.run()
  }

  /**
   * The connector is obtained through a callback, and all editors are then loaded one after
   * another on a pooled thread. The finally block posts runAfter even if a load throws.
   */
  private fun reloadDiscussions(projectId: String, editorDataList: Collection<EditorVcsInfo>, runAfter: Runnable, reloadIfOnlyRevisionChanged: Boolean) {
    AuthManager.getUpsourceConnector(myProject, { client ->
      Util.executeOnPooledThread {
        try {
          for (data in editorDataList) reloadDiscussions(client, projectId, data, reloadIfOnlyRevisionChanged)
        }
        finally {
          Util.invokeLater(runAfter)
        }
      }
    }, null, false)
  }

  /**
   * Two paths lead to a revision id. With a relative path and VCS cache, the revision comes from
   * the revisions cache; the connector may be null here, which leaves the revision null so only
   * local discussions load. Otherwise a connector is required, and the file id and revision come
   * from the provider.
   */
  private fun reloadDiscussions(connector: UpsourceConnector?, projectId: String, data: EditorVcsInfo, reloadIfOnlyRevisionChanged: Boolean) {
    val editor = data.editor
    val vFile = data.file
    val baseProjectDir = data.baseProjectDir
    val relativePath = data.relativePath
    if (relativePath != null && data.vcsCache != null) {
      val urc = UpsourceRevisionsCache.getInstance(myProject) ?: return
      // The Ref passed here is a fresh holder that is not read afterwards.
      val revisionInfo = connector?.let { urc.findSuitableUpsourceRevision(it, vFile, data.vcsCache, Ref.create()) }
      val revisionId = revisionInfo?.vcsRevisionId?.let { connector!!.computeUpsourceRevisionId(projectId, it) }
      val oldRevisionId = editor.getUserData(REVISION_ID_KEY)
      // When only revision changes matter, an unchanged revision needs no reload
      if (!reloadIfOnlyRevisionChanged || revisionId != oldRevisionId) {
        // Stored before loading so the next revision-only reload compares against this value.
        editor.putUserData(REVISION_ID_KEY, revisionId)
        reloadDiscussions(connector, projectId, baseProjectDir, relativePath, vFile, revisionId, null, editor)
      }
    }
    else {
      if (connector == null) return
      val result = UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(myProject, vFile)
      if (result != null) {
        val revisionId = result.second.invoke(connector)
        if (revisionId != null) {
          reloadDiscussions(connector, projectId, baseProjectDir, null, vFile, revisionId, result.first, editor)
        }
      }
    }
  }

  /**
   * Gathers the remote and local parts off the dispatch thread and merges them later on it. A
   * missing file id falls back to one derived from the relative path; with neither, nothing is
   * loaded and the editor stays unchanged.
   */
  private fun reloadDiscussions(connector: UpsourceConnector?, projectId: String, baseProjectDir: String?,
                                relPath: String?, file: VirtualFile, revisionId: String?, fileId: String?, editor: Editor) {
    ProgressManager.checkCanceled()
    var fileId1 = fileId
    if (fileId1 == null && relPath != null) {
      val settings = UpsourceProjectSettings.getInstance(myProject)
      fileId1 = settings?.relativePathToFileId(relPath)
    }
    if (fileId1 == null) return

    var remoteDiscussionsList: List<DiscussionInFile>? = null
    var remoteUpsourceText: String? = null
    var userInfos: Map<String, FullUserInfo>? = null
    // Remote data needs both a connector and a revision; file text and user infos are fetched only
    // once the discussion list has loaded.
    if (connector != null && revisionId != null) {
      remoteDiscussionsList = connector.client.discussionsClient.loadFileDiscussions(projectId, revisionId, fileId1, LoggingThrowableConsumer(LOG))
      if (remoteDiscussionsList != null) {
        remoteUpsourceText = connector.getFileContent(projectId, revisionId, fileId1)
        userInfos = getUserInfosForDiscussions(myProject, connector, remoteDiscussionsList)
      }
    }

    var localCopyText: String? = null
    var uncommittedDiscussions: List<Discussion>? = null
    var draftDiscussionData: DraftDiscussionData? = null
    if (relPath != null) {
      try {
        localCopyText = UncommittedDiscussionsManager.loadLocalCopy(baseProjectDir!!, relPath)
      }
      catch (e: IOException) {
        LOG.debug(e)
      }

      val pair = if (localCopyText == null || connector == null) null
      else UncommittedDiscussionsManager.getInstance(
        myProject)?.loadDiscussions(connector, relPath)

      uncommittedDiscussions = pair?.first
      draftDiscussionData = pair?.second
    }

    // Remote discussions are added only when both the list and the user infos exist, and local
    // ones only when the local copy was read. The cache is replaced even when the merged list is
    // empty.
    Util.invokeLater {
      val list = ArrayList<Discussion>()
      if (remoteDiscussionsList != null && userInfos != null) {
        for (discussionInFile in remoteDiscussionsList) {
          list.add(LoadedDiscussion(discussionInFile, userInfos))
        }
      }
      if (localCopyText != null) {
        if (uncommittedDiscussions != null) list.addAll(uncommittedDiscussions)
        if (draftDiscussionData != null) list.add(DraftDiscussion(draftDiscussionData))
      }
      file.putUserData(FILE_DISCUSSIONS_CACHE_KEY, SoftReference(CachedFileDiscussions(list, localCopyText, remoteUpsourceText)))

      adaptRangesAndUpdateModel(editor, remoteUpsourceText, localCopyText, list)
    }
  }

  /**
   * Loaded discussions are mapped through the diff from the server text and all others through the
   * diff from the local copy. A discussion is dropped when it has no range, has no comments and is
   * not a draft, lacks the text its diff needs, or is resolved while the global setting hides
   * resolved ones.
   */
  private fun adaptRangesAndUpdateModel(editor: Editor, upsourceFileText: String?, localCopyFileText: String?,
                                        discussionsList: List<Discussion>) {
    if (editor.isDisposed) return

    val localFileText = editor.document.text
    val remoteDiffFragments = upsourceFileText?.let { Util.buildDiffFragments(it, localFileText) }

    val localDiffFragments = localCopyFileText?.let { Util.buildDiffFragments(it, localFileText) }

    val list = ArrayList<Pair<Discussion, TextRange>>()
    for (discussion in discussionsList) {
      val textRange = discussion.getTextRange() ?: continue
      if (discussion.commentsCount <= 0 && discussion !is DraftDiscussion) continue
      val diffFragments = if (discussion is LoadedDiscussion) remoteDiffFragments else localDiffFragments
      val resolved = discussion is LoadedDiscussion && discussion.isResolved()
      val state = UpsourceGlobalSettings.getInstance().state
      // With no global state, resolved discussions are still shown.
      if (diffFragments != null && (!resolved || state == null || !state.isHideResolvedDiscussionsInEditor)) {
        list.add(Pair(discussion, TextRangeInterpolator.interpolateByDiffFragments(textRange, diffFragments, Ref.create())))
      }
    }

    UIUtil.invokeLaterIfNeeded { updateModel(editor, list) }
  }

  /**
   * Markers are keyed by discussionId, so a later discussion with the same id overwrites an
   * earlier one in the map.
   */
  private fun updateModel(editor: Editor, list: List<Pair<Discussion, TextRange>>) {
    val newDiscussionsMap = HashMap<Any, EditorDiscussionData>()
    var containsUncommitted = false
    for ((first, second) in list) {
      val discussion = first
      val range = second

      containsUncommitted = containsUncommitted or (discussion is UncommittedFileDiscussion)
      // Mapped ranges can fall outside the document; with a length of 100, a range from 90 to 120
      // is skipped.
      if (!TextRange(0, editor.document.textLength).contains(range)) continue

      val rangeMarker = editor.document.createRangeMarker(range)
      newDiscussionsMap.put(discussion.discussionId, EditorDiscussionData(discussion, rangeMarker, null))
    }

    val newValue = EditorDiscussions(newDiscussionsMap)

    val oldDiscussions = EditorDiscussions.getFrom(editor)
    // When the value differs, the old markers are disposed, the new value is stored and listeners
    // fire. When it is equal, the markers just created are disposed instead and the stored ones
    // stay in use.
    if (newValue != oldDiscussions) {
      if (oldDiscussions != null) {
        for (data in oldDiscussions.discussionMap.values) {
          disposeRangeMarkers(data)
        }
      }
      EditorDiscussions.putTo(editor, newValue)
      fireDiscussionsChanged(editor)
    }
    else {
      for (data in newDiscussionsMap.values) {
        disposeRangeMarkers(data)
      }
    }
  }

  /**
   * Either marker may be null.
   */
  private fun disposeRangeMarkers(data: EditorDiscussionData) {
    data.rangeMarker?.dispose()
    data.rangeMarkerInAdditionalEditor?.dispose()
  }

  fun addListener(listener: MyListener) {
    listeners.add(listener)
  }

  private fun fireDiscussionsChanged(editor: Editor) {
    Util.invokeLaterIfNeeded { for (listener in listeners) listener.discussionsChanged(editor) }
  }

  interface MyListener {
    fun discussionsChanged(editor: Editor)
  }

  companion object {
    private val LOG = Logger.getInstance(DiscussionsManager::class.java)
    /**
     * Held softly so memory pressure can drop a file's cached discussions.
     */
    private val FILE_DISCUSSIONS_CACHE_KEY = Key.create<SoftReference<CachedFileDiscussions>>("UPSOURCE_FILE_DISCUSSIONS_CACHE")
    /**
     * The revision id last loaded for an editor, compared on revision-only reloads.
     */
    private val REVISION_ID_KEY = Key.create<String>("UPSOURCE_REVISION_ID")

    @JvmStatic
    fun getInstance(project: Project): DiscussionsManager {
      return ServiceManager.getService(project, DiscussionsManager::class.java)
    }

    /**
     * Collects the user ids from all discussions and fetches them in one batch; errors go to a
     * consumer that notifies within the project.
     */
    @JvmStatic
    fun getUserInfosForDiscussions(project: Project, connector: UpsourceConnector,
                                   discussions: List<DiscussionInFile>): Map<String, FullUserInfo> {
      val userIds = HashSet<String>()
      val userIdsWithPresence = HashSet<String>()
      for (discussion in discussions) DiscussionsUtil.addUserIds(userIds, userIdsWithPresence, discussion)
      return connector.getUserInfos(userIds, userIdsWithPresence, NotifyingThrowableConsumer(project, LOG))
    }
  }
}
