// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.content;

public class ContentManagerAdapter {
  public void contentAdded(ContentManagerEvent event) {}

  public void contentRemoved(ContentManagerEvent event) {}
}
