// Stand-in for the IDE host's API: the two-side text diff viewer, two editors side by side with changed lines highlighted.
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.comparison.ComparisonManagerImpl;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.fragments.DiffFragment;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.tools.util.DiffDataKeys;
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer;
import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.tools.util.text.LineOffsetsUtil;
import com.intellij.diff.util.DiffUserDataKeysEx;
import com.intellij.diff.util.Range;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.actions.diff.ChangeDiffRequestProducer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TwosideTextDiffViewer is an interface in this stub, while in the IDE it is an abstract class
 * that SimpleDiffViewer extends.
 */
public class SimpleDiffViewer implements TwosideTextDiffViewer {
  private static final Color INSERTED = new Color(0xCCEECC), DELETED = new Color(0xDDDDDD), MODIFIED = new Color(0xCCDDF8),
    WORDS = new Color(0xA8C4F0);
  private final DiffContext myContext;
  private final ContentDiffRequest myRequest;
  private final EditorEx myEditor1;
  private final EditorEx myEditor2;
  private final JPanel myPanel = new Panel();
  private final List<RangeHighlighter> myHighlighters = new ArrayList<>();
  private List<LineFragment> myFragments = Collections.emptyList();
  private EditorEx myCurrentEditor;
  private boolean mySyncing;
  private volatile boolean myDisposed;

  public SimpleDiffViewer(DiffContext context, ContentDiffRequest request) {
    myContext = context;
    myRequest = request;
    myEditor1 = editor(0);
    myEditor2 = editor(1);
    myCurrentEditor = myEditor2;
    sync(myEditor1, myEditor2, true);
    sync(myEditor2, myEditor1, false);
    // The diff is computed here and on explicit scheduleRediff calls only, with no document
    // listener, while the IDE's viewer recomputes whenever either side is edited.
    scheduleRediff();
  }

