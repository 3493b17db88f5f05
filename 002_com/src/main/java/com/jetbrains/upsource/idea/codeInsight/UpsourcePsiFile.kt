/*
 * Plain-text PSI file whose references come from a remote reference model rather than from
 * parsing. findReferenceAt asks the model for a target at the offset. It wraps the target in a
 * MyReference only when the target matches this file's revision and the configured project id, and
 * when its reference range lies within the text. The reference resolves to a MyTargetElement that
 * points back at it. When the target is in this same file, the reference reports a null fileId,
 * which the goto handler reads as local navigation.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.SingleRootFileViewProvider
import com.intellij.psi.impl.light.LightElement
import com.intellij.psi.impl.source.PsiPlainTextFileImpl
import com.intellij.util.ArrayUtil
import com.jetbrains.upsource.idea.client.RemotePsiTarget
import com.jetbrains.upsource.idea.client.UpsourceCodeReferenceModel
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

class UpsourcePsiFile(viewProvider: SingleRootFileViewProvider, private val upsourceReferences: UpsourceCodeReferenceModel, private val revisionId: String, val fileId: String): PsiPlainTextFileImpl(viewProvider) {
    override fun findReferenceAt(offset: Int): PsiReference? {
        val target = upsourceReferences.resolveRemoteReference(offset) ?: return null
        // Without project settings no reference is produced.
        val settings = UpsourceProjectSettings.getInstance(project) ?: return null
        val upsourceProjectId = settings.projectId
        // Only targets of this revision and project whose reference range fits into this file
        return when {
            // The last check rejects a target that starts where its reference starts, e.g.
            // reference 10..15 with target start 10, which would only jump in place.
            target.revisionId == this@UpsourcePsiFile.revisionId
                    && target.projectId == upsourceProjectId
                    && target.referenceStartOffset >= 0
                    && target.referenceEndOffset > target.referenceStartOffset
                    && target.referenceEndOffset <= this.textLength
                    && target.startOffset != target.referenceStartOffset
            -> MyReference(target)
            else -> null
        }
    }

    private inner class MyReference(target: RemotePsiTarget): UpsourceReference(this@UpsourcePsiFile) {
        private val targetElement: MyTargetElement =
                MyTargetElement(this@UpsourcePsiFile.manager, this@UpsourcePsiFile.language, this)

        /**
         * Null marks a target inside this file; any other file id is kept so the handler can open
         * that revision.
         */
        override val fileId: String? = if (this@UpsourcePsiFile.fileId == target.fileId) null else target.fileId
        override val revisionId: String? = target.revisionId
        override val targetOffset: Int = target.startOffset

        init {
            // The reference's element is the whole file, so file offsets serve directly as the
            // range within it.
            rangeInElement = TextRange(target.referenceStartOffset, target.referenceEndOffset)
        }

        /**
         * No completion variants are offered.
         */
        override fun getVariants(): Array<Any> = ArrayUtil.EMPTY_OBJECT_ARRAY
        override fun resolve(): PsiElement? = targetElement
    }

    class MyTargetElement(manager: PsiManager, language: Language, val reference: UpsourceReference): LightElement(manager, language) {
        override fun toString(): String = this::class.java.toString()
    }

}
