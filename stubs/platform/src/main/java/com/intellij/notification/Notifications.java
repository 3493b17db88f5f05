// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

/** Notifications are printed and published on the project's (or the application's) bus, where the host's frame shows them. */
public interface Notifications {
  Topic<Notifications> TOPIC = new Topic<>("notifications", Notifications.class);

  void notify(Notification notification);

  class Bus {
    /**
     * Also prints each notification to standard output, which the IDE's does not.
     */
    public static void notify(Notification n, Project project) {
      System.out.println("Notification [" + n.myGroupId + "] " + n.myType + ": " + n.myTitle + " - " + n.myContent);
      (project != null ? project : ApplicationManager.getApplication()).getMessageBus().syncPublisher(TOPIC).notify(n);
    }
  }
}
