// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.ui;

public class ConsoleViewContentType {
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");

  private final String myName;

  private ConsoleViewContentType(String name) { myName = name; }

  @Override
  public String toString() { return myName; }
}
