/*
 * Fetches code-insight data (inspection results, syntax markup and references) for one file
 * revision from the server and installs it into a document's markup model, then shows inspection
 * messages as hover tooltips. loadAndInstallCodeInsight checks the project id, gets a connector
 * asynchronously and checks its API version. It then runs a task that resolves the revision and
 * loads the data, and hands the result to installHighlightingAndReferences. Inspection
 * highlighters carry a MyErrorStripeTooltip marker. MyEditorMouseMotionListener turns the mouse
 * position into document offsets and looks up marked highlighters through showTooltip. The
 * component's own disposable ties the editor factory listener to the span between initComponent
 * and disposeComponent.
 */
package com.jetbrains.upsource.idea.codeInsight

import com.intellij.codeInsight.daemon.impl.DaemonTooltipUtil
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.hint.TooltipController
import com.intellij.ide.IdeTooltipManager
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ApplicationComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.VcsException
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.SingleRootFileViewProvider
import com.intellij.psi.impl.PsiDocumentManagerBase
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.Consumer
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.client.UpsourcePsiData
import com.jetbrains.upsource.idea.configuration.UpsourceColors
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.discussions.diff.RangeConverter
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

/**
 * initComponent registers the editor factory listener against the private disposable, and
 * disposeComponent disposes that disposable, which removes the listener again.
 */
