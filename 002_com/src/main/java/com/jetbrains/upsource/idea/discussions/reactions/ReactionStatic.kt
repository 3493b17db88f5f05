/*
 * Declares the id, display label and icon that each reaction kind exposes.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import javax.swing.Icon

interface ReactionStatic {
  val id: String
  val label: String
  val icon: Icon
}
