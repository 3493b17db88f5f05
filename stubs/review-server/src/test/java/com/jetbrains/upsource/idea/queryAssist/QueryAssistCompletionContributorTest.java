// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.queryAssist;

import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.QueryAssistSearchContext;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 32: typing in the review search field offers the server's completions, and the query gets the server's styles. */
class QueryAssistCompletionContributorTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  /** A key typed or pressed in the editor, as from the keyboard. */
  static void key(Editor editor, int id, int code, char c) throws Exception {
    onEdt(() -> {
      JComponent text = editor.getContentComponent();
      KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(text, new KeyEvent(text, id, System.currentTimeMillis(), 0, code, c));
      return null;
    });
  }

  /** Types the character and chooses the first completion offered. */
  static void complete(Project project, Editor editor, char c) throws Exception {
    key(editor, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
    waitUntil("completions are offered", () -> LookupManager.getInstance(project).getActiveLookup() != null);
    key(editor, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
  }

  /** The styled parts of the text. */
  static List<String> styled(Editor editor) {
    List<String> parts = new ArrayList<>();
    ((MarkupModelEx)editor.getMarkupModel()).processRangeHighlightersOverlappingWith(0, Integer.MAX_VALUE, h -> {
      if (h.isValid() && h.getEndOffset() > h.getStartOffset()) parts.add(editor.getDocument().getText().substring(h.getStartOffset(), h.getEndOffset()));
      return true;
    });
    return parts;
  }

  @Test
  void completesAndStylesTheQuery() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    SearchTextFieldAction action = onEdt(() -> new SearchTextFieldAction(project, () -> 400, "Search reviews", List.of(), QueryAssistSearchContext.REVIEWS));
    Editor editor = onEdt(() -> {
      JComponent component = action.createCustomComponent(new Presentation());
      component.addNotify();
      action.setText("s");
      return ReviewsFixture.find(component, EditorTextField.class).getEditor();
    });
    complete(project, editor, 't');
    waitUntil("the field is completed", () -> editor.getDocument().getText().equals("state: "));
    complete(project, editor, 'o');
    waitUntil("the value is completed", () -> editor.getDocument().getText().equals("state: open "));
    waitUntil("the query is styled", () -> styled(editor).size() == 2);
    assertEquals(List.of("state: ", "open"), styled(editor));
  }
}
