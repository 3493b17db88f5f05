/*
 * Pairs a discussion with optional range markers in the main editor and in an additional editor,
 * with equality that compares markers by their offsets at call time rather than by identity.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.editor.RangeMarker

class EditorDiscussionData(val discussion: Discussion,
                           val rangeMarker: RangeMarker?,
                           val rangeMarkerInAdditionalEditor: RangeMarker?) {

  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false

    val that = o as EditorDiscussionData

    if (discussion != that.discussion) return false
    // Markers match when they are the same object, or both are non-null with equal start and end
    // offsets; a null and a non-null marker never match, while markers spanning 10..20 and 10..20
    // do.
    if (rangeMarker !== that.rangeMarker &&
        (rangeMarker == null || that.rangeMarker == null || rangeMarker.startOffset != that.rangeMarker.startOffset ||
           rangeMarker.endOffset != that.rangeMarker.endOffset)) return false

    if (rangeMarkerInAdditionalEditor !== that.rangeMarkerInAdditionalEditor &&
        (rangeMarkerInAdditionalEditor == null || that.rangeMarkerInAdditionalEditor == null ||
           rangeMarkerInAdditionalEditor.startOffset != that.rangeMarkerInAdditionalEditor.startOffset ||
           rangeMarkerInAdditionalEditor.endOffset != that.rangeMarkerInAdditionalEditor.endOffset)) return false
    return true
  }

  /**
   * Hashes marker start and end offsets, matching how equals compares markers.
   */
  override fun hashCode(): Int {
    var result = discussion.hashCode()
    // A marker spanning 5..9 adds 31*5+9 = 164 and a null marker adds 0; the value follows the
    // marker's current offsets.
    result = 31 * result + (rangeMarker?.let { 31 * it.startOffset + it.endOffset } ?: 0)
    result = 31 * result + (rangeMarkerInAdditionalEditor?.let { 31 * it.startOffset + it.endOffset } ?: 0)
    return result
  }
}