  private EditorEx editor(int side) {
    Document document = ((DocumentContent)myRequest.getContents().get(side)).getDocument();
    EditorEx editor = (EditorEx)EditorFactory.getInstance().createEditor(document, myContext.getProject());
    editor.getContentComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) { myCurrentEditor = editor; }
    });
    myPanel.add(editor.getComponent());
    return editor;
  }

  /** Keeps the line at the top of {@code to} matching the one at the top of {@code from}. */
  private void sync(EditorEx from, EditorEx to, boolean left) {
    from.getScrollingModel().addVisibleAreaListener(e -> {
      if (mySyncing) return;
      mySyncing = true;
      try {
        JComponent text = from.getContentComponent();
        int height = text.getFontMetrics(text.getFont()).getHeight(), y = from.getScrollingModel().getVisibleArea().y;
        to.getScrollPane().getVerticalScrollBar().setValue(transfer(y / height, left) * height + y % height);
      }
      finally {
        mySyncing = false;
      }
    });
  }

  private int transfer(int line, boolean left) {
    int delta = 0;
    for (LineFragment f : myFragments) {
      int start = left ? f.getStartLine1() : f.getStartLine2(), end = left ? f.getEndLine1() : f.getEndLine2();
      int otherStart = left ? f.getStartLine2() : f.getStartLine1(), otherEnd = left ? f.getEndLine2() : f.getEndLine1();
      if (line < start) break;
      if (line < end) return otherStart + Math.min(line - start, Math.max(0, otherEnd - otherStart - 1));
      delta = otherEnd - end;
    }
    return line + delta;
  }

  @Override
  public void scheduleRediff() {
    String text1 = myEditor1.getDocument().getText(), text2 = myEditor2.getDocument().getText();
    DiffUserDataKeysEx.DiffComputer computer = myRequest.getUserData(DiffUserDataKeysEx.CUSTOM_DIFF_COMPUTER);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<LineFragment> fragments;
      if (computer != null) fragments = computer.compute(text1, text2, ComparisonPolicy.DEFAULT, true, new EmptyProgressIndicator());
      else {
        LineOffsets offsets1 = LineOffsetsUtil.create(text1), offsets2 = LineOffsetsUtil.create(text2);
        fragments = ComparisonManagerImpl.getInstanceImpl().compareLinesInner(
          new Range(0, offsets1.getLineCount(), 0, offsets2.getLineCount()), text1, text2, offsets1, offsets2,
          ComparisonPolicy.DEFAULT, true, new EmptyProgressIndicator());
      }
      ApplicationManager.getApplication().invokeLater(() -> apply(fragments));
    });
  }

  private void apply(List<LineFragment> fragments) {
    if (myDisposed) return;
    for (RangeHighlighter h : myHighlighters) h.dispose();
    myHighlighters.clear();
    myFragments = fragments;
    for (LineFragment f : fragments) {
      boolean deleted = f.getStartLine2() == f.getEndLine2(), inserted = f.getStartLine1() == f.getEndLine1();
      Color color = inserted ? INSERTED : deleted ? DELETED : MODIFIED;
      highlight(myEditor1, f.getStartOffset1(), f.getEndOffset1(), inserted, color);
      highlight(myEditor2, f.getStartOffset2(), f.getEndOffset2(), deleted, color);
      if (f.getInnerFragments() != null) for (DiffFragment inner : f.getInnerFragments()) {
        add(myEditor1, f.getStartOffset1() + inner.getStartOffset1(), f.getStartOffset1() + inner.getEndOffset1(), 1, WORDS);
        add(myEditor2, f.getStartOffset2() + inner.getStartOffset2(), f.getStartOffset2() + inner.getEndOffset2(), 1, WORDS);
      }
    }
  }

  /** Changed lines get a background; a side without lines gets a line under the place where the other side's lines go. */
  private void highlight(EditorEx editor, int start, int end, boolean empty, Color color) {
    if (!empty) {
      myHighlighters.add(editor.getMarkupModel().addRangeHighlighter(start, end, 0, new TextAttributes(null, color, null, null, 0),
                                                                     HighlighterTargetArea.LINES_IN_RANGE));
      return;
    }
    int offset = Math.max(0, start - 1);
    myHighlighters.add(editor.getMarkupModel().addRangeHighlighter(offset, offset, 0, new TextAttributes(
      null, null, color.darker(), EffectType.LINE_UNDERSCORE, 0), HighlighterTargetArea.LINES_IN_RANGE));
  }

  private void add(EditorEx editor, int start, int end, int layer, Color color) {
    if (end > start) {
      myHighlighters.add(editor.getMarkupModel().addRangeHighlighter(start, end, layer, new TextAttributes(null, color, null, null, 0),
                                                                     HighlighterTargetArea.EXACT_RANGE));
    }
  }

  @Override
  public EditorEx getEditor1() { return myEditor1; }

  @Override
  public EditorEx getEditor2() { return myEditor2; }

  @Override
  public JComponent getComponent() { return myPanel; }

  @Override
  public void dispose() {
    myDisposed = true;
    EditorFactory.getInstance().releaseEditor(myEditor1);
    EditorFactory.getInstance().releaseEditor(myEditor2);
  }

  private class Panel extends JPanel implements DataProvider {
    Panel() { super(new GridLayout(1, 2, 4, 0)); }

    @Override
    public Object getData(String dataId) {
      if (DiffDataKeys.CURRENT_EDITOR.is(dataId) || CommonDataKeys.EDITOR.is(dataId)) return myCurrentEditor;
      if (DiffDataKeys.DIFF_CONTEXT.is(dataId)) return myContext;
      if (CommonDataKeys.PROJECT.is(dataId)) return myContext.getProject();
      if (VcsDataKeys.CURRENT_CHANGE.is(dataId)) return myRequest.getUserData(ChangeDiffRequestProducer.CHANGE_KEY);
      return null;
    }
  }
}
