/*
 * Keeps the per-workspace Upsource binding for a project and derives from it the server URL, the
 * active project id and root, and conversions between local paths and file ids. State arrives
 * through loadState or update. Each change goes through fireStateChanged, which waits for project
 * initialization and the UI thread. It then initializes the listed project services once, if a URL
 * is set, and runs the registered listeners. A URL in the shared settings overrides the workspace
 * URL. update discards the whole state when the URL changes and queues a reconnect, with a project
 * user-data flag limiting it to one pending reconnect.
 */
package com.jetbrains.upsource.idea.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceProjectIdsDetector
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.authorization.AuthorizationComponent
import com.jetbrains.upsource.idea.discussions.DiscussionsManager
import com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProvider
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager
import com.jetbrains.upsource.idea.events.UpsourceEventsManager
import com.jetbrains.upsource.idea.feed.notifications.IdeNotificationsManager
import com.jetbrains.upsource.idea.reviews.draft.GhostReviewsManagerService
import com.jetbrains.upsource.idea.reviews.draft.UncommittedChangesNotifier
import com.jetbrains.upsource.idea.util.UpsourceProjectService
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.runWhenProjectIsInitialized

import java.util.Collections

import kotlin.jvm.JvmStatic

@State(
        name = "UpsourceProjectSettings",
        storages = [Storage(file = "\$WORKSPACE_FILE\$")]
)
class UpsourceProjectSettings(private val project: Project) : PersistentStateComponent<UpsourceProjectSettings.MyState> {
    /**
     * Listeners are only ever added here and run in insertion order on the UI thread each time the
     * state changes.
     */
    private val listeners = ArrayList<Runnable>()
    private var myState = MyState()
    /**
     * Set once services are initialized and never reset, so a later URL change does not initialize
     * them again.
     */
    @Volatile private var initializeProjectServicesFlag = false

    companion object {
        /**
         * Initialized in this order; only entries whose service implements UpsourceProjectService
         * are initialized and registered for disposal with the project.
         */
        private val ourProjectServiceClasses = ContainerUtil.newArrayList<Class<*>>(
            DiscussionsManager::class.java,
            UpsourceEventsManager::class.java,
            GhostReviewsManagerService::class.java,
            UncommittedDiscussionsManager::class.java,
            UncommittedChangesNotifier::class.java,
            EditorDiscussionsBarProvider::class.java,
            UpsourceProjectIdsDetector::class.java,
            IdeNotificationsManager::class.java,
            UpsourceSharedProjectSettings::class.java
        )

        /**
         * Present while a reconnect runnable is queued, so further updates before it runs do not
         * queue another.
         */
        private val AFTER_APPLYING_ACTIVITY_KEY = Key.create<Boolean>("AFTER_APPLYING_ACTIVITY")

        @JvmStatic
        fun getInstance(project: Project): UpsourceProjectSettings? {
            // The default project never has these settings, so callers must handle null.
            return if (project.isDefault) null else Util.getProjectService(project, UpsourceProjectSettings::class.java)
        }

        @JvmStatic
        fun getNotNullState(project: Project): MyState {
            // Falls back to a fresh empty state, so callers never get null, but edits to that
            // fallback are not stored anywhere.
            return getInstance(project)?.myState ?: MyState()
        }
    }

    override fun getState() = myState

    override fun loadState(state: MyState) {
        this.myState = state
        fireStateChanged()
    }

    fun addListener(listener: Runnable) {
        listeners.add(listener)
    }

    private fun fireStateChanged() {
        Util.invokeLaterIfNeeded {
            initializeProjectServicesAndRun {
                for (listener in listeners) {
                    listener.run()
                }
            }
        }
    }

    val upsourceUrl: String get() {
        val sharedSettings = UpsourceSharedProjectSettings.getInstance(project)
        // A non-null shared URL wins even when it is empty, because the elvis operator only skips
        // null.
        val shared = sharedSettings?.currentState?.upsourceUrl

        val upsourceUrl = shared ?: myState.upsourceUrl

        return when {
            !upsourceUrl.isNullOrEmpty() && !upsourceUrl.endsWith("/") -> "$upsourceUrl/"
            else -> upsourceUrl ?: ""
        }
    }

    val projectId: String? get() {
        return getProjectIdAndRootUrl()?.first
    }

    fun getProjectRootPath(): String? {
        val rootUrl = getProjectRootUrl()
        // An empty root URL is returned unchanged instead of being converted to a path.
        return when (rootUrl) {
            null -> null
            "" -> rootUrl
            else -> VfsUtil.urlToPath(rootUrl)
        }
    }

    private fun getProjectRootUrl(): String? {
        return getProjectIdAndRootUrl()?.second
    }

    val projectRoot: VirtualFile? get() {
        val projectRootUrl = getProjectRootUrl() ?: return null
        return VirtualFileManager.getInstance().findFileByUrl(projectRootUrl)
    }

    /**
     * Picks the only entry if there is one, otherwise the chosen id if the map contains it,
     * otherwise the smallest key; e.g. keys {"b","a"} with chosen "c" give "a".
     */
    private fun getProjectIdAndRootUrl(): Pair<String, String?>? {
        val projectId2RootUrl = myState.projectId2RootUrl
        if (!projectId2RootUrl.isNullOrEmpty()) {
            if (projectId2RootUrl.size == 1) {
                val (key, value) = projectId2RootUrl.entries.iterator().next()
                return Pair(key, value)
            }
            val chosenProjectId = myState.chosenProjectId
            if (!chosenProjectId.isNullOrEmpty() && projectId2RootUrl.containsKey(chosenProjectId)) {
                return Pair(chosenProjectId, projectId2RootUrl[chosenProjectId])
            }
            val lexMinId = Collections.min(projectId2RootUrl.keys)
            return Pair(lexMinId, projectId2RootUrl[lexMinId])
        }
        return null
    }

