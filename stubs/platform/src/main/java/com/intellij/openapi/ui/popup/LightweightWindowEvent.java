// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final JBPopup myPopup;
  private final boolean myOk;

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    myPopup = popup;
    myOk = ok;
  }

  public JBPopup asPopup() { return myPopup; }

  public boolean isOk() { return myOk; }
}
