// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorHyperlinkSupport {
  private record Link(int start, int end, HyperlinkInfo info) { }

  private final Document myDocument;
  private final List<Link> myLinks = new CopyOnWriteArrayList<>();

  public EditorHyperlinkSupport(Document document) { myDocument = document; }

  public void createHyperlink(int startOffset, int endOffset, TextAttributes attributes, HyperlinkInfo info) {
    myLinks.add(new Link(startOffset, endOffset, info));
  }

  public void clearHyperlinks() { myLinks.clear(); }

  public HyperlinkInfo getHyperlinkInfoByLineAndCol(int line, int col) {
    if (line >= myDocument.getLineCount()) return null;
    int offset = myDocument.getLineStartOffset(line) + col;
    for (Link link : myLinks) {
      if (link.start <= offset && offset <= link.end) return link.info;
    }
    return null;
  }
}
