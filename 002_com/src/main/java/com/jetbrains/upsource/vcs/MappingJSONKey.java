package com.jetbrains.upsource.vcs;

import org.jetbrains.annotations.NotNull;

public enum MappingJSONKey
{

  // Mapping id
  ID("id"),
  // VCS mapping specifier at Upsource
  VCS("vcs"),
  // VCS URL
  URL("url"),
  // VCS Username
  USERNAME("username"),
  // VCS Password
  PASSWORD("password"),
  // VCS ssh key
  SSH_KEY("key"),
  // VCS ssh phrase for key
  SSH_PHRASE("key-passphrase"),
  // VCS auth token
  AUTH_TOKEN("auth-token"),
  // Client settings
  CLIENT("client"),

  // SVN-only settings
  SVN_BRANCHES("svn-branches"),

  // 1st level hosting-mapping-specific property
  PULL_REQUESTS("pull-requests"),
  SYNC_COMMENTS("sync-comments"),
  CREATE_MERGE_REVIEWS("create-merge-reviews"),
  SYNC_TOKEN("sync-token"),

  // 1st level hosting-mapping specific property
  VCS_HOSTING_ID("vcs-hosting-id"),
  REPO_ID("repo-id"),
  MAPPING("mapping"),
  SERVER_TYPE("server-type"),
  ;

  /**
   * Holds the JSON key, which can differ from the constant, e.g. SSH_KEY is "key". The enum's
   * name() still returns the constant name.
   */
  public final String name;

  MappingJSONKey(@NotNull final String key) {
    name = key;
  }

  @NotNull
  public String getName() {
    return name;
  }

}
