// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public class Notification {
  final String myGroupId;
  final String myTitle;
  final String myContent;
  final NotificationType myType;

  public Notification(String groupDisplayId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupDisplayId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public void notify(Project project) { Notifications.Bus.notify(this, project); }

  public void expire() { }
}
