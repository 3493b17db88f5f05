// Stand-in for the IDE host's API: hyperlinks of a console editor, drawn as highlighters and followed on a click.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;

import javax.swing.SwingUtilities;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorHyperlinkSupport {
  /**
   * The start and end offsets stay fixed while the highlighter moves with edits, unlike the
   * platform, which takes link ranges from the highlighters.
   */
  private record Link(int start, int end, HyperlinkInfo info, RangeHighlighter highlighter) { }

  private final Editor myEditor;
  private final Document myDocument;
  private final List<Link> myLinks = new CopyOnWriteArrayList<>();

  public EditorHyperlinkSupport(Editor editor, Project project) {
    myEditor = editor;
    myDocument = editor.getDocument();
    editor.getContentComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) return;
        int offset = editor.logicalPositionToOffset(editor.visualToLogicalPosition(editor.xyToVisualPosition(e.getPoint())));
        for (Link link : myLinks) {
          if (link.start <= offset && offset < link.end) link.info.navigate(project);
        }
      }
    });
  }

  /** Null attributes: the scheme's hyperlink attributes. */
  public void createHyperlink(int startOffset, int endOffset, TextAttributes attributes, HyperlinkInfo info) {
    // Returns nothing, unlike the platform's createHyperlink, which returns the highlighter it
    // adds.
    TextAttributes shown = attributes != null ? attributes : EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);
    myLinks.add(new Link(startOffset, endOffset, info, myEditor.getMarkupModel().addRangeHighlighter(
      startOffset, endOffset, HighlighterLayer.ADDITIONAL_SYNTAX, shown, HighlighterTargetArea.EXACT_RANGE)));
  }

  public void clearHyperlinks() {
    for (Link link : myLinks) link.highlighter.dispose();
    myLinks.clear();
  }

  public HyperlinkInfo getHyperlinkInfoByLineAndCol(int line, int col) {
    if (line >= myDocument.getLineCount()) return null;
    int offset = myDocument.getLineStartOffset(line) + col;
    for (Link link : myLinks) {
      if (link.start <= offset && offset <= link.end) return link.info;
    }
    return null;
  }
}
