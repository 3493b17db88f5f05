/*
 * Each start points the host's config and system properties at folders under the given root before
 * launching, so restart reopens the same folders. The static helpers let test threads drive the
 * event dispatch thread: onEdt runs a call there and rethrows its exception, and flush and
 * waitUntil build on it.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.project.Project;
import standin.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the host stand-in headless with the plug-in of the classpath on the folder {@code project} of a temporary
 * folder; the host's settings and system folders are {@code config} and {@code system} there. Stop it after each test.
 */
public final class HostFixture {
  static {
    // Set when the class loads, ahead of any AWT use in the tests, since AWT reads this property
    // when it first initializes.
    System.setProperty("java.awt.headless", "true");
  }

  public final File projectDir, configDir, systemDir;

  public HostFixture(Path root) {
    projectDir = root.resolve("project").toFile();
    configDir = root.resolve("config").toFile();
    systemDir = root.resolve("system").toFile();
    // Only the project folder is created here; config and system are just paths handed to the
    // host.
    projectDir.mkdirs();
  }

  public Project start() throws Exception {
    System.setProperty("host.config", configDir.getPath());
    System.setProperty("host.system", systemDir.getPath());
    Project project = Launcher.start(projectDir, true);
    // Lets events queued during startup run before the project is returned.
    flush();
    return project;
  }

  /** Saves the settings and closes the project and the application, as on exit. */
  public void stop() throws Exception {
    flush();
    Launcher.stop();
  }

  public Project restart() throws Exception {
    stop();
    return start();
  }

  /** Runs on the event dispatch thread and returns the result; a failure there fails the caller. */
  public static <T> T onEdt(Callable<T> callable) throws Exception {
    // A one-element array lets the lambda hand the result back across threads.
    Object[] result = new Object[1];
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          result[0] = callable.call();
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    }
    catch (InvocationTargetException e) {
      // Checked exceptions were wrapped above, so an Exception inside that wrapper is rethrown as
      // itself; anything else, such as an Error, is wrapped in a RuntimeException.
      throw e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof Exception
            ? (Exception)e.getCause().getCause() : new RuntimeException(e.getCause());
    }
    @SuppressWarnings("unchecked") T t = (T)result[0];
    return t;
  }

  /** Lets the events queued so far (and the ones they queue) run. */
  public static void flush() throws Exception {
    // Each round returns only after the events queued ahead of it have run, so five rounds cover
    // chains up to five events deep.
    for (int i = 0; i < 5; i++) onEdt(() -> null);
  }

  /** Waits up to 30 seconds for the condition, checked on the event dispatch thread. */
  public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    while (!onEdt(condition::getAsBoolean)) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting until " + what);
      Thread.sleep(20);
    }
  }

  /** Runs the step and returns what was printed meanwhile (still printing it). */
  public static String output(Callable<?> step) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        out.write(b);
        synchronized (copy) { copy.write(b); }
      }
    }, true));
    try {
      step.call();
    }
    finally {
      // Restored in finally, so a failing step does not leave System.out redirected.
      System.setOut(out);
    }
    synchronized (copy) { return copy.toString(); }
  }

  /** A loopback address where nothing listens: connections to it are refused at once. */
  public static String closedAddress() throws Exception {
    // Port 0 lets the system choose a free port, and the socket closes on leaving the block.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "127.0.0.1:" + socket.getLocalPort();
    }
  }
}
