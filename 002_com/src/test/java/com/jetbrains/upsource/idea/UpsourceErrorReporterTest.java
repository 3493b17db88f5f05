/*
 * Queues a task that throws through Util.invokeLater, waits with flush, and checks the captured
 * output for the line saying the plug-in's reporter was offered the exception. The expected text
 * joins the reporter's class name with the exception's toString form.
 */
package com.jetbrains.upsource.idea;

import com.jetbrains.upsource.idea.util.Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.flush;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 35: an exception raised in work the plug-in queued is logged and offered for report by the plug-in's reporter. */
class UpsourceErrorReporterTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void uncaughtExceptionReachesTheReporter() throws Exception {
    host = new HostFixture(root);
    host.start();
    String printed = output(() -> {
      Util.invokeLater(() -> { throw new IllegalStateException("broken on purpose"); });
      // Flushing inside the capture makes the queued failure print before output stops collecting.
      flush();
      return null;
    });
    assertTrue(printed.contains("Error report offered by " + UpsourceErrorReporter.class.getName() + ": java.lang.IllegalStateException: broken on purpose"), printed);
  }
}
