/*
 * Turns a file and revision pair into a browser link for that file on the server and hands the
 * link to consumeLink. It checks for a configured project id, obtains a connector, then runs the
 * lookup as a background task under progress. applyResults then either reports an error
 * notification or passes the link on.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

internal class FileLinkComputer(private val project: Project, private val consumeLink: (String) -> Unit) : (FileIdAndRevisionId) -> Unit {
  override fun invoke(fileIdAndRevId: FileIdAndRevisionId) {
    // Both ids are read once, so the nested callbacks capture fixed values.
    val fileId = fileIdAndRevId.fileId
    val revisionId = fileIdAndRevId.revisionId
    val settings = UpsourceProjectSettings.getInstance(project)
    val projectId = settings?.projectId
    // Without a configured, non-empty project id no link can be built, so the click does nothing
    // and shows no notification.
    if (projectId != null && projectId.isNotEmpty()) {
      AuthManager.getUpsourceConnector(project, { connector ->
        if (connector != null) {
          // An anonymous task keeps the link as state shared between run and applyResults.
          object : SimpleTask() {
            var link: String? = null

            override fun run() {
              // Runs in the background task; the two -1 values are passed unchanged to
              // getFileLink.
              link = connector.client.inBrowserClient.getFileLink(projectId, revisionId, fileId, -1, -1, true, false)
            }

            override fun applyResults() {
              // Copied to a local so the null check smart-casts the mutable property.
              val link = this.link
              if (link == null) {
                // Any null from getFileLink becomes an error notification naming the revision;
                // consumeLink is not called in that case.
                Util.reportNotification(
                  project,
                  "Upsource Request Error",
                  UpsourceBundle.message("cannot.find.commit.in.upsource", revisionId),
                  NotificationType.ERROR
                )
              } else {
                // Reached only with a non-null link, after run() has finished.
                consumeLink.invoke(link)
              }
            }
          }.let { Util.runUnderProgress(project, ProgressMode.DEAF, UpsourceBundle.message("computing.url.progress"), it) }
        }
      }, ProgressMode.DEAF, true)
    }
  }
}
