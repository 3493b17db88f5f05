/*
 * Turns a go-to-declaration request in an editor showing an UpsourcePsiFile into a navigable
 * target. The handler takes the editor's cached PSI file, adjusts the offset and asks the file for
 * an UpsourceReference there. A reference without a file id gives a LocalNavigator that moves the
 * caret in the same editor. Otherwise a content revision is built, and a RemoteNavigator opens it
 * at the target offset. Both navigators are light elements that exist only to carry navigate
 * behaviour.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.psi.impl.light.LightElement
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase

class UpsourceGotoDeclarationHandler : GotoDeclarationHandler {
    override fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor?): Array<PsiElement>? {
        val editor = editor ?: return null
        val project = editor.project ?: return null
        // Only documents whose cached PSI is an UpsourcePsiFile are handled; every null return
        // leaves the request to other handlers.
        val upsourcePsiFile = PsiDocumentManagerBase.getInstance(project).getCachedPsiFile(editor.document) as? UpsourcePsiFile ?: return null
        // adjustOffset may move the offset onto a neighbouring identifier character, so a caret
        // placed just after a word still finds its reference.
        val offsetToUse = TargetElementUtil.adjustOffset(upsourcePsiFile, editor.document, offset)
        val reference = upsourcePsiFile.findReferenceAt(offsetToUse) as? UpsourceReference ?: return null
        // Without a file id the target lies in the file currently open in the editor
        if (reference.fileId == null) {
            return arrayOf<PsiElement>(LocalNavigator(upsourcePsiFile, editor, reference.targetOffset))
        } else {
            val revisionFileId = UpsourceContentRevisionBase.createContentRevision(project, reference.revisionId, reference.fileId) ?: return null
            // A directory cannot be opened at an offset, so such a target gives no result.
            if (revisionFileId.file.isDirectory) return null
            return arrayOf<PsiElement>(RemoteNavigator(upsourcePsiFile, revisionFileId, reference.targetOffset))
        }
    }

    override fun getActionText(context: DataContext): String? = null

    /**
     * Opens the content revision as a virtual file at the offset; the source element only supplies
     * the PSI manager and language.
     */
    private class RemoteNavigator(source: PsiElement, private val contentRevision: ContentRevision, private val offset: Int): LightElement(source.manager, source.language) {
        override fun canNavigate() = true

        override fun navigate(requestFocus: Boolean) {
            OpenFileDescriptor(project, ContentRevisionVirtualFile.create(contentRevision), offset).navigate(requestFocus)
        }

        override fun toString() = this::class.java.name
    }

    private class LocalNavigator(source: PsiElement, private val editor: Editor, private val offset: Int): LightElement(source.manager, source.language) {
        override fun canNavigate() = true

        override fun navigate(requestFocus: Boolean) {
            val model = editor.caretModel
            val position = editor.offsetToLogicalPosition(offset)
            // Dropping extra carets and the selection first leaves one plain caret at the target,
            // centred in the view.
            model.removeSecondaryCarets()
            model.moveToLogicalPosition(position)
            editor.selectionModel.removeSelection()
            editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        }

        override fun toString() = this::class.java.name
    }
}
