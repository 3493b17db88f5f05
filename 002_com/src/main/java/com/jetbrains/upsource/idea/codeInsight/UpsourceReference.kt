/*
 * Declares what the goto handler reads from a reference: revision, file id and target offset.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReferenceBase

/**
 * The true argument makes the reference soft.
 */
abstract class UpsourceReference(psiFile: PsiFile) : PsiReferenceBase<PsiFile>(psiFile, true) {
    abstract val revisionId: String?
    abstract val fileId: String?
    abstract val targetOffset: Int
}
