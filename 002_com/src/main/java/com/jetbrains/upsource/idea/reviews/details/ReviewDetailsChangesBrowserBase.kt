/*
 * Abstract base for the review details changes browser: a committed-changes browser that starts
 * with no changes and also acts as data provider and disposable.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangesBrowser

abstract class ReviewDetailsChangesBrowserBase(project: Project)
  : ChangesBrowser(project, emptyList(), emptyList(), null,
                   false, false, null, ChangesBrowser.MyUseCase.COMMITTED_CHANGES, null), DataProvider, Disposable
