// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

public class IdeActions {
  public static final String ACTION_COPY = "$Copy";
  public static final String ACTION_CODE_COMPLETION = "CodeCompletion";
}
