/*
 * Mutable user record with public fields and plain getters. Presence is the only field with a
 * setter, updatePresence, and that setter can put it back to null.
 */
package com.jetbrains.upsource.idea.client;

public class FullUserInfo {
  public String userId;
  public String name;
  public String avatarUrl;
  public boolean me;
  /**
   * Null while the presence is unknown.
   */
  public Boolean online;

  public String getUserId() {
    return userId;
  }

  public String getName() {
    return name;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public boolean isMe() {
    return me;
  }

  public Boolean isOnline() {
    return online;
  }

  public void updatePresence(Boolean isOnline) {
    online = isOnline;
  }
}
