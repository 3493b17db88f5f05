// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.committed;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;

public class MockAbstractVcs extends AbstractVcs {
  public MockAbstractVcs(Project project) { super(project, "mock"); }
}
