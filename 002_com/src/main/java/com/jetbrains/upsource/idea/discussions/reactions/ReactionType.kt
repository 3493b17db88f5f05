/*
 * Enumerates the fixed set of reaction kinds as ReactionStatic implementations, each pairing a
 * string id with a localized label and an icon. Each label is read from UpsourceBundle when the
 * enum class initializes, using a key made of the id followed by "-reaction.label".
 * ToggleReactionAction passes the id to Comment.toggleReaction. The declaration order here is also
 * the iteration order of any EnumSet of these values, such as the one ReactionsToolbar builds.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.ui.PaintModeIcon
import icons.UpsourceIcons
import javax.swing.Icon

/**
 * List of reactions allowed by Upsource.
 */
enum class ReactionType(
  override val id: String,
  override val label: String,
  override val icon: Icon
) : ReactionStatic {
  /**
   * The id is the value handed to Comment.toggleReaction, so changing it changes what is sent for
   * this reaction. The label key and the UpsourceIcons constant follow the same name.
   */
  THUMBS_UP(
    id = "thumbs-up",
    label = UpsourceBundle.message("thumbs-up-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_THUMBS_UP)
  ),
  THUMBS_DOWN(
    id = "thumbs-down",
    label = UpsourceBundle.message("thumbs-down-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_THUMBS_DOWN)
  ),
  OK(
    id = "ok",
    label = UpsourceBundle.message("ok-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_OK)
  ),
  STRONG(
    id = "strong",
    label = UpsourceBundle.message("strong-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_STRONG)
  ),
  CROSSED_FINGERS(
    id = "crossed-fingers",
    label = UpsourceBundle.message("crossed-fingers-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_CROSSED_FINGERS)
  ),
  THANKS(
    id = "thanks",
    label = UpsourceBundle.message("thanks-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_THANKS)
  ),
  CONGRATULATIONS(
    id = "congratulations",
    label = UpsourceBundle.message("congratulations-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_CONGRATULATIONS)
  ),
  HAPPY(
    id = "happy",
    label = UpsourceBundle.message("happy-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_HAPPY)
  ),
  COOL(
    id = "cool",
    label = UpsourceBundle.message("cool-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_COOL)
  ),
  ITS_A_BUG(
    id = "its-a-bug",
    label = UpsourceBundle.message("its-a-bug-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_ITS_A_BUG)
  ),
  WORRY(
    id = "worry",
    label = UpsourceBundle.message("worry-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_WORRY)
  ),
  DONT_TOUCH_ME(
    id = "dont-touch-me",
    label = UpsourceBundle.message("dont-touch-me-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_DONT_TOUCH_ME)
  ),
  YES(
    id = "yes",
    label = UpsourceBundle.message("yes-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_YES)
  ),
  NO(
    id = "no",
    label = UpsourceBundle.message("no-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_NO)
  ),
  /**
   * A new entry needs a matching bundle key and UpsourceIcons constant, because both are read as
   * soon as the enum class initializes.
   */
  PLUS_ONE(
    id = "plus-one",
    label = UpsourceBundle.message("plus-one-reaction.label"),
    icon = PaintModeIcon(UpsourceIcons.EMOJI_PLUS_ONE)
  )
}
