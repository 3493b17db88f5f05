// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  final String myGroupId;
  final String myTitle;
  final String myContent;
  final NotificationType myType;
  private final NotificationListener myListener;
  private final List<Runnable> myWhenExpired = new CopyOnWriteArrayList<>();

  public Notification(String groupDisplayId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupDisplayId;
    myTitle = title;
    myContent = content;
    myType = type;
    myListener = listener;
  }

  public String getGroupId() { return myGroupId; }

  public String getTitle() { return myTitle; }

  public String getContent() { return myContent; }

  public NotificationType getType() { return myType; }

  public NotificationListener getListener() { return myListener; }

  public void notify(Project project) { Notifications.Bus.notify(this, project); }

  public void whenExpired(Runnable runnable) { myWhenExpired.add(runnable); }

  /**
   * Runs and drops the callbacks but keeps no expired state, so a later call runs callbacks added
   * since; the IDE's marks the notification expired.
   */
  public void expire() {
    for (Runnable runnable : myWhenExpired) runnable.run();
    myWhenExpired.clear();
  }
}
