// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

import java.util.EventObject;

public class VisibleAreaEvent extends EventObject {
  public VisibleAreaEvent(Object source) { super(source); }
}
