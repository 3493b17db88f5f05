// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
  class Bus {
    public static void notify(Notification n, Project project) {
      System.out.println("Notification [" + n.myGroupId + "] " + n.myType + ": " + n.myTitle + " - " + n.myContent);
    }
  }
}
