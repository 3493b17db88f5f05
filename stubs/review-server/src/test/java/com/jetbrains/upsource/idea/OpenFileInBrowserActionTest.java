// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.jetbrains.upsource.idea.client.UpsourceInBrowserClient;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import static com.jetbrains.upsource.idea.ServerFixture.git;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 25: the link of a selection in an edited file points at the same text in the server's revision of the file. */
class OpenFileInBrowserActionTest {
  static final String UTIL = "class Util {\n  String greeting = \"hi\";\n}\n";
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** Opens src/Util.java, puts a line before its text and selects the text (or puts the caret before it). */
  private Editor editAndSelect(String selected, boolean caret) throws Exception {
    return onEdt(() -> {
      Launcher.openFile(f.project, "src/Util.java");
      Editor editor = FileEditorManager.getInstance(f.project).getSelectedTextEditor();
      editor.getDocument().insertString(0, "// local\n");
      String text = editor.getDocument().getText();
      editor.getSelectionModel().setSelection(text.indexOf(selected), text.indexOf(selected) + (caret ? 0 : selected.length()));
      return editor;
    });
  }

  /** The URL the action gives to the browser. */
  private String link() throws Exception {
    int from = f.printed.length();
    onEdt(() -> Launcher.performAction("Upsource.OpenFileInBrowser"));
    waitUntil("a link is opened", () -> f.printed.indexOf("Browser: ", from) >= 0 && f.printed.indexOf("\n", f.printed.indexOf("Browser: ", from)) > 0);
    String printed = f.printed.substring(f.printed.indexOf("Browser: ", from) + 9);
    return printed.substring(0, printed.indexOf('\n')).trim();
  }

  @Test
  void linkOfTheSelectionIsMappedOntoTheServerRevision() throws Exception {
    f = new ReviewsFixture(root);
    String head = f.commit("src/Util.java", UTIL, "Greeting");
    git(f.server.repo, "push", "-q", "origin", "main");
    editAndSelect("greeting", false);
    int at = UTIL.indexOf("greeting");
    String expected = f.server.server.getUrl() + "demo/file/" + head + "/src/Util.java?start=" + at + "&end=" + (at + 8);
    assertEquals(expected, link());
  }

  /** The link of a caret and the pages the plug-in's links lead to, for files, revisions, diffs, branches and reviews. */
  @Test
  void linksLeadToTheServerPages() throws Exception {
    f = new ReviewsFixture(root);
    String head = f.commit("src/Util.java", UTIL, "Greeting");
    git(f.server.repo, "push", "-q", "origin", "main");
    editAndSelect("\"hi\"", true);
    String caret = link();
    int at = UTIL.indexOf("\"hi\"");
    assertTrue(caret.endsWith("?start=" + at + "&end=" + at), caret);

    UpsourceInBrowserClient links = f.connector.getClient().getInBrowserClient();
    String review = f.create("Greeting", head);
    assertTrue(page(caret).contains("String greeting"));
    assertTrue(page(links.getFileLink("demo", head, "/src/Util.java", -1, -1, true, false)).contains("String greeting"));
    assertTrue(page(links.getRevisionLink("demo", head)).contains("Greeting"));
    assertTrue(page(links.getDiffLink("demo", head, "/src/Util.java", review)).contains("+  String greeting"));
    assertTrue(page(links.getBranchLink("demo", "main")).contains("Greeting"));
    assertTrue(page(links.getReviewLink("demo", review)).contains(review));
  }

  private static String page(String link) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(link).openConnection();
    assertEquals(200, connection.getResponseCode(), link);
    return new String(connection.getInputStream().readAllBytes());
  }
}
