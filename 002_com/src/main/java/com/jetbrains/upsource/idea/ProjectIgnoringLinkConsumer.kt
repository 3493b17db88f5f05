/*
 * Fits a handler that takes only a link into places that expect a (Project, String) handler.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.project.Project

/**
 * Drops the project argument and forwards only the link to consumeLink.
 */
internal class ProjectIgnoringLinkConsumer(private val consumeLink: (String) -> Unit) : (Project, String) -> Unit {
    override fun invoke(_project: Project, link: String) {
        consumeLink(link)
    }
}
