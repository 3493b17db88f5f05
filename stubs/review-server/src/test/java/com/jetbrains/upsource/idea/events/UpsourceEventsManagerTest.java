// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.ServerFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 38: a change on the server (here a commit to its repository) reaches the open project's listeners without a reload. */
class UpsourceEventsManagerTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void newRevisionOnTheServerReachesTheListener() throws Exception {
    fixture = new ServerFixture(root);
    Project project = fixture.startConnected(true);
    CountDownLatch triggered = new CountDownLatch(1);
    onEdt(() -> {
      UpsourceEventsManager.getInstance(project).addListener(NewRevisionsEventDescriptor.INSTANCE, new UpsourceEventListener<Void>() {
        @Override
        public void onEventTriggered(Void parameter) { triggered.countDown(); }

        @Override
        public void onResubscribed() {}
      });
      return null;
    });
    // the subscription is made in the background: commit again until it has been made
    for (int i = 0; i < 5 && triggered.getCount() > 0; i++) {
      fixture.commit("src/Change" + i + ".java", "class Change {}\n", "Change " + i);
      triggered.await(3, TimeUnit.SECONDS);
    }
    assertTrue(triggered.getCount() == 0, "no event");
  }
}
