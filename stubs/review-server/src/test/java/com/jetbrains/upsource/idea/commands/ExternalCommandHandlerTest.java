// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.commands;

import com.google.gson.JsonParser;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.BuiltInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 34: a web page's command reaches the IDE through its built-in server and opens the file at the range asked. */
class ExternalCommandHandlerTest {
  static final String UTIL = "class Util {\n  String greeting;\n}\n";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  /** An access token of the server's user, as its pages hold. */
  private String token() throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(fixture.server.getUrl() + "~rpc/acceptConnection").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
    try (InputStream in = connection.getInputStream()) {
      return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("accessToken").getAsString();
    }
  }

  /** The width of the image the command answers: 2 for done, 1 for an error. */
  static int command(String query) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(BuiltInServer.getAddress() + "api/upsource?" + query).openConnection();
    assertEquals(200, connection.getResponseCode());
    assertEquals("image/gif", connection.getContentType());
    byte[] gif = connection.getInputStream().readAllBytes();
    return gif[6];
  }

  private Project start() throws Exception {
    fixture = new ServerFixture(root);
    fixture.commit("src/Util.java", UTIL, "Util");
    return fixture.startConnected(true);
  }

  private static boolean opened(Project project, String path) {
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    return editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()).getPath().endsWith(path);
  }

  /** With the user's token the file opens at once; without one, once the user agrees. */
  @Test
  void openFileWithAndWithoutToken() throws Exception {
    Project project = start();
    String head = ServerFixture.git(fixture.repo, "rev-parse", "HEAD").trim();
    int at = UTIL.indexOf("greeting");
    assertEquals(2, command("command_id=open_file&project_id=demo&file_id=/src/Util.java&revision_id=" + head + "&start_offset=" + at +
                            "&end_offset=" + (at + 8) + "&token=" + token()));
    waitUntil("the file is open with the range selected", () -> opened(project, "/src/Util.java") &&
      FileEditorManager.getInstance(project).getSelectedTextEditor().getSelectionModel().getSelectionStart() == at &&
      FileEditorManager.getInstance(project).getSelectedTextEditor().getSelectionModel().getSelectionEnd() == at + 8);
    String printed = HostFixture.output(() -> {
      assertEquals(2, command("command_id=open_file&project_id=demo&file_id=/src/Main.java"));
      waitUntil("the other file is open", () -> opened(project, "/src/Main.java"));
      return null;
    });
    assertTrue(printed.contains("Message: " + UpsourceBundle.message("title") + " - " + UpsourceBundle.message("upsource.external.command.warning")), printed);
  }

  /** Missing parameters, an unknown command, a project not open in the IDE and a token of no one are answered with the error image. */
  @Test
  void incorrectCommandsAreRefused() throws Exception {
    start();
    String token = "&token=" + token();
    for (String query : List.of("project_id=demo&command_id=open_file", "command_id=open_review&review_id=DEMO-CR-1", "project_id=demo&review_id=1",
                                "project_id=demo&command_id=open_files&file_id=/src/Util.java", "project_id=demo&command_id=open_review",
                                "project_id=demo&command_id=open_revision", "project_id=demo&command_id=open_review_diff&review_id=DEMO-CR-1&file_id=/a",
                                "project_id=other&command_id=open_file&file_id=/src/Util.java")) {
      assertEquals(1, command(query + token), query);
    }
    assertEquals(1, command("project_id=demo&command_id=open_file&file_id=/src/Util.java&token=not-a-token"));
  }
}
