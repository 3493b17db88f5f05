// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.client.UpsourceRevisionDiscussionCountCache;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 24: a commit's discussions and their count (the action's badge), kept up to date by the server's events. */
class ShowRevisionDiscussionsActionTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void revisionDiscussionsAndTheirCount() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/Main.java", "class Main {\n  int a;\n}\n", "Field");
    Project project = fixture.startConnected(true);
    UpsourceConnector connector = ServerFixture.connector(project, false);
    UpsourceDiscussionsClient client = connector.getClient().getDiscussionsClient();
    create(client, head, 0, 5, null, "Name?");
    create(client, head, 15, 21, null, "Why a?");
    UpsourceRevisionDiscussionCountCache cache = UpsourceRevisionDiscussionCountCache.Companion.getInstance(project);
    assertEquals(Map.of(head, 2), cache.loadDiscussionCount(connector, "demo", List.of(head), e -> fail(e)));
    assertEquals(List.of("Name?", "Why a?"), client.loadRevisionDiscussions("demo", head, e -> fail(e)).stream()
      .map(d -> d.getComments().get(0).getText()).toList());
    create(client, head, 13, 14, null, "Indent");
    waitUntil("the count follows", () -> cache.loadDiscussionCount(connector, "demo", List.of(head), e -> fail(e)).get(head) == 3);
  }
}
