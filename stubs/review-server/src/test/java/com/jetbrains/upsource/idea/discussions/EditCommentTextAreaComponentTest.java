// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.UpsourceClient;
import com.jetbrains.upsource.idea.discussions.details.EditCommentTextAreaComponent;
import com.jetbrains.upsource.idea.discussions.markdown.CommentLabel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import review.server.Users;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 21: the users offered for a mention (the server's user and the project's committers, by the typed part of a name) and a mention in the text, kept with the user's id and shown by name. */
class EditCommentTextAreaComponentTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void usersAreOfferedAndMentioned() throws Exception {
    fixture = new ServerFixture(root);
    new ProcessBuilder("git", "-C", fixture.repo.getPath(), "config", "user.name", "Bob").start().waitFor();
    fixture.commit("src/Main.java", "class Main {\n  int a;\n}\n", "Field");
    Project project = fixture.startConnected(true);
    UpsourceClient client = ServerFixture.connector(project, false).getClient();
    String bobId = Users.id("Bob");
    assertEquals(List.of(bobId, Users.id("alice")), List.copyOf(client.getUsersForMention("demo", null, null, null, "", e -> fail(e))));
    assertEquals(List.of(bobId), List.copyOf(client.getUsersForMention("demo", null, null, null, "b", e -> fail(e))));
    assertEquals(List.of(), List.copyOf(client.getUsersForMention("demo", null, null, null, "carol", e -> fail(e))));

    FullUserInfo bob = client.loadUserInfos(List.of(bobId), e -> fail(e)).get(bobId);
    List<String> text = onEdt(() -> {
      EditCommentTextAreaComponent area = new EditCommentTextAreaComponent(project);
      area.getEditorTextField().setText("@Bob look");
      area.addMention(bob);
      return List.of(area.getText(), CommentLabel.Companion.create(project, project, Color.BLACK, area.getText()).getText());
    });
    assertEquals(List.of("@{" + bobId + ",Bob} look", "@Bob look"), text);
  }
}
