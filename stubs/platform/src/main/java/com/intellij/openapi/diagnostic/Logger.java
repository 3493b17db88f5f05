// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String myCategory;

  private Logger(String category) { myCategory = category; }

  public static Logger getInstance(String category) { return new Logger(category); }

  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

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
  }
}
