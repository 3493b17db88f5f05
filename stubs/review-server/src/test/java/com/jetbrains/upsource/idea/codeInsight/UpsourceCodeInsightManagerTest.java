// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.vfs.ContentRevisionVirtualFile;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 29: an editor showing a file at a server revision gets the server's inspections, their messages shown over them. */
class UpsourceCodeInsightManagerTest {
  static final String UTIL = "class Util {\n  // TODO greet\n  String greeting;   \n}\n";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  /** The messages of the inspections shown in the document. */
  static List<String> inspections(MarkupModelEx markup) {
    List<String> messages = new ArrayList<>();
    markup.processRangeHighlightersOverlappingWith(0, Integer.MAX_VALUE, h -> {
      if (h.getErrorStripeTooltip() != null) messages.add(h.getErrorStripeTooltip().toString());
      return true;
    });
    return messages;
  }

  @Test
  void revisionEditorShowsTheServerInspections() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/Util.java", UTIL, "Util");
    Project project = fixture.startConnected(true);
    Editor editor = onEdt(() -> {
      new OpenFileDescriptor(project, ContentRevisionVirtualFile.create(UpsourceContentRevisionBase.createContentRevision(project, head, "/src/Util.java")), 0)
        .navigate(true);
      return FileEditorManager.getInstance(project).getSelectedTextEditor();
    });
    assertEquals(UTIL, editor.getDocument().getText());
    MarkupModelEx markup = (MarkupModelEx)DocumentMarkupModel.forDocument(editor.getDocument(), project, true);
    waitUntil("the inspections are shown", () -> inspections(markup).size() == 2);
    assertEquals(List.of("TODO comment: TODO greet", "Trailing whitespace"), inspections(markup));
    int todo = UTIL.indexOf("TODO");
    assertTrue(onEdt(() -> UpsourceCodeInsightManager.Companion.showTooltip(editor, markup, todo, todo)));
    assertEquals("TODO comment: TODO greet", editor.getContentComponent().getToolTipText());
  }
}
