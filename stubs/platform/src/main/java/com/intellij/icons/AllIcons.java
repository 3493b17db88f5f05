// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public class AllIcons {
  public static class Actions {
    /**
     * Every icon here is one blank 16-pixel icon, not the IDE's images.
     */
    public static final Icon Back = EmptyIcon.ICON_16, CheckOut = Back, Close = Back, CloseHovered = Back, Copy = Back, Edit = Back,
      EditSource = Back, GC = Back, Restart = Back, Selectall = Back, ShowAsTree = Back, Unselectall = Back;
  }

  public static class General {
    public static final Icon ArrowDown = EmptyIcon.ICON_16, Balloon = ArrowDown, BalloonWarning = ArrowDown, Remove = ArrowDown;
  }
}