    /**
     * Uses "/" when there is no active project id, no prefix map, or no entry for that id.
     */
    fun getFileIdPrefix(): String {
        val projectId = getProjectIdAndRootUrl()?.first
        val projectId2FileIdPrefix = myState.projectId2FileIdPrefix
        return if (projectId != null && projectId2FileIdPrefix != null) {
            projectId2FileIdPrefix[projectId] ?: "/"
        } else {
            "/"
        }
    }

    fun relativePathToFileId(relPath: String): String {
        return getFileIdPrefix() + relPath
    }

    /**
     * Example: root "/home/p", path "/home/p/src/A.kt", prefix "/" give "/src/A.kt"; null when
     * there is no root or no relative path can be formed.
     */
    fun computeFileIdByPath(path: String): String? {
        val root = getProjectRootPath() ?: return null
        val relPath = FileUtil.getRelativePath(root, FileUtil.toCanonicalPath(path), '/')
        return if (relPath == null) null else getFileIdPrefix() + relPath
    }

    /**
     * Inverse of computeFileIdByPath: "/src/A.kt" with prefix "/" and root "/home/p" gives
     * "/home/p/src/A.kt"; ids without the prefix give null.
     */
    fun computePathByFileId(fileId: String): String? {
        val fileIdPrefix = getFileIdPrefix()
        val relPath = when {
            fileId.startsWith(fileIdPrefix) -> fileId.substring(fileIdPrefix.length)
            else -> return null
        }

        val root = getProjectRootPath() ?: return null
        return FileUtil.toSystemIndependentName("$root/$relPath")
    }

    /**
     * The runnable is dropped if the project is disposed before the deferred UI-thread call runs.
     */
    private fun initializeProjectServicesAndRun(r: Runnable) {
        runWhenProjectIsInitialized(this.project) {
            Util.invokeLater {
                if (!this.project.isDisposed()) {
                    doInitializeProjectServicesIfNecessary()
                    r.run()
                }
            }
        }
    }

    private fun doInitializeProjectServicesIfNecessary() {
        // An unbound project (empty URL) gets no services, and the check is repeated on every
        // later state change until a URL exists.
        if (!initializeProjectServicesFlag && upsourceUrl.isNotEmpty()) {
            initializeProjectServicesFlag = true
            for (aClass in ourProjectServiceClasses) {
                val component = ServiceManager.getService(project, aClass)
                if (component is UpsourceProjectService) {
                    component.initialize()
                    Disposer.register(project, component as Disposable)
                }
            }
        }
    }

    /**
     * Clears the URL; the shared state becomes an empty-URL entry only if shared settings were
     * already defined, otherwise it is cleared.
     */
    fun unbind() {
        val settings = UpsourceSharedProjectSettings.getInstance(project)
        update("", settings, settings?.isDefined ?: false)
    }

    fun update(url: String, sharedSettings: UpsourceSharedProjectSettings? = null, share: Boolean = false) {
        update(url, myState.isDisableSslValidation, sharedSettings, share)
    }

    fun update(url: String, isDisableSslValidation: Boolean, sharedSettings: UpsourceSharedProjectSettings?, share: Boolean) {
        val oldUpsourceUrl = myState.upsourceUrl
        // A new URL drops project ids, prefixes, the chosen id and the other flags, because they
        // belong to the old server.
        if (oldUpsourceUrl != url) {
            myState = MyState()
        }
        // Compared after the possible reset, so with a new URL the old SSL flag no longer matters;
        // the URL change alone forces a reconnect.
        val needReconnect = oldUpsourceUrl != url || myState.isDisableSslValidation != isDisableSslValidation
        myState.upsourceUrl = url
        myState.isDisableSslValidation = isDisableSslValidation
        // With share false the shared state is set to null, so only the workspace URL remains in
        // effect.
        sharedSettings?.currentState = if (share) UpsourceSharedProjectSettings.State(url) else null

        if (needReconnect && project.getUserData(AFTER_APPLYING_ACTIVITY_KEY) == null) {
            project.putUserData(AFTER_APPLYING_ACTIVITY_KEY, true)
            // The flag is cleared first so updates made after this point can queue their own
            // reconnect; NON_MODAL defers the run until no modal dialog is open.
            Util.invokeLater(Runnable {
                project.putUserData(AFTER_APPLYING_ACTIVITY_KEY, null)
                AuthorizationComponent.getInstance().upsourceProjectSettingsChanged()
                AuthManager.getInstance(project)?.disposeConnector()
                fireStateChanged()
            }, ModalityState.NON_MODAL)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class MyState {
        // project id => project root URL
        var projectId2RootUrl: MutableMap<String, String>? = HashMap()
        /**
         * project id => prefix put before relative paths to form file ids.
         */
        var projectId2FileIdPrefix: MutableMap<String, String>? = HashMap()
        /**
         * Only consulted when more than one project id is mapped.
         */
        var chosenProjectId: String? = ""
        var upsourceUrl = ""
        var isDisableSslValidation = false
        var isChooseReviewCommitOptionByDefault = false
    }
}
