/*
 * Attaches Upsource code insight to two-sided diff viewers when they are created. For a unified
 * viewer it builds before and after range converters and installs inspection tooltips on the
 * single editor through them. Then, for each side, it resolves a file id and a revision-id
 * callback, either from the change attached to the request or from the content's revision info.
 * For read-only documents that qualify, it loads code insight asynchronously and shows a progress
 * bar until the callback fires, then rediffs on success.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.diff.DiffContext
import com.intellij.diff.DiffContextEx
import com.intellij.diff.DiffExtension
import com.intellij.diff.DiffVcsDataKeys
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.diff.util.Side
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.actions.diff.ChangeDiffRequestProducer
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.diff.RangeConverter
import com.jetbrains.upsource.idea.discussions.diff.RangeConverterImpl
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil

class UpsourceDiffCodeInsightProvider : DiffExtension() {

    override fun onViewerCreated(viewer: FrameDiffTool.DiffViewer, context: DiffContext, request: DiffRequest) {
        val project = context.project ?: return

        if (request !is ContentDiffRequest) return
        val contents = request.contents
        // Only two-way diffs are handled, because Side.select picks contents by LEFT or RIGHT, so
        // requests with any other number of contents return here.
        if (contents.size != 2) return

        val rangeConverters = ArrayList<RangeConverter>()

        if (viewer is UnifiedDiffViewer) {
            val rangeConvertersPair = RangeConverterImpl.getRangeConvertersForDiff(viewer, request)
            val beforeRangeConverter = rangeConvertersPair.first
            val afterRangeConverter = rangeConvertersPair.second
            // Either converter may be null, so the list holds zero, one or two entries, and
            // tooltips cover only the sides that have one.
            beforeRangeConverter?.let { rangeConverters.add(it) }
            afterRangeConverter?.let { rangeConverters.add(it) }

            val editor = viewer.editor
            UpsourceCodeInsightManager.installInspectionTooltips(project, editor, rangeConverters.map { r -> Pair(r.actualDocument, r) })
        }

        for (side in Side.values()) {
            val content = side.select(contents)
            if (content !is DocumentContent) continue

            val fileIdAndRevIdProvider = getFileIdAndRevisionIdProvider(project, request, content, side)
            val document = content.document

            if (fileIdAndRevIdProvider != null) {
                // Writable documents are skipped entirely, including the tooltip loop below.
                if (document.isWritable) continue

                // Load code insight only for documents without a regular PSI file, or for diff PSI files
                val vFile = FileDocumentManager.getInstance().getFile(document)
                if (vFile == null && PsiDocumentManager.getInstance(project).getCachedPsiFile(document) == null ||
                        vFile != null && IdeaApiConnectorImpl.getInstance().isDiffPsiFile(vFile)) {
                    // The progress bar is switched off in the completion callback whether or not
                    // loading succeeded.
                    showProgressBar(context, true)

                    val (fileId, revIdProvider) = fileIdAndRevIdProvider
                    UpsourceCodeInsightManager.loadAndInstallCodeInsight(
                            project, document, fileId, revIdProvider, viewer, false) {
                        success ->
                        showProgressBar(context, false)
                        if (success && viewer is DiffViewerBase) {
                            // Rediff only after a successful load, so the viewer recomputes with
                            // the loaded insight.
                            viewer.scheduleRediff()
                        }
                    }
                }

                // Tooltips go on every editor currently showing this document, even when no load
                // was started above.
                for (editor in EditorFactory.getInstance().getEditors(document)) {
                    UpsourceCodeInsightManager.installInspectionTooltips(project, editor)
                }
            }
        }
    }

    companion object {

        /**
         * Returns the file id paired with a function that computes the Upsource revision id from a
         * connector, or null when neither source yields one.
         */
        private fun getFileIdAndRevisionIdProvider(project: Project, request: DiffRequest, content: DiffContent, side: Side): Pair<String, (UpsourceConnector) -> String?>? {
            val change = request.getUserData(ChangeDiffRequestProducer.CHANGE_KEY)
            if (change != null) {
                // The change attached to the request is tried first: LEFT picks the before
                // revision and RIGHT the after one. A null revision, as on the missing side of an
                // added or deleted file, falls through to the revision-info lookup.
                val revision = side.select(change.beforeRevision, change.afterRevision)
                if (revision != null) {
                    return UpsourceRevisionsUtil.getFileIdAndRevisionIdProvider(project, revision)
                }
            }

            val filePathAndRevNumber = content.getUserData(DiffVcsDataKeys.REVISION_INFO) ?: return null
            val filePath = filePathAndRevNumber.first
            val revision = filePathAndRevNumber.second
            // Null settings or an unmapped path give null, and the revision id is computed only
            // when the returned function is called with a connector.
            return UpsourceProjectSettings.getInstance(project)?.computeFileIdByPath(filePath.path)?.let {
                fileId -> Pair(fileId, { connector: UpsourceConnector ->
                    UpsourceRevisionsUtil.computeUpsourceRevisionId(project, connector, filePath, revision) })
            }
        }

        internal fun showProgressBar(context: DiffContext, show: Boolean) {
            // Contexts that are not DiffContextEx offer no progress bar, so the call does nothing
            // for them.
            if (context is DiffContextEx) {
                context.showProgressBar(show)
            }
        }
    }
}
