// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.client.StacktraceInContextOfRevision;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 33: a stack trace opens in the run content, finds its revision on the server, and its frames lead to the code, now or then. */
class AnalyzeStacktraceActionTest {
  static final String UTIL = "package demo;\n\nclass Util {\n  static void fail() {\n    throw new IllegalStateException();\n  }\n}\n";
  static final String TRACE = "java.lang.IllegalStateException\n\tat demo.Util.fail(Util.java:5)\n\tat demo.Main.main(Main.java:1)\n";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static Editor selected(Project project) { return FileEditorManager.getInstance(project).getSelectedTextEditor(); }

  private static void navigate(AnalyzeStacktraceConsolePanel panel, String action) throws Exception {
    onEdt(() -> {
      AnAction.perform(ActionManager.getInstance().getAction(action), panel.getEditor().getContentComponent(), "EditorPopup", null);
      return null;
    });
  }

  @Test
  void framesLeadToTheCode() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/demo/Util.java", UTIL, "Util fails");
    Project project = fixture.startConnected(true);
    AnAction analyze = ActionManager.getInstance().getAction("Upsource.AnalyzeStacktrace");
    assertTrue(Arrays.asList(((ActionGroup)ActionManager.getInstance().getAction("AnalyzePlatformMenu")).getChildren(null)).contains(analyze));

    // the host's stack trace console offers to analyze it with the server
    String printed = output(() -> onEdt(() -> {
      ConsoleViewImpl console = new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, false);
      console.print(TRACE, ConsoleViewContentType.ERROR_OUTPUT);
      for (AnAction action : console.createConsoleActions()) {
        if ("Analyze Using Upsource".equals(action.getTemplatePresentation().getText())) {
          AnAction.perform(action, console.getEditor().getContentComponent(), "ANALYZE_STACKTRACE_PANEL_TOOLBAR", null);
        }
      }
      return null;
    }));
    assertTrue(printed.contains("Run content: Stacktrace in Upsource"), printed);

    AnalyzeStacktraceConsolePanel panel = onEdt(() -> new AnalyzeStacktraceConsolePanel(project, "demo", TRACE));
    int frame = TRACE.indexOf("Util.java:5");
    onEdt(() -> {
      panel.getEditor().getCaretModel().moveToOffset(frame);
      return null;
    });
    waitUntil("the frame is a link", panel::canNavigate);
    navigate(panel, "Upsource.NavigateInStacktrace.Current");
    waitUntil("the current version opens", () -> selected(project) != null && FileDocumentManager.getInstance().getFile(selected(project).getDocument())
      .getPath().equals(fixture.repo.getPath() + "/src/demo/Util.java"));
    assertEquals(UTIL.indexOf("throw"), (int)onEdt(() -> selected(project).getCaretModel().getOffset()));
    navigate(panel, "Upsource.NavigateInStacktrace.History");
    waitUntil("the revision's version opens", () -> FileDocumentManager.getInstance().getFile(selected(project).getDocument()).getName()
      .equals("Util.java (" + head.substring(0, 7) + ")"));

    // a message with a colon in parentheses gets no link, and the frames below it still do
    String trace = TRACE.replace("Exception\n", "Exception: no (host:port)\n");
    AnalyzeStacktraceConsolePanel withMessage = onEdt(() -> new AnalyzeStacktraceConsolePanel(project, "demo", trace));
    onEdt(() -> {
      withMessage.getEditor().getCaretModel().moveToOffset(trace.indexOf("Util.java:5"));
      return null;
    });
    waitUntil("the frame below the message is a link", withMessage::canNavigate);
  }

  /**
   * A revision fits the frames whose files it has (the package's path, the class named in it) with a non-blank line there; the newest
   * revision of each state of those files is offered, none without a frame that fits; per line of the trace, its file in a revision.
   */
  @Test
  void revisionsForFramesThatFit() throws Exception {
    fixture = new ServerFixture(root);
    String first = fixture.commit("src/demo/Util.java", UTIL, "Util fails");
    String readme = fixture.commit("README", "Demo\n", "Readme");
    String moved = fixture.commit("src/demo/Util.java", "package demo;\n\nclass Util {\n  // fails\n  static void fail() {\n    throw new IllegalStateException();\n  }\n}\n", "Comment");
    Project project = fixture.startConnected(true);
    UpsourceConnector connector = ServerFixture.connector(project, true);
    List<String> found = connector.getMatchingRevisionsForStacktrace("demo", TRACE, ReviewsFixture.FAIL).stream().map(RevisionDescriptor::getId).toList();
    assertEquals(List.of(moved, readme), found);
    assertEquals(List.of(moved), connector.getMatchingRevisionsForStacktrace("demo", TRACE.replace("Util.java:5", "Util.java:8"), ReviewsFixture.FAIL)
      .stream().map(RevisionDescriptor::getId).toList());
    for (String none : List.of("java.lang.IllegalStateException\n", "\tat demo.Util.fail(Util.java:2)\n", "\tat demo.Util.fail(Util.java:99)\n",
                               "\tat other.Util.fail(Util.java:5)\n", "\tat demo.Helper.fail(Util.java:5)\n", "\tat demo.Util.fail(Native Method)\n")) {
      assertTrue(connector.getMatchingRevisionsForStacktrace("demo", none, ReviewsFixture.FAIL).isEmpty(), none);
    }
    StacktraceInContextOfRevision inFirst = connector.getStacktraceInContextOfRevision("demo", TRACE, first, ReviewsFixture.FAIL);
    assertNull(inFirst.getFullPath(0));
    assertEquals("/src/demo/Util.java", inFirst.getFullPath(1));
    assertEquals(first, inFirst.getVcsCommitId(1));
    assertNull(inFirst.getFullPath(2));
  }
}