class UpsourceCodeInsightManager : ApplicationComponent {
    companion object {
        private val LOG = Logger.getInstance(UpsourceCodeInsightManager::class.java)
        /**
         * Passed to loadFilePsi so that loading failures are logged as warnings instead of
         * propagating.
         */
        private val ERROR_CONSUMER = Consumer<Throwable> { LOG.warn(it) }

        internal val EDITOR_DISPOSABLE_KEY = Key.create<Disposable>("EDITOR_DISPOSABLE")

        /**
         * The callback gets true only after highlighters are installed. It gets false when there
         * is no project id, no connector, an API version below 18, no revision, a disposed parent
         * or no loaded data.
         */
        fun loadAndInstallCodeInsight(project: Project, document: Document, fileId: String, revisionIdProvider: (UpsourceConnector)->String?,
                                      disposable: Disposable, textBackgroundColorAllowed: Boolean, callback: (Boolean)->Unit) {
            val projectId = UpsourceProjectSettings.getInstance(project)?.projectId
            if (projectId == null) {
                callback(false)
                return
            }
            LOG.debug("trying to load data")

            // A child of the caller's disposable, so disposing the caller also removes the
            // highlighters registered under it, and applyResults can tell that the caller went
            // away during loading.
            val parentDisposable = Disposer.newDisposable()
            Disposer.register(disposable, parentDisposable)
            AuthManager.getUpsourceConnector(project, { connector ->
                if (connector == null) {
                    LOG.debug("UpsourceConnector is null")
                    callback(false)
                } else if (connector.apiVersion < 18) {
                    LOG.debug("api version is not supported")
                    callback(false)
                } else {
                    // revisionId and psiData carry what run computed over to applyResults;
                    // applyResults reads only these fields.
                    Util.runInBackground(project, object : SimpleTask() {
                        private var revisionId: String? = null

                        private var psiData: UpsourcePsiData? = null

                        override fun run() {
                            try {
                                revisionId = revisionIdProvider(connector)
                            } catch (e: VcsException) {
                                LOG.error(e)
                                return
                            }

                            if (revisionId == null)
                                return

                            val client = connector.client
                            psiData = client.loadFilePsi(projectId, revisionId!!, fileId, ERROR_CONSUMER)
                        }

                        override fun applyResults() {
                            // If the caller was disposed while the task ran, nothing is installed,
                            // since the highlighters would be registered under an already disposed
                            // parent.
                            if (revisionId == null || Disposer.isDisposed(parentDisposable)) {
                                callback(false)
                                return
                            }

                            if (psiData == null) {
                                LOG.debug("psiData is null: $fileId @ $revisionId")
                                callback(false)
                                return
                            }
                            LOG.debug("UpsourcePsiData: markup - ${psiData!!.markup != null}, inspections - ${psiData!!.inspections != null}, references - ${psiData!!.references != null}")

                            installHighlightingAndReferences(project, document, psiData!!, revisionId!!, fileId, parentDisposable, textBackgroundColorAllowed)
                            callback(true)
                        }
                    })
                }
            }, false)
        }

        /**
         * Only ranges inside 0..textLength are used; with a document of length 100, a range
         * 95..105 is dropped. With a null disposable the highlighters stay until something else
         * removes them.
         */
        fun installHighlightingAndReferences(project: Project, document: Document, psiData: UpsourcePsiData, revisionId: String, fileId: String,
                                             disposable: Disposable?, textBackgroundColorAllowed: Boolean) {
            val fullRange = TextRange(0, document.textLength)
            val markupModel = DocumentMarkupModel.forDocument(document, project, true) as MarkupModelEx
            val highlighters = ArrayList<RangeHighlighter>()
            ContainerUtil.notNullize(psiData.inspections).forEach {
                val range = it.range
                if (fullRange.contains(range)) {
                    // A missing severity becomes INFORMATION, which toLayer maps to
                    // ADDITIONAL_SYNTAX.
                    val severity = it.severity ?: HighlightSeverity.INFORMATION
                    val textAttrsKeyName = it.attributesKeyName
                    // Inspections with ERROR severity, no attributes key name, or a key the global
                    // scheme has no attributes for get no highlighter and therefore no tooltip.
                    if (textAttrsKeyName != null && severity != HighlightSeverity.ERROR) {
                        val globalScheme = EditorColorsManager.getInstance().globalScheme
                        var textAttrs: TextAttributes? = globalScheme.getAttributes(TextAttributesKey.createTextAttributesKey(textAttrsKeyName))
                        if (textAttrs != null) {
                            // When background colors are not allowed, a warning whose attributes
                            // have a background is drawn with the scheme's
                            // WARNING_IN_DIFF_ATTRIBUTES_KEY attributes instead, but only if the
                            // scheme defines them; otherwise the original attributes stay.
                            if ((severity == HighlightSeverity.WARNING || severity == HighlightSeverity.WEAK_WARNING) &&
                                    textAttrs.backgroundColor != null && !textBackgroundColorAllowed) {
                                val textAttrsFromSeverity = globalScheme.getAttributes(UpsourceColors.WARNING_IN_DIFF_ATTRIBUTES_KEY)
                                if (textAttrsFromSeverity != null) {
                                    textAttrs = textAttrsFromSeverity
                                }
                            }
                            val startOffset = range.startOffset
                            val endOffset = range.endOffset
                            val highlighter = markupModel.addRangeHighlighter(startOffset, endOffset, toLayer(severity), textAttrs,
                                    HighlighterTargetArea.EXACT_RANGE)
                            val message = it.message
                            // The marker type is what showTooltip looks for, so only highlighters
                            // made here produce hover tooltips.
                            highlighter.errorStripeTooltip = MyErrorStripeTooltip(message)
                            highlighters.add(highlighter)
                        }
                    }
                }
            }
            // Syntax markup goes on the SYNTAX layer with its own attributes and no tooltip.
            ContainerUtil.notNullize(psiData.markup).filter { fullRange.contains(it.range) }.forEach {
                highlighters.add(markupModel.addRangeHighlighter(it.range.startOffset, it.range.endOffset, HighlighterLayer.SYNTAX, it.attributes,
                        HighlighterTargetArea.EXACT_RANGE))
            }
            val references = psiData.references
            if (references != null) {
                // A PSI file holding the references is attached only when the document has neither
                // a backing file nor cached PSI, so existing PSI is never replaced. The light file
                // takes the document text as it is at this moment.
                if (FileDocumentManager.getInstance().getFile(document) == null &&
                        PsiDocumentManager.getInstance(project).getCachedPsiFile(document) == null) {
                    val virtualFile = LightVirtualFile("UpsourcePsiFile", FileTypes.PLAIN_TEXT, document.charsSequence)
                    val fileViewProvider = SingleRootFileViewProvider(PsiManager.getInstance(project), virtualFile, false)
                    val psiFile = UpsourcePsiFile(fileViewProvider, references, revisionId, fileId)
                    (PsiDocumentManager.getInstance(project) as PsiDocumentManagerBase).associatePsi(document, psiFile)
                }
            }

            if (disposable != null) {
                // Only the highlighters are handed to HighlightersDisposable; the associated PSI file is not
                // tied to this disposable.
                Disposer.register(disposable, HighlightersDisposable(highlighters))
            }
        }

        /**
         * Compares by identity: WARNING and WEAK_WARNING go to the WARNING layer, ERROR goes to
         * ERROR, and INFORMATION or any other severity goes to ADDITIONAL_SYNTAX.
         */
        private fun toLayer(severity: HighlightSeverity): Int {
            return when {
                severity === HighlightSeverity.WARNING || severity === HighlightSeverity.WEAK_WARNING -> HighlighterLayer.WARNING
                severity === HighlightSeverity.ERROR -> HighlighterLayer.ERROR
                else -> HighlighterLayer.ADDITIONAL_SYNTAX
            }
        }

        /**
         * Scans every highlighter in the document and takes the first valid marked one whose range
         * contains offsetInDocument inclusively, so a range 10..15 matches offsets 10 through 15.
         * The tooltip is positioned at offsetInEditor, which may differ from offsetInDocument when
         * a converter is used.
         */
        fun showTooltip(editor: Editor, markupModel: MarkupModelEx, offsetInEditor: Int, offsetInDocument: Int): Boolean {
            val highlighterAndTooltipRef = Ref.create<Pair<RangeHighlighterEx, String>>()
            // Returning false from the processor stops the scan at the first match.
            markupModel.processRangeHighlightersOverlappingWith(0, editor.document.textLength) {
                val tooltipObj = it.errorStripeTooltip
                if (tooltipObj is MyErrorStripeTooltip && it.isValid && it.startOffset <= offsetInDocument && offsetInDocument <= it.endOffset) {
                    highlighterAndTooltipRef.set(Pair(it, tooltipObj.text))
                    false
                } else {
                    true
                }
            }
            val highlighterAndTooltip = highlighterAndTooltipRef.get()

            // An empty message counts as no match, so the caller may cancel tooltips instead.
            if (highlighterAndTooltip != null && !highlighterAndTooltip.second.isEmpty()) {
                val highlighter = highlighterAndTooltip.first
                // The message becomes the tooltip text of an INFORMATION annotation with an empty
                // description, spanning the highlighter's current range.
                val info = HighlightInfo.fromAnnotation(Annotation(highlighter.startOffset, highlighter.endOffset, HighlightSeverity.INFORMATION, "",
                        highlighterAndTooltip.second))
                DaemonTooltipUtil.showInfoTooltip(info, editor, offsetInEditor)
                return true
            }
            return false
        }

        fun installInspectionTooltips(project: Project, editor: Editor) {
            // With a single document and no converter, editor offsets and document offsets are the
            // same.
            installInspectionTooltips(project, editor, listOf(editor.document to null))
        }

        fun installInspectionTooltips(project: Project, editor: Editor, documentAndRangeConverterList: List<Pair<Document, RangeConverter?>>) {
            // The listener is added without a disposable, so it is not removed here and stays for
            // the editor's lifetime.
            editor.addEditorMouseMotionListener(MyEditorMouseMotionListener(project, documentAndRangeConverterList))
        }
    }

