// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueNavigationConfiguration {
  private final List<IssueNavigationLink> myLinks = new CopyOnWriteArrayList<>();

  public static IssueNavigationConfiguration getInstance(Project project) { return ServiceManager.getService(project, IssueNavigationConfiguration.class); }

  /**
   * This stub starts with an empty list and gives no way to load links, so this returns an empty
   * list unless a caller edits the returned list. The host returns the links configured for the
   * project.
   */
  public List<IssueNavigationLink> getLinks() { return myLinks; }
}
