// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.content;

public class ContentManagerEvent {
  private final Content myContent;

  public ContentManagerEvent(Content content) { myContent = content; }

  public Content getContent() { return myContent; }
}
