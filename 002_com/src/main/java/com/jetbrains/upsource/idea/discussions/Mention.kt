/*
 * A user mention with an id and a display name, equal only when both match.
 */
package com.jetbrains.upsource.idea.discussions

class Mention(val userId: String, val name: String) {
  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false
    val mention = o as Mention?
    if (userId != mention!!.userId) return false
    return name == mention.name
  }

  override fun hashCode(): Int {
    var result = userId.hashCode()
    // Because of +=, this yields 32 * userId hash plus name hash.
    result += 31 * result + name.hashCode()
    return result
  }
}
