/*
 * Sets out what a diff view must offer for review discussions, and adds static helpers that carry
 * review data through the diff machinery. Review data travels on a Change as an extra layer:
 * patchChange attaches it and getRequestAdditionData reads it back. When a viewer is created, init
 * builds the implementation for the request's change and stores it in the diff context.
 * getFromContext then finds it from an action's data context. A separate listener list, used only
 * on the dispatch thread, tells subscribers when a change has been read.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.actions.diff.ChangeDiffRequestProducer
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.discussions.Discussion
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussionData
import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

import java.nio.charset.Charset

import javax.swing.JComponent

abstract class DiscussionsDiffProvider {

    /**
     * Holds the review id, the discussions for each file and revision, the active revisions, and
     * an optional range to select, on the after side by default.
     */
    class RequestAdditionalData(
        val reviewId: String?,
        val pathAndRevision2Discussions: Map<FileIdAndRevisionId, List<Discussion>>,
        val activeRevisions: Collection<VcsRevisionInfo>,
        val textRangeToSelectInFile: TextRange? = null,
        val selectRangeInAfterRev: Boolean = true
    )

    /**
     * Copies the before and after revisions of the wrapped change, so it can sit in the layer map
     * as a Change while carrying the data.
     */
    class RequestedAdditionalDataChangeLayer(change: Change, val data: RequestAdditionalData) : Change(change.beforeRevision, change.afterRevision)

    abstract val afterRevRangeConverter: RangeConverter?

    abstract val beforeRevRangeConverter: RangeConverter?

    abstract val charset: Charset?

    abstract val editor1 : Editor?

    abstract val editor2 : Editor?

    abstract val component : JComponent

    abstract fun setDraftDiscussion(editor: Editor, draftData: DraftDiscussionData?)

    companion object {
        var instanceForTesting: DiscussionsDiffProvider? = null

        fun getRequestAdditionData(change: Change): RequestAdditionalData? {
            val reviewDataLayer = change.otherLayers[REVIEW_DATA_LAYER_NAME]

            // Yields null when the layer is missing or holds any other type.
            return if (reviewDataLayer is RequestedAdditionalDataChangeLayer) {
                reviewDataLayer.data
            } else null
        }

        fun patchChange(change: Change, data: RequestAdditionalData) {
            change.addAdditionalLayerElement(REVIEW_DATA_LAYER_NAME, RequestedAdditionalDataChangeLayer(change, data))
        }

        private const val REVIEW_DATA_LAYER_NAME = "REVIEW_DATA_LAYER"

        private val DISCUSSIONS_DIFF_PROVIDER = Key.create<DiscussionsDiffProvider>("UPSOURCE_DISCUSSIONS_DIFF_PROVIDER")

        fun init(viewer: FrameDiffTool.DiffViewer, context: DiffContext, request: DiffRequest) {
            val change = request.getUserData(ChangeDiffRequestProducer.CHANGE_KEY)
            // Requests with no Change under CHANGE_KEY get no provider, so getFromContext returns
            // null for their contexts.
            if (change != null) {
                val diffProvider = DiscussionsDiffProviderImpl(context, viewer, change, request)
                // Tying the provider to the viewer's lifetime disposes it together with the
                // viewer.
                Disposer.register(viewer, diffProvider)
                context.putUserData(DISCUSSIONS_DIFF_PROVIDER, diffProvider)
            }
        }

        fun getFromContext(context: DataContext): DiscussionsDiffProvider? {
            // A test instance, once set, wins over whatever any context holds.
            if (instanceForTesting != null) {
                return instanceForTesting
            }

            val data = DiffDataKeys.DIFF_CONTEXT.getData(context)
            return data?.getUserData(DISCUSSIONS_DIFF_PROVIDER)
        }

        // Lives in the companion, so it is shared by all providers, not owned by one viewer.
        private val changeReadListeners = mutableListOf<Consumer<Change>>()

        fun addReadChangeListener(listener: Consumer<Change>, disposable : Disposable) {
            Util.assertDispatchThread()

            changeReadListeners.add(listener)
            // The listener stays registered until the given disposable is disposed, and then it is
            // removed.
            Disposer.register(disposable, Disposable { changeReadListeners.remove(listener) })
        }

        fun fireReadChange(change: Change) {
            Util.assertDispatchThread()

            // Listeners are called in the order they were added, on the caller's thread.
            for (listener in changeReadListeners) {
                listener.consume(change)
            }
        }
    }
}
