// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

public class TooltipEvent {
  private final boolean myInsideBalloon;

  public TooltipEvent(boolean insideBalloon) { myInsideBalloon = insideBalloon; }

  public boolean isIsEventInsideBalloon() { return myInsideBalloon; }
}
