/*
 * Maps VCS revision infos to server revision ids. A revision's stored upsourceRevisionId is used
 * when present; otherwise the connector computes one from the project id. Revisions that stay
 * unresolved are dropped from the list.
 */
@file:JvmName("UpsourceRevisionsUtilKt")

package com.jetbrains.upsource.idea.vcs

import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

fun Iterable<VcsRevisionInfo>.computeUpsourceRevisionIds(connector: UpsourceConnector, projectId: String): List<String> {
    return mapNotNull { it.computeUpsourceRevisionId(connector, projectId) }
}

private fun VcsRevisionInfo.computeUpsourceRevisionId(connector: UpsourceConnector, projectId: String): String? {
    return upsourceRevisionId ?: connector.computeUpsourceRevisionId(projectId, vcsRevisionId)
}
