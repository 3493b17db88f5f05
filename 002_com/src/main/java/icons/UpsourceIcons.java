/*
 * Holds the plugin's icons as static constants, set once when the class is initialized. Each
 * constant either loads a bundled image file through load or points at an existing platform icon
 * from AllIcons. Several constants share one platform icon, so changing the look of one of those
 * means updating every name that points to it.
 */
package icons;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class UpsourceIcons {

  /**
   * The private constructor keeps this a holder of constants that cannot be instantiated from
   * outside the class.
   */
  private UpsourceIcons() {
  }

  /**
   * Paths beginning with "/" are resolved by IconLoader from the classpath root through
   * UpsourceIcons.class, so these files are expected under the icons folder of the plugin's
   * resources.
   */
  @NotNull
  private static Icon load(String path) {
    return IconLoader.getIcon(path, UpsourceIcons.class);
  }

  @NotNull
  public static final Icon LOGO_SMALL = load("/icons/logo_small.png");
  @NotNull
  public static final Icon DISCUSSION = load("/icons/discussion.png");
  @NotNull
  public static final Icon DISCUSSION_SELECTED = load("/icons/discussion_selected.png");
  @NotNull
  public static final Icon DISCUSSION_RESOLVED = load("/icons/discussion_resolved.png");
  /**
   * REMOVE and REOPEN refer to existing platform icons and are not loaded from this plugin's
   * resources.
   */
  @NotNull
  public static final Icon REMOVE = AllIcons.Actions.GC;
  @NotNull
  public static final Icon REOPEN = AllIcons.Actions.Restart;
  @NotNull
  public static final Icon BRANCH = load("/icons/branch.png");
  @NotNull
  public static final Icon COMMENT = AllIcons.General.Balloon;

  /**
   * These three status icons, like the ones above, load PNG files; from DIFF_WITH_LOCAL onward,
   * except for the platform icons, the loaded files are SVG.
   */
  @NotNull
  public static final Icon SUCCESS = load("/icons/GreenOK.png");
  @NotNull
  public static final Icon FAILED = load("/icons/RedExcl.png");
  @NotNull
  public static final Icon IN_PROGRESS = load("/icons/GreyProgr.png");

  @NotNull
  public static final Icon EDIT_SOURCE = AllIcons.Actions.EditSource;
  @NotNull
  public static final Icon WARNING = AllIcons.General.BalloonWarning;
  @NotNull
  public static final Icon DIFF_WITH_LOCAL = load("/icons/diffWithCurrent.png");
  @NotNull
  public static final Icon REVIEWS_TOOL_WINDOW = load("/icons/reviewsToolWindow.svg");
  @NotNull
  public static final Icon NEWS_FEED_TOOL_WINDOW = load("/icons/feedToolWindow.svg");
  @NotNull
  public static final Icon OPEN_IN_BROWSER = load("/icons/open_in_browser.svg");
  @NotNull
  public static final Icon RESOLVE = load("/icons/resolve.svg");
  @NotNull
  public static final Icon REPLY = load("/icons/reply.svg");
  @NotNull
  public static final Icon ACCEPT_CHANGES = load("/icons/acceptChanges.svg");
  @NotNull
  public static final Icon RAISE_CONCERN = load("/icons/raiseConcern.svg");
  @NotNull
  public static final Icon LABEL = load("/icons/label.svg");
  @NotNull
  public static final Icon EMOJI = load("/icons/upsource-emoji.svg");

  /**
   * One SVG file per reaction, with file and constant names following one pattern, e.g.
   * EMOJI_PLUS_ONE loads emoji-plus-one.svg.
   */
  @NotNull public static final Icon EMOJI_THUMBS_UP = load("/icons/emoji-thumbs-up.svg");
  @NotNull public static final Icon EMOJI_THUMBS_DOWN = load("/icons/emoji-thumbs-down.svg");
  @NotNull public static final Icon EMOJI_OK = load("/icons/emoji-ok.svg");
  @NotNull public static final Icon EMOJI_STRONG = load("/icons/emoji-strong.svg");
  @NotNull public static final Icon EMOJI_CROSSED_FINGERS = load("/icons/emoji-crossed-fingers.svg");
  @NotNull public static final Icon EMOJI_THANKS = load("/icons/emoji-thanks.svg");
  @NotNull public static final Icon EMOJI_CONGRATULATIONS = load("/icons/emoji-congratulations.svg");
  @NotNull public static final Icon EMOJI_HAPPY = load("/icons/emoji-happy.svg");
  @NotNull public static final Icon EMOJI_COOL = load("/icons/emoji-cool.svg");
  @NotNull public static final Icon EMOJI_ITS_A_BUG = load("/icons/emoji-its-a-bug.svg");
  @NotNull public static final Icon EMOJI_WORRY = load("/icons/emoji-worry.svg");
  @NotNull public static final Icon EMOJI_DONT_TOUCH_ME = load("/icons/emoji-dont-touch-me.svg");
  @NotNull public static final Icon EMOJI_YES = load("/icons/emoji-yes.svg");
  @NotNull public static final Icon EMOJI_NO = load("/icons/emoji-no.svg");
  @NotNull public static final Icon EMOJI_PLUS_ONE = load("/icons/emoji-plus-one.svg");

  @NotNull
  public static final Icon MERGE_PULL_OR_MERGE_REQUEST = AllIcons.Actions.ShowAsTree;

  /**
   * CLOSE_NEW and CLEAN_LIGHT both hold AllIcons.Actions.Close, and CLOSE_NEW_HOVERED and CLEAN
   * both hold AllIcons.Actions.CloseHovered, so each pair is the same Icon object.
   */
  @NotNull
  public static final Icon CLOSE_NEW = AllIcons.Actions.Close;

  @NotNull
  public static final Icon CLOSE_NEW_HOVERED = AllIcons.Actions.CloseHovered;

  @NotNull
  public static final Icon PREVFILE = AllIcons.Actions.Back;

  @NotNull
  public static final Icon CLEAN = AllIcons.Actions.CloseHovered;

  @NotNull
  public static final Icon CLEAN_LIGHT = AllIcons.Actions.Close;

  /**
   * COMBO_ARROW and COMBO_BOX_BUTTON_ARROW are the same platform arrow icon, so changing the combo
   * arrow means changing both.
   */
  @NotNull
  public static final Icon COMBO_ARROW = AllIcons.General.ArrowDown;

  @NotNull
  public static final Icon COMBO_BOX_BUTTON_ARROW = AllIcons.General.ArrowDown;

  /**
   * Reuses the platform's generic edit action icon.
   */
  @NotNull
  public static final Icon OPEN_REPOSITORY_VERSION = AllIcons.Actions.Edit;
}
