// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.notification;

public class NotificationGroup {
  private final String myDisplayId;

  private NotificationGroup(String displayId) { myDisplayId = displayId; }

  /**
   * The tool window id and logging flag are ignored here.
   */
  public static NotificationGroup toolWindowGroup(String displayId, String toolWindowId, boolean logByDefault) {
    return new NotificationGroup(displayId);
  }

  public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type, listener);
  }
}
