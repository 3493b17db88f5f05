// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.codeInsight;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.impl.RangeHighlighterImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsChangesBrowser;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsPanel;
import com.jetbrains.upsource.idea.reviews.details.UpsourceOpenRepositoryVersionAction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Font;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JList;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.ServerFixture.git;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 29: a review's file opened at its revision with Open Repository Version gets the server's markup and inspections, a file issue pushed
 * by the code-quality plug-in among them, their messages shown over them.
 */
class UpsourceCodeInsightManagerTest {
  static final String UTIL = "class Util {\n  // TODO greet\n  String greeting;   \n}\n";
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** The messages of the inspections shown in the document. */
  static List<String> inspections(MarkupModelEx markup) {
    List<String> messages = new ArrayList<>();
    markup.processRangeHighlightersOverlappingWith(0, Integer.MAX_VALUE, h -> {
      if (h.getErrorStripeTooltip() != null) messages.add(h.getErrorStripeTooltip().toString());
      return true;
    });
    return messages;
  }

  /** Whether the document's text at the offset is drawn bold. */
  static boolean bold(MarkupModelEx markup, int offset) {
    return !markup.processRangeHighlightersOverlappingWith(offset, offset, h -> {
      return ((RangeHighlighterImpl)h).attributes == null || ((RangeHighlighterImpl)h).attributes.getFontType() != Font.BOLD;
    });
  }

  @Test
  void revisionEditorShowsTheServerInsight() throws Exception {
    f = new ReviewsFixture(root);
    String head = f.commit("src/Util.java", UTIL, "Util");
    git(f.server.repo, "push", "-q", "origin", "main");
    // the code-quality plug-in's post-job pushes a file issue for the revision
    HttpURLConnection push = (HttpURLConnection)new URL(f.server.server.getUrl() + "~inspections/demo/" + head + "/sonar").openConnection();
    push.setRequestMethod("POST");
    push.setDoOutput(true);
    push.getOutputStream().write(("<issues version=\"1\"><issue><file>/src/Util.java</file><line>3</line><message>Unused field</message>" +
                                  "<severity>MAJOR</severity></issue></issues>").getBytes());
    assertEquals(200, push.getResponseCode());
    ReviewDetailsPanel panel = f.open(f.create("Util", head));
    JList<?> list = onEdt(() -> find(find(panel, ReviewDetailsChangesBrowser.class), JList.class));
    waitUntil("the file is listed", () -> list.getModel().getSize() == 1);
    Callable<Editor> openRepositoryVersion = () -> {
      list.setSelectedIndex(0);
      AnAction.perform(new UpsourceOpenRepositoryVersionAction(), list, ActionPlaces.UNKNOWN, null);
      return FileEditorManager.getInstance(f.project).getSelectedTextEditor();
    };
    Editor editor = onEdt(openRepositoryVersion);
    assertEquals(UTIL, editor.getDocument().getText());
    MarkupModelEx markup = (MarkupModelEx)DocumentMarkupModel.forDocument(editor.getDocument(), f.project, true);
    waitUntil("the inspections are shown", () -> inspections(markup).size() == 3);
    assertEquals(List.of("TODO comment: TODO greet", "Trailing whitespace", "Unused field"), inspections(markup));
    assertTrue(bold(markup, UTIL.indexOf("class")));
    int todo = UTIL.indexOf("TODO");
    assertTrue(onEdt(() -> UpsourceCodeInsightManager.Companion.showTooltip(editor, markup, todo, todo)));
    assertEquals("TODO comment: TODO greet", editor.getContentComponent().getToolTipText());
    // opened again, the file at the revision is in the same editor tab
    assertSame(editor, onEdt(openRepositoryVersion));
  }
}
