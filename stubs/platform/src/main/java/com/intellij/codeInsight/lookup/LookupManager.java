// Stand-in for the IDE host's API: code completion in editors: the completion contributors' items in a lookup list under the caret.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A typed character opens the lookup when a contributor asks for the auto-popup, and refreshes an open one unless a char filter hides it;
 * Up and Down choose an item, Enter or Tab insert it, Escape closes the lookup.
 */
public class LookupManager {
  private static final LookupManager ourInstance = new LookupManager();
  private static final ExtensionPointName<CompletionContributor> CONTRIBUTORS = ExtensionPointName.create("com.intellij.completionContributor");
  private static final ExtensionPointName<CharFilter> CHAR_FILTERS = ExtensionPointName.create("com.intellij.charFilter");
  private volatile LookupImpl myActiveLookup;

  /**
   * The project is ignored, so one instance and one active lookup serve every project, where the
   * platform keeps one per project.
   */
  public static LookupManager getInstance(Project project) { return ourInstance; }

  public Lookup getActiveLookup() { return myActiveLookup; }

  /** Called by the editor after a character was typed into it. */
  public void charTyped(Editor editor, PsiFile file, char c) {
    LookupImpl lookup = myActiveLookup;
    if (lookup != null && lookup.myEditor == editor) {
      for (CharFilter filter : CHAR_FILTERS.getExtensions()) {
        if (filter.acceptChar(c, lookup.myPrefixLength, lookup) == CharFilter.Result.HIDE_LOOKUP) {
          hide();
          return;
        }
      }
      complete(editor, file);
      return;
    }
    for (CompletionContributor contributor : CONTRIBUTORS.getExtensions()) {
      if (contributor.invokeAutoPopup(file, c)) {
        complete(editor, file);
        return;
      }
    }
  }

  /** Called by the editor before it handles a key; true when the lookup took it. */
  public boolean processKey(Editor editor, KeyEvent e) {
    LookupImpl lookup = myActiveLookup;
    if (lookup == null || lookup.myEditor != editor || e.getID() != KeyEvent.KEY_PRESSED) return false;
    switch (e.getKeyCode()) {
      case KeyEvent.VK_UP, KeyEvent.VK_DOWN -> lookup.myList.setSelectedIndex(Math.floorMod(
        lookup.myList.getSelectedIndex() + (e.getKeyCode() == KeyEvent.VK_UP ? -1 : 1), lookup.myItems.size()));
      // Tab inserts the same text as Enter and passes only another completion char, where the
      // platform's Tab also replaces the identifier after the caret.
      case KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> lookup.insert(lookup.myList.getSelectedIndex(), e.getKeyCode() == KeyEvent.VK_TAB ? '\t' : '\n');
      case KeyEvent.VK_ESCAPE -> hide();
      default -> {
        return false;
      }
    }
    e.consume();
    return true;
  }

  public void hide() {
    LookupImpl lookup = myActiveLookup;
    myActiveLookup = null;
    if (lookup != null && lookup.myWindow != null) lookup.myWindow.dispose();
  }

  /** Runs the contributors on a pooled thread and shows what they give (nothing: no lookup). */
  private void complete(Editor editor, PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      // The result set starts with an empty prefix, so every item is kept unless a contributor
      // narrows it with withPrefixMatcher, where the platform derives the prefix from the text
      // before the caret.
      Result result = new Result(new PrefixMatcher(""), new ArrayList<>(), new boolean[1]);
      for (CompletionContributor contributor : CONTRIBUTORS.getExtensions()) {
        contributor.fillCompletionVariants(new CompletionParameters(file, offset), result);
        if (result.myStopped[0]) break;
      }
      SwingUtilities.invokeLater(() -> {
        hide();
        if (result.myItems.isEmpty() || editor.isDisposed() || editor.getCaretModel().getOffset() != offset) return;
        myActiveLookup = new LookupImpl(editor, file, result.myItems);
      });
    });
  }

  private record Item(LookupElementBuilder element, int prefixLength) { }

  private static final class Result implements CompletionResultSet {
    final PrefixMatcher myMatcher;
    final List<Item> myItems;
    final boolean[] myStopped;

    Result(PrefixMatcher matcher, List<Item> items, boolean[] stopped) {
      myMatcher = matcher;
      myItems = items;
      myStopped = stopped;
    }

    @Override
    public PrefixMatcher getPrefixMatcher() { return myMatcher; }

    @Override
    public CompletionResultSet withPrefixMatcher(String prefix) { return new Result(new PrefixMatcher(prefix), myItems, myStopped); }

    /** Only items starting with the prefix are kept. */
    @Override
    public void addElement(LookupElement element) {
      LookupElementBuilder item = (LookupElementBuilder)element;
      String prefix = myMatcher.getPrefix();
      // This is a plain prefix match, case-insensitive when the item allows it; the platform's
      // default matcher also accepts camel-hump matches.
      if (item.myLookupString.regionMatches(!item.myCaseSensitive, 0, prefix, 0, prefix.length())) myItems.add(new Item(item, prefix.length()));
    }

    @Override
    public void stopHere() { myStopped[0] = true; }
  }

  private final class LookupImpl implements Lookup {
    final Editor myEditor;
    final PsiFile myFile;
    final List<Item> myItems;
    final JList<String> myList;
    final JWindow myWindow;
    final int myPrefixLength;

    LookupImpl(Editor editor, PsiFile file, List<Item> items) {
      myEditor = editor;
      myFile = file;
      myItems = items;
      myPrefixLength = items.get(0).prefixLength;
      myList = new JList<>(items.stream().map(i -> i.element.myLookupString + (i.element.myTypeText == null ? "" : "   " + i.element.myTypeText))
                             .toArray(String[]::new));
      myList.setSelectedIndex(0);
      myList.setVisibleRowCount(Math.min(8, items.size()));
      myList.setFocusable(false);
      if (GraphicsEnvironment.isHeadless() || !editor.getContentComponent().isShowing()) {
        myWindow = null;
        return;
      }
      myWindow = new JWindow(SwingUtilities.getWindowAncestor(editor.getContentComponent()));
      myWindow.setFocusableWindowState(false);
      myWindow.add(new JScrollPane(myList));
      myWindow.pack();
      Point point = editor.logicalPositionToXY(editor.offsetToLogicalPosition(editor.getCaretModel().getOffset()));
      SwingUtilities.convertPointToScreen(point, editor.getContentComponent());
      myWindow.setLocation(point.x, point.y + editor.getContentComponent().getFontMetrics(editor.getContentComponent().getFont()).getHeight());
      myWindow.setVisible(true);
    }

    @Override
    public PsiFile getPsiFile() { return myFile; }

    /** Puts the item's text in place of its prefix, then lets its insert handler finish. */
    void insert(int index, char completionChar) {
      hide();
      Item item = myItems.get(index);
      int offset = myEditor.getCaretModel().getOffset();
      String text = myEditor.getDocument().getText();
      myEditor.getDocument().setText(text.substring(0, offset - item.prefixLength) + item.element.myLookupString + text.substring(offset));
      myEditor.getCaretModel().moveToOffset(offset - item.prefixLength + item.element.myLookupString.length());
      if (item.element.myInsertHandler != null) item.element.myInsertHandler.handleInsert(new InsertionContext(myEditor, completionChar), item.element);
    }
  }
}
