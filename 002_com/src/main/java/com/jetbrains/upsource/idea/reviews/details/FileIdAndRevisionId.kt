/*
 * Holds a file id and a revision id as one value: instances are equal when both ids match and
 * their exact classes agree, with a matching hash.
 */
package com.jetbrains.upsource.idea.reviews.details

class FileIdAndRevisionId(val fileId: String, val revisionId: String) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    val that = other as FileIdAndRevisionId

    if (fileId != that.fileId) return false
    return revisionId == that.revisionId

  }

  override fun hashCode(): Int {
    var result = fileId.hashCode()
    result = 31 * result + revisionId.hashCode()
    return result
  }
}
