/*
 * Opens a file named by an external command in the IDE, either at a text range or at a discussion,
 * and can build a browser link for the same file instead. getExecuteInIdeHandler resolves the file
 * id to a local path through the project settings, then picks a path. With a discussion and a
 * revision it hands off to the discussion flow. Otherwise it returns a handler that opens the
 * local file, first mapping the range from the remote revision onto local text when both a
 * revision and a range are given. Both flows get a connector asynchronously, do their network work
 * in a background task, and deliver results through callbacks in applyResults.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.Consumer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache

/**
 * Which optional arguments are set chooses the behaviour: discussionId with revisionId leads to
 * discussion navigation, revisionId with textRange leads to range adaptation, and anything else
 * opens the local file at offset 0.
 */
class OpenFileCommand(project: Project?, 
                      projectId: String,
                      private val fileId: String, 
                      private val revisionId: String?, 
                      private val discussionId: String?,
                      private val textRange: TextRange?) : Command(project, projectId) {

    /**
     * The callback receives a handler and a problem message; both null means there is nothing to
     * run in the IDE and nothing to report.
     */
    override fun getExecuteInIdeHandler(callback: (ExecuteInIdeHandler?, String?) -> Unit, force: Boolean) {
        if (project == null) {
            callback(null, null)
            return
        }

        val settings = UpsourceProjectSettings.getInstance(project)
        if (settings == null) {
            LOG.debug("Upsource settings is null")
            callback(null, null)
            return
        }

        // This settings value shadows the command's own projectId. Only adaptTextRange receives
        // it; buildBrowserLink and the discussion lookups use the constructor value.
        val projectId: String? = settings.projectId
        if (projectId.isNullOrEmpty()) {
            LOG.debug("project id is null")
            callback(null, null)
            return
        }

        val filePath = settings.computePathByFileId(fileId)
        // vFile is null when the id maps to no path or the path has no file on disk.
        val vFile = filePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

        // The discussion path runs even without a local file; in that case only the action that
        // opens the remote revision can be offered.
        if (discussionId != null && revisionId != null) {
            navigateToDiscussionInFileInIde(project, vFile, revisionId, callback)
            return
        }

        if (vFile == null) {
            callback(null, "Cannot find local file for '$fileId'")
            return
        }

        // The handler is returned at once with no problem; fetching content and navigating happen
        // only when handle() is invoked.
        callback(object : SimpleExecuteInIdeHandler() {
            override fun handle() {
                if (revisionId != null && textRange != null) {
                    adaptTextRange(project, vFile, projectId, revisionId, fileId, textRange, Consumer {
                        // A failed mapping still opens the file, at offset 0 with no selection,
                        // after the error notification.
                        if (it == null) {
                            Util.reportNotification(
                                    this@OpenFileCommand.project,
                                    "Upsource External Command",
                                    "Cannot compute text range in the local file",
                                    NotificationType.ERROR)
                        }
                        openFile(this@OpenFileCommand.project, vFile, it)
                    })

                } else {
                    openFile(this@OpenFileCommand.project, vFile, null)
                }
            }
        }, null)
    }

    override fun buildBrowserLink(connector: UpsourceConnector): String? {
        if (revisionId != null) {
            // Missing bounds are sent as -1 for both offsets. Without a revision no link is built
            // and null is returned.
            val startOffset = if (textRange != null) textRange.startOffset else -1
            val endOffset = if (textRange != null) textRange.endOffset else -1
            return connector.client.inBrowserClient.getFileLink(projectId, revisionId, fileId, startOffset, endOffset, true, false)
        }
        return null
    }

    private fun navigateToDiscussionInFileInIde(project: Project,
                                                virtualFile: VirtualFile?,
                                                revisionId: String,
                                                callback: (ExecuteInIdeHandler?, String?) -> Unit) {
        // A null connector ends the flow with neither handler nor problem.
        AuthManager.getUpsourceConnector(project, {
            if (it == null) {
                callback(null, null)
                return@getUpsourceConnector
            }
            Util.runUnderProgress(
                    project,
                    ProgressMode.DEAF,
                    UpsourceBundle.message("computing.offset.in.file.progress"),
                    object : SimpleTask() {
                        // Filled in run() and read in applyResults(), so a concurrent list is
                        // used; each entry pairs an action with its menu text.
                        private val actions = ContainerUtil.createConcurrentList<Pair<() -> Unit, String>>()
                        private var problem: String? = null

                        override fun run() {

                            // A problem is only returned together with a null action, namely when
                            // the discussion is missing in the requested revision.
                            val (mainAction, problemDescription) = computeNavigateToDiscussionAction(project, it, revisionId)
                            if (problemDescription != null) {
                                problem = problemDescription
                            }
                            if (mainAction == null) {
                                return
                            }

                            // The original-file action is added first; the local action is
                            // inserted at index 0, so the final order is local file, then original
                            // file.
                            actions.add(Pair(mainAction, UpsourceBundle.message("open.original.file.action.text")))

                            if (virtualFile != null) {
                                val smartAction = computeNavigateToDiscussionInLocalCodeAction(project, it, virtualFile, revisionId)
                                if (smartAction != null) {
                                    // the local file action goes first
                                    actions.add(0, Pair(smartAction, UpsourceBundle.message("open.local.file.action.text")))
                                }
                            }
                        }

                        override fun applyResults() {
                            // An empty list yields a null handler, but any problem text is still
                            // passed along.
                            callback(if (actions.isEmpty()) null else object: ExecuteInIdeHandler {
                                override fun getActions(): List<Pair<() -> Unit, String>> {
                                    return actions
                                }
                            }, problem)
                        }
                    })
        }, ProgressMode.DEAF, true)
    }

    internal fun computeNavigateToDiscussionAction(project: Project,
                                                   connector: UpsourceConnector,
                                                   revisionId: String): Pair<(() -> Unit)?, String?>
    {
        // Load errors are logged by the consumer, and the result may be null; both cases end in
        // the "cannot find discussion" problem.
        val discussions = connector.client.discussionsClient.loadFileDiscussions(projectId, revisionId, fileId, LoggingThrowableConsumer(LOG))
        // The first discussion whose id equals this command's discussionId is used.
        val discussion = discussions?.firstOrNull { this.discussionId == it.discussionId }
        if (discussion == null) {
            return Pair(null, UpsourceBundle.message("cannot.find.discussion.problem"))
        }

        val contentRevision = UpsourceContentRevisionBase.createContentRevision(project, revisionId, fileId)
        if (contentRevision == null) {
            LOG.debug("cannot create content revision")
            return Pair(null, null)
        }

        // Wrapping the revision content in a virtual file makes navigation open the text as it was
        // in that revision, not the local file.
        val vFile = ContentRevisionVirtualFile.create(contentRevision)
        if (vFile == null) {
            LOG.error("cannot create ContentRevisionVirtualFile")
            return Pair(null, null)
        }

        // A discussion without a range opens at the start of the file.
        val offset = discussion.textRange?.startOffset ?: 0
        return Pair({OpenFileDescriptor(project, vFile, offset).navigate(true)}, null)
    }

    internal fun computeNavigateToDiscussionInLocalCodeAction(project: Project, 
                                                              connector: UpsourceConnector,
                                                              file: VirtualFile,
                                                              revisionId: String): (() -> Unit)? {
        // The cache picks the remote revision that matches the local file; its VCS id must then be
        // translated into an Upsource revision id.
        val suitableRevId = UpsourceRevisionsCache.getInstance(project)?.findSuitableUpsourceRevisionForFile(connector, file)?.vcsRevisionId
        if (suitableRevId == null) {
            LOG.debug("cannot compute suitable revision")
            return null
        }

        val upsourceSuitableRevId = connector.computeUpsourceRevisionId(projectId, suitableRevId)
        if (upsourceSuitableRevId == null) {
            LOG.debug("cannot compute suitable Upsource revision id: $suitableRevId")
            return null
        }

        // The discussion is loaded again in the matched revision, because its offsets there refer
        // to text close to the local copy.
        val discussions = connector.client.discussionsClient.loadFileDiscussions(projectId, upsourceSuitableRevId, fileId, LoggingThrowableConsumer(LOG))
        val discussion = discussions?.firstOrNull { this.discussionId == it.discussionId }
        
        val discussionTextRange = discussion?.textRange
        if (discussionTextRange == null) {
            LOG.debug("cannot find discussion in suitable revision: $upsourceSuitableRevId")
            return null
        }

        val remoteFileContent = connector.getFileContent(projectId, upsourceSuitableRevId, fileId)
        // Empty remote content counts as a failure, since there would be nothing to map the range
        // from.
        if (remoteFileContent.isNullOrEmpty()) {
            LOG.debug("cannot load remote file content: ($upsourceSuitableRevId, $fileId)")
            return null
        }

        // The local text is read when the action runs, not when it is built, so edits made in
        // between are taken into account.
        return {
            val localFileContent = PsiManager.getInstance(project).findFile(file)?.text
            if (localFileContent != null) {
                // The range is mapped from the matched remote revision's content onto the local
                // text. If it cannot be mapped, the action does nothing.
                val newTextRange = DiscussionsUtil.interpolateTextRange(discussionTextRange, remoteFileContent, localFileContent)
                if (newTextRange != null) {
                    OpenFileDescriptor(project, file, newTextRange.startOffset).navigate(true)
                }
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(OpenFileCommand::class.java)

        /**
         * The caret moves to the range start, then the range is selected, but only if the selected
         * editor for the file is a text editor. For example, the range 10..25 puts the caret at 10
         * and selects characters 10 to 24.
         */
        private fun openFile(project: Project, file: VirtualFile, range: TextRange?) {
            OpenFileDescriptor(project, file, range?.startOffset ?: 0).navigate(true)
            if (range != null) {
                val fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(file)
                if (fileEditor is TextEditor) {
                    fileEditor.editor.let {
                        it.selectionModel.setSelection(range.startOffset, range.endOffset)
                    }
                }
            }
        }

        /**
         * The callback gets null when no connector is available or when the mapping fails, and
         * otherwise the mapped range.
         */
        private fun adaptTextRange(project: Project, file: VirtualFile, projectId: String,
                                   revisionId: String, fileId: String, textRange: TextRange,
                                   callback: Consumer<TextRange?>) {
            AuthManager.getUpsourceConnector(project, {
                if (it == null) {
                    callback.consume(null)
                    return@getUpsourceConnector
                }
                Util.runUnderProgress(
                        project,
                        ProgressMode.DEAF,
                        UpsourceBundle.message("upsource.executing.external.command"),
                        object : SimpleTask() {
                            private var adaptedRange: TextRange? = null
                            // run() executes in the background; the result is kept in a field
                            // until applyResults hands it to the callback.
                            override fun run() = run {
                                adaptedRange = doAdaptTextRange(it, project, file, projectId, revisionId, fileId, textRange)
                            }
                            override fun applyResults() = callback.consume(adaptedRange)
                        })
            }, true)
        }

        // Maps a range in the remote revision onto the current local file content
        private fun doAdaptTextRange(connector: UpsourceConnector, 
                                     project: Project, 
                                     file: VirtualFile, 
                                     projectId: String, 
                                     revisionId: String, 
                                     fileId: String, 
                                     textRange: TextRange): TextRange? {
            // Only null content is rejected here; unlike the discussion flow, empty remote content
            // is passed on to the mapping.
            val remoteContent = connector.getFileContent(projectId, revisionId, fileId)
            if (remoteContent == null) {
                LOG.debug("Cannot get remote file content")
                return null
            }

            // Local text comes from Util.getVirtualFileContent rather than from the PSI tree used
            // in the discussion flow.
            val localContent = Util.getVirtualFileContent(project, file)
            if (localContent == null) {
                LOG.debug("Cannot get local file content")
                return null
            }

            // A null result means the range could not be mapped, which makes handle() show the
            // error notification.
            return DiscussionsUtil.interpolateTextRange(textRange, remoteContent, localContent)
        }
    }
}
