// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("project manager", ProjectManagerListener.class);
  private final List<Project> myProjects = new CopyOnWriteArrayList<>();
  private final List<ProjectManagerListener> myListeners = new CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() { return ApplicationManager.getApplication().getComponent(ProjectManager.class); }

  public Project[] getOpenProjects() { return myProjects.toArray(new Project[0]); }

  public void addProjectManagerListener(ProjectManagerListener listener) { myListeners.add(listener); }

  public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
    myListeners.add(listener);
    Disposer.register(project, () -> myListeners.remove(listener));
  }

  /** Called by the host when it has opened a project. */
  public void openProject(Project project) {
    myProjects.add(project);
    for (ProjectManagerListener listener : myListeners) listener.projectOpened(project);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectOpened(project);
  }

  /** Called by the host to close a project; returns false when a listener vetoes it. */
  public boolean closeProject(Project project) {
    for (ProjectManagerListener listener : myListeners) {
      if (!listener.canCloseProject(project)) return false;
    }
    myProjects.remove(project);
    for (ProjectManagerListener listener : myListeners) listener.projectClosed(project);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosed(project);
    Disposer.dispose(project);
    return true;
  }
}
