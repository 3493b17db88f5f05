/*
 * Resolves a revision so it can be opened in the IDE's VCS log, and otherwise builds the
 * revision's browser link. getExecuteInIdeHandler first checks that the project has a server
 * project id in its settings and that a connector is available, then runs MySimpleTask under
 * progress. The task's run looks the revision up on the server, keeps only local roots whose VCS
 * can navigate to a commit, and searches those roots for the revision. applyResults turns what run
 * found into a handler or a problem text and hands it to onResult, which forwards it to the
 * caller's callback.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.VcsCache
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import com.jetbrains.upsource.idea.vcs.support.VcsSupport

class OpenRevisionCommand(project: Project?, projectId: String, private val revisionId: String) : Command(project, projectId) {
  companion object {
    private val LOG = Logger.getInstance(OpenRevisionCommand::class.java)
  }

  override fun getExecuteInIdeHandler(callback: (ExecuteInIdeHandler?, String?) -> Unit, force: Boolean) {
    project?.let { project ->
      val projectSettings = UpsourceProjectSettings.getInstance(project)
      val upsourceProjectId = projectSettings?.projectId
      // A missing settings object and a blank project id both end here, with no handler and no
      // problem text.
      if (upsourceProjectId.isNullOrEmpty()) {
        callback(null, null)
        return
      }

      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector == null) {
          callback(null, null);
        } else {
          val shortRevisionId = UpsourceRevisionsUtil.shortenRevisionId(revisionId)
          val progressText = UpsourceBundle.message("searching.for.revision.progress", shortRevisionId);
          // The task gets the project id from settings, not the command's own projectId.
          val loader = object : MySimpleTask(project, upsourceProjectId, connector, revisionId) {
            override fun onResult(handler: ExecuteInIdeHandler?, problem: String?) {
              if (handler != null) {
                callback(handler, null)
              } else {
                // A null problem means the lookup ended without recording a reason, so a fallback
                // message naming the shortened id is used.
                callback(null, problem ?: "Cannot find revision '$shortRevisionId' locally")
              }
            }
          }
          Util.runUnderProgress(project, ProgressMode.DEAF, progressText, loader)
        }
      }, ProgressMode.DEAF, true)
    } ?: callback(null, null)
  }

  override fun buildBrowserLink(connector: UpsourceConnector): String {
    return connector.client.inBrowserClient.getRevisionLink(projectId, revisionId)
  }

  private abstract class MySimpleTask(private val project: Project, private val projectId: String,
                                      private val connector: UpsourceConnector, private val revisionId: String) : SimpleTask() {
    /**
     * These fields are written by run and read by applyResults; any early return in run leaves
     * them null.
     */
    private var vcsSupport: VcsSupport<*>? = null
    internal var commitId: String? = null
    private var problem: String? = null

    override fun run() {
      val loadRevisionInfo = connector.client.revisionsClient.loadRevisionInfo(projectId, revisionId, LoggingThrowableConsumer(LOG))

      // This local shadows the constructor's string revisionId; a null answer from the server ends
      // the task with nothing found.
      val revisionId = loadRevisionInfo?.let { VcsRevisionId.create(it) } ?: return
      val map = VcsCacheManager.getForAllRoots(project)
      if (map.isEmpty()) return
      // only roots whose VCS can navigate to a commit
      val hasNavigate = HashMap<VirtualFile, VcsCache>()
      for ((key, value) in map) {
        if (value.vcsSupport.navigateToCommitHandler != null)
          hasNavigate[key] = value
      }
      if (hasNavigate.isEmpty()) {
        // The map is non-empty because of the check above, so first() has an element; the first
        // root's VCS name goes into the error message.
        val displayName = map.values.first().vcsSupport.displayName
        this.problem = UpsourceBundle.message("feature.not.supported.error", "Open Revision", displayName.capitalize())
        return
      }

      // Only navigable roots are searched; the entry pairs a revision carrying the commit id with
      // the VCS support that found it, and a missing entry leaves commitId null.
      val list = VcsCacheManager.findRevisionsLocally(listOf(revisionId), hasNavigate)[revisionId] ?: return
      commitId = list.first.commitId
      vcsSupport = list.second
    }

    override fun applyResults() {
      val navigate = vcsSupport?.navigateToCommitHandler

      // Both values must be present; otherwise onResult gets a null handler and whatever problem
      // run recorded, which may be null.
      if (commitId != null && navigate != null) {
        onResult(object : SimpleExecuteInIdeHandler() {
          override fun getActionText(): String = "Show in VCS Log"
          override fun handle() = navigate.consume(commitId)
        }, null)
      } else {
        onResult(null, problem)
      }
    }

    protected abstract fun onResult(handler: ExecuteInIdeHandler?, problem: String?)
  }
}
