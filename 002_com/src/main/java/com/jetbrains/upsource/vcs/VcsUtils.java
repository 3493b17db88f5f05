/*
 * Maps string keys to the plugin's VCS kinds, authentication kinds and code-host extensions, and
 * picks a default branch name for each VCS kind. Each lookup scans the enum's values() and
 * compares the key with getName(), case-sensitively; getVcs and getAuthType throw
 * IllegalArgumentException when nothing matches, while getExtension returns null.
 */
package com.jetbrains.upsource.vcs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods to work with vcs in current plugin.
 */
public class VcsUtils {

  /**
   * Enum of supported vcs types.
   */
  public enum SupportedVcs {
    git("Git"),
    /**
     * The only constant whose key differs from its Java name: getVcs("hosted-git") finds it, but
     * getVcs("hosted_git") does not.
     */
    hosted_git("hosted-git", "Hosted Git"),
    mercurial("Mercurial"),
    perforce("Perforce"),
    svn("Subversion");

    private final String myName;
    private final String myFullName;

    /**
     * The one-argument form uses the constant's own Java name as its key, e.g. svn gets key "svn"
     * and full name "Subversion".
     */
    SupportedVcs(String fullName) {
      myName = name();
      myFullName = fullName;
    }

    SupportedVcs(String name, String fullName) {
      myName = name;
      myFullName = fullName;
    }

    public String getName() {
      return myName;
    }

    public String getFullName() {
      return myFullName;
    }
  }

  /**
   * getAuthType compares keys against these display strings, so the key for SSH_KEY is "SSH key",
   * not "SSH_KEY".
   */
  public enum AuthType {
    ANONYMOUS("Anonymous"),
    PASSWORD("Password"),
    SSH_KEY("SSH key"),
    AUTH_TOKEN("OAuth 2.0 Token");

    private final String myName;

    AuthType(String name) {
      myName = name;
    }

    public String getName() {
      return myName;
    }
  }

  public enum Extension {
    GITHUB("github"),
    GITLAB("gitlab"),
    BITBUCKET_SERVER("bitbucket-server"),
    GERRIT("gerrit");

    private final String myName;

    Extension(String name) {
      myName = name;
    }

    public String getName() {
      return myName;
    }
  }

  @NotNull
  public static SupportedVcs getVcs(@NotNull String key) {
    // "hg" is accepted as an alias for mercurial.
    if ("hg".equals(key)) return SupportedVcs.mercurial;

    for (SupportedVcs vcs : SupportedVcs.values()) {
      if (vcs.getName().equals(key)) {
        return vcs;
      }
    }
    throw new IllegalArgumentException("VCS with key '" + key + "' is not found");
  }

  @NotNull
  public static AuthType getAuthType(@NotNull String key) {
    for (AuthType value : AuthType.values()) {
      if (value.getName().equals(key)) {
        return value;
      }
    }
    throw new IllegalArgumentException("Auth type with key '" + key + "' is not found");
  }

  /**
   * Null and unknown keys both give null, e.g. "github" gives GITHUB but "GitHub" gives null.
   */
  @Nullable
  public static Extension getExtension(@Nullable String key) {
    if (key == null) {
      return null;
    }
    for (Extension value : Extension.values()) {
      if (value.getName().equals(key)) {
        return value;
      }
    }
    return null;
  }

  @NotNull
  public static String getDefaultBranch(@Nullable String key) {
    // Gives "default" for mercurial, "trunk" for svn and perforce, and "master" for the rest; a
    // null or unmatched key also reaches "master" below. The "hg" alias lives only in getVcs, so
    // "hg" here yields "master".
    for (SupportedVcs supportedVcs : SupportedVcs.values()) {
      if (supportedVcs.getName().equals(key)) {
        switch (supportedVcs) {
          case mercurial:
            return "default";
          case svn:
          case perforce:
            return "trunk";
          default:
            return "master";
        }
      }
    }
    return "master";
  }
}
