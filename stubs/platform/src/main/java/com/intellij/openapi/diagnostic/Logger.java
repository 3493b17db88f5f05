// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.diagnostic;

import com.intellij.diagnostic.ITNReporter;
import com.intellij.openapi.extensions.ExtensionPointName;

public class Logger {
  /** The error reporters of the descriptor: each is asked whether it offers to report a logged error. */
  private static final ExtensionPointName<Object> REPORTERS = ExtensionPointName.create("com.intellij.itnReporter");
  private final String myCategory;

  private Logger(String category) { myCategory = category; }

  public static Logger getInstance(String category) { return new Logger(category); }

  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

  /**
   * debug, info and warn drop their message here, while the platform writes it to its log.
   */
  public void debug(String message) { }

  public void debug(Throwable t) { }

  public void debug(String message, Throwable t) { }

  public void info(String message) { }

  public void info(Throwable t) { }

  public void warn(Throwable t) { }

  public void error(String message) { error(message, null); }

  public void error(Throwable t) { error(t.getMessage(), t); }

  public void error(String message, Throwable t, String... details) {
    System.out.println("ERROR [" + myCategory + "] " + message);
    for (String detail : details) System.out.println(detail);
    if (t != null) t.printStackTrace(System.out);
    for (Object reporter : REPORTERS.getExtensions()) {
      if (((ITNReporter)reporter).showErrorInRelease(new IdeaLoggingEvent(message, t))) {
        System.out.println("Error report offered by " + reporter.getClass().getName() + ": " + message);
      }
    }
  }
}
