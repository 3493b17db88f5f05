// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public class GlobalSearchScope {
  private final Project myProject;

  private GlobalSearchScope(Project project) { myProject = project; }

  public static GlobalSearchScope allScope(Project project) { return new GlobalSearchScope(project); }

  public Project getProject() { return myProject; }
}
