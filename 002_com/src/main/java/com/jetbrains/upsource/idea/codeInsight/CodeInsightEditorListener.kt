/*
 * Connects editor lifecycle events to Upsource code insight. When an editor opens on a file that
 * resolves to an Upsource file id and revision provider, editorCreated creates a per-editor
 * disposable and stores it on the editor. It then loads code insight bound to that disposable and
 * installs inspection tooltips. editorReleased disposes the same disposable. Editors that lack a
 * project, a PSI file, a virtual file or a provider are skipped entirely.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.openapi.editor.event.EditorFactoryAdapter
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil

class CodeInsightEditorListener : EditorFactoryAdapter() {

    override fun editorCreated(event: EditorFactoryEvent) {
        val editor = event.editor
        // An editor with no project is skipped, because both the PSI lookup and the parent for the
        // disposable need one.
        val project = editor.project ?: return
        val document = editor.document
        // A document with no PSI file, or a PSI file with no virtual file, cannot be mapped to
        // Upsource, so the next line returns.
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
        val vFile = psiFile?.virtualFile ?: return
        val fileIdAndRevIdProvider = UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, vFile)
        if (fileIdAndRevIdProvider != null) {
            // One disposable per editor, registered under the project, so code insight tied to it
            // ends either when the editor is released or when the project closes, whichever comes
            // first.
            val editorDisposable = Disposer.newDisposable()
            Disposer.register(project, editorDisposable)
            // Stored on the editor so editorReleased can find and dispose it; without it,
            // highlighters would live until the project closes.
            editor.putUserData(UpsourceCodeInsightManager.EDITOR_DISPOSABLE_KEY, editorDisposable)
            val (fileId, revIdProvider) = fileIdAndRevIdProvider

            // The trailing lambda is empty, so nothing here reacts when loading finishes.
            UpsourceCodeInsightManager.loadAndInstallCodeInsight(
                    project, document, fileId, revIdProvider, editorDisposable, true) { }

            UpsourceCodeInsightManager.installInspectionTooltips(project, editor)
        }
    }

    override fun editorReleased(event: EditorFactoryEvent) {
        // Editors without a stored disposable were never set up here, so there is nothing to
        // release.
        event.editor.getUserData(UpsourceCodeInsightManager.EDITOR_DISPOSABLE_KEY)?.let { Disposer.dispose(it) }
    }
}
