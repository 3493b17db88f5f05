// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;

public abstract class AbstractProjectComponent {
  public final Project myProject;

  protected AbstractProjectComponent(Project project) { myProject = project; }

  public void initComponent() { }
}
