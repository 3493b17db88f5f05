/*
 * Holds the current user's id and login, two string collections named for projects with contribute
 * and admin rights, and the EULA flag. All of them are public and may be null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collection;

public class CurrentUserInfo {
  public String userId;
  public String login;
  public Collection<String> codeContributePermissionsInProjects;
  public Collection<String> adminPermissionsInProjects;
  /**
   * Boxed, so it can be null, and unboxing a null throws.
   */
  public Boolean eulaAccepted;

  public String getUserId() {
    return userId;
  }

  public String getLogin() {
    return login;
  }

  public Collection<String> getCodeContributePermissionsInProjects() {
    return codeContributePermissionsInProjects;
  }

  public Collection<String> getAdminPermissionsInProjects() {
    return adminPermissionsInProjects;
  }

  public Boolean getIsEULAAccepted() {
    return eulaAccepted;
  }
}
