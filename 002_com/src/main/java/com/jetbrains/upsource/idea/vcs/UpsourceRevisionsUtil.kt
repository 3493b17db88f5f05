/*
 * Converts and resolves revision identifiers. It splits a revision id at its last '-' to get the
 * commit id and cuts ids to seven characters for display. It also turns an IDE content revision or
 * virtual file into a pair: a file id, and a deferred function that gives the server revision id
 * once a connector is supplied. That function goes from VCS root to VCS cache, short revision info
 * and project id before it asks the connector. Each failed step ends in null, and most are logged
 * at debug level.
 */
package com.jetbrains.upsource.idea.vcs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcsUtil.VcsUtil
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase

object UpsourceRevisionsUtil {
    private val LOG = Logger.getInstance("#com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil")

    private const val MAPPING_ID_SEPARATOR = '-'
    private const val SHORT_REVISION_ID_LENGTH = 7

    // The commit id is the part after the last separator of the revision id
    fun getCommitId(revisionId: String): String {
        // Example: "abc-def-1234567890" has its last '-' at index 7, so the result is
        // "1234567890". An id with no '-' comes back whole, and one ending in '-' gives an empty
        // string.
        val separatorIndex = revisionId.lastIndexOf(MAPPING_ID_SEPARATOR)
        return if (separatorIndex >= 0) {
            revisionId.substring(separatorIndex + 1, revisionId.length)
        } else {
            revisionId
        }
    }

    /**
     * Example: "p-0123456789ab" gives "0123456", while a commit id shorter than seven characters
     * is returned unchanged.
     */
    fun shortenRevisionId(revisionId: String): String {
        return shortenCommitId(getCommitId(revisionId))
    }

    fun shortenCommitId(commitId: String): String {
        return if (commitId.length >= SHORT_REVISION_ID_LENGTH) {
            commitId.substring(0, SHORT_REVISION_ID_LENGTH)
        } else {
            commitId
        }
    }

    /**
     * The revision id comes back as a function, so the connector-dependent lookup runs only when
     * the caller passes a connector. The result is null for a non-Upsource revision when project
     * settings are missing or no file id maps to its path.
     */
    fun getFileIdAndRevisionIdProvider(project: Project, revision: ContentRevision): Pair<String, (UpsourceConnector) -> String?>? {
        if (revision is UpsourceContentRevisionBase) {
            val fileId = revision.fileId
            // The revision already carries its server id, so the lambda ignores the connector it
            // is given.
            return fileId to { upsourceClient -> revision.revisionId }
        } else {
            val upsourceProjectSettings = UpsourceProjectSettings.getInstance(project)
            if (upsourceProjectSettings != null) {
                val fileId = upsourceProjectSettings.computeFileIdByPath(revision.file.path)
                if (fileId != null) {
                    // The lambda captures the project and revision, so the whole VCS lookup chain
                    // runs again on each call.
                    return fileId to { upsourceClient ->
                        UpsourceRevisionsUtil.computeUpsourceRevisionId(
                            project,
                            upsourceClient,
                            revision.file,
                            revision.revisionNumber
                        )
                    }
                }
            }
            return null
        }
    }

    /**
     * Only files that wrap a content revision can be resolved; any other virtual file yields null.
     */
    fun getFileIdAndRevisionIdProvider(project: Project, file: VirtualFile): Pair<String, (UpsourceConnector) -> String?>? {
        val contentRevision = (file as? ContentRevisionVirtualFile)?.contentRevision
        if (contentRevision != null) {
            return getFileIdAndRevisionIdProvider(project, contentRevision)
        }
        return null
    }

    fun computeUpsourceRevisionId(project: Project,
                                  connector: UpsourceConnector,
                                  filePath: FilePath,
                                  revisionNumber: VcsRevisionNumber): String? {

        val vcsRoot = VcsUtil.getVcsRootFor(project, filePath)
        if (vcsRoot == null) {
            LOG.debug("VCS root is null: " + filePath.path)
            return null
        }

        val vcsCache = VcsCacheManager.getForAllRoots(project).get(vcsRoot)
        if (vcsCache == null) {
            LOG.debug("VCS cache is null: " + vcsRoot.path)
            return null
        }

        // The revision string is asserted non-null, so a revision number whose asString() is null
        // throws here instead of returning null.
        val vcsRevisionNumberString = revisionNumber.asString()!!
        // A VcsException from the cache is logged and treated the same as missing revision info.
        val shortInfo = try {
            vcsCache.getVcsRevisionShortInfo(vcsRevisionNumberString)
        } catch (e: VcsException) {
            LOG.debug(e)
            null
        }

        if (shortInfo == null) {
            LOG.debug("VcsRevisionShortInfo is null: " + vcsRevisionNumberString)
            return null
        }

        // Missing settings end the chain with null, and unlike the earlier steps this case is not
        // logged.
        val settings = UpsourceProjectSettings.getInstance(project) ?: return null

        val projectId = settings.projectId
        // A null or empty project id also yields null, without calling the connector.
        return if (!projectId.isNullOrEmpty()) {
            val upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, shortInfo.vcsRevisionId)
            if (upsourceRevisionId == null) {
                LOG.debug("revisionId is null: " + shortInfo.vcsRevisionId)
                return null
            }

            upsourceRevisionId
        } else {
            null
        }
    }
}
