/*
 * Holds a draft comment's text and creation time and stores them as "text" and "date" child
 * elements of a JDOM element. readExternal rebuilds a draft from those children and returns null
 * if either value can't be read. equals and hashCode compare text and date together, so drafts
 * with equal text but different timestamps are different.
 */
package com.jetbrains.upsource.idea.discussions.draft

import com.jetbrains.upsource.idea.util.parseLong
import org.jdom.Element

class UncommittedCommentData {
  var text: String = ""
  val date: Long

  constructor(text: String, date: Long) {
    this.text = text
    this.date = date
  }

  /**
   * Stamps the draft with the current wall-clock time in milliseconds.
   */
  constructor(text: String) {
    this.text = text
    date = System.currentTimeMillis()
  }

  fun writeExternal(element: Element) {
    // addContent returns the element it was called on, so both children are appended to the given
    // element, after any content it already has.
    element.addContent(Element(TEXT_TAG_NAME).addContent(text)).addContent(Element(DATE_TAG_NAME).addContent(date.toString()))
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true;
    if (other == null || javaClass != other.javaClass) return false
    other as UncommittedCommentData
    if (date != other.date) return false
    if (text != other.text) return false
    return true
  }

  override fun hashCode(): Int {
    var result = text.hashCode()
    // Folds the 64-bit date into 32 bits by xoring its halves; for example, 0x1_0000_0001 xor 1
    // gives 0x1_0000_0000, whose toInt is 0.
    result = 31 * result + (date xor (date ushr 32)).toInt()
    return result
  }

  companion object {
    private val TEXT_TAG_NAME = "text"
    private val DATE_TAG_NAME = "date"

    fun readExternal(element: Element): UncommittedCommentData? {
      val text = element.getChildText(TEXT_TAG_NAME)
      val date = parseLong(element.getChildText(DATE_TAG_NAME))
      // A missing text child or an unparsable date gives null instead of a partial draft.
      if (text != null && date != null) {
        return UncommittedCommentData(text, date)
      }
      return null
    }
  }

}
