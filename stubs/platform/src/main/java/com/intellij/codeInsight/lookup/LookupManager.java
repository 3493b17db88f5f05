// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.project.Project;

public class LookupManager {
  private static final LookupManager ourInstance = new LookupManager();

  public static LookupManager getInstance(Project project) { return ourInstance; }

  public Lookup getActiveLookup() { return null; }
}