    override fun getComponentName() = "UpsourcePsiManager"

    private val disposable = Disposer.newDisposable()

    override fun initComponent() {
        // Registering against the component's disposable means disposeComponent is enough to
        // unregister the listener.
        EditorFactory.getInstance().addEditorFactoryListener(CodeInsightEditorListener(), disposable)
    }

    override fun disposeComponent() {
        Disposer.dispose(disposable)
    }

    // marks highlighters installed here so that their tooltips can be found on hover
    private class MyErrorStripeTooltip(val text: String) {
        override fun toString() = text
    }

    /**
     * Markup models are resolved once at construction, one per document, each paired with its
     * optional range converter.
     */
    private class MyEditorMouseMotionListener(private val project: Project, documentAndRangeConverterList: List<Pair<Document, RangeConverter?>>) : EditorMouseMotionListener {

        private val markupModelAndRangeConverterList = documentAndRangeConverterList.map {
            (DocumentMarkupModel.forDocument(it.first, project, true) as MarkupModelEx) to it.second
        }

        private val tooltipController = TooltipController()

        override fun mouseMoved(e: EditorMouseEvent) {
            val editor = e.editor
            // Events from editors of other projects are ignored entirely, so their tooltips are
            // left alone.
            if (project == editor.project) {
                var shown = false
                try {
                    shown = showTooltip(editor, e)
                } finally {
                    // Runs even if showTooltip throws, so a stale tooltip is cancelled unless the
                    // controller says it should survive this mouse event.
                    if (!shown && !tooltipController.shouldSurvive(e.mouseEvent)) {
                        DaemonTooltipUtil.cancelTooltips()
                    }
                }
            }
        }

        private fun showTooltip(editor: Editor, e: EditorMouseEvent): Boolean {
            val visual = editor.xyToVisualPosition(e.mouseEvent.point)
            // Positions inside or before a soft wrap have no real text under them, so no tooltip
            // is shown.
            if (!editor.softWrapModel.isInsideOrBeforeSoftWrap(visual)) {
                val logical = editor.visualToLogicalPosition(visual)
                val offsetInEditor = editor.logicalPositionToOffset(logical)

                // Tooltips appear only in the text area, not while the control key is held, and
                // not while another IDE tooltip is open.
                if (e.area != EditorMouseEventArea.EDITING_AREA || UIUtil.isControlKeyDown(e.mouseEvent) || IdeTooltipManager.getInstance().hasCurrent())
                    return false

                // Detects a mouse beyond the end of a line. On a 5-character line with the mouse
                // at column 12, the offset maps back to column 5, which differs from 12, so
                // nothing is shown.
                if (editor.offsetToLogicalPosition(offsetInEditor).column != logical.column) return false

                for ((markupModel, rangeConverter) in markupModelAndRangeConverterList) {
                    // The converter maps a zero-length range at the editor offset to the real
                    // document; a null result gives -1 and that document is skipped. The first
                    // document that shows a tooltip wins.
                    val offsetInDocument = if (rangeConverter == null) offsetInEditor else rangeConverter.getRealRange(TextRange(offsetInEditor, offsetInEditor), editor.document)?.startOffset ?: -1
                    if (offsetInDocument >= 0 && showTooltip(editor, markupModel, offsetInEditor, offsetInDocument)) {
                        return true
                    }
                }
            }
            return false
        }

        override fun mouseDragged(e: EditorMouseEvent) {
            // Any drag cancels the tooltips that this controller manages.
            tooltipController.cancelTooltips()
        }
    }
}
