/*
 * Application-wide settings that store, for each server URL, a persisted refresh token, GitHub
 * token and GitLab token with a last-access time. They are saved to upsource.xml with roaming
 * disabled. Access tokens are held only in memory as soft references. Every token read or write
 * goes through getAndMarkConnectionInfo, which stamps the access time that dispose later uses to
 * expire entries. On dispose, connection entries unused for over 60 days are dropped, and client
 * library directories with a missing or stale recorded time are deleted. The persisted state also
 * holds display flags and the enabled notification type names.
 */
package com.jetbrains.upsource.idea.configuration;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.reference.SoftReference;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.UpsourceAccessToken;
import com.jetbrains.upsource.idea.client.UpsourceClientsManager;
import com.jetbrains.upsource.idea.feed.notifications.NotificationType;
import com.jetbrains.upsource.idea.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "UpsourceGlobalSettings",
       storages = @Storage(value = "upsource.xml", roamingType = RoamingType.DISABLED))
public class UpsourceGlobalSettings implements Disposable, PersistentStateComponent<UpsourceGlobalSettings.MyState> {
  /**
   * Replaced wholesale by loadState; getState hands this same instance to the platform for saving.
   */
  private MyState myState = new MyState();
  
  /**
   * Not part of MyState, so access tokens are never written to disk. The GC may clear them under
   * memory pressure, after which getAccessToken returns null.
   */
  private final Map<String, SoftReference<UpsourceAccessToken>> myAccessTokens = new ConcurrentHashMap<>();

  @NotNull
  public static UpsourceGlobalSettings getInstance() {
    UpsourceGlobalSettings service = ServiceManager.getService(UpsourceGlobalSettings.class);
    return service;
  }

  @Nullable
  public UpsourceAccessToken getAccessToken(@NotNull String upsourceUrl) {
    // Returns null when no token was set for the URL or the referent was collected.
    return SoftReference.dereference(myAccessTokens.get(upsourceUrl));
  }

  public void setGithubToken(@NotNull String upsourceUrl, @Nullable String githubToken) {
    setToken(upsourceUrl, githubToken, MyUpsourceConnectionInfo::setGithubToken);
  }

  @NotNull
  public String getGithubToken(@NotNull String upsourceUrl) {
    // Yields "" rather than null for an unknown URL; like every token getter, it also refreshes
    // the entry's access time.
    return getToken(upsourceUrl, MyUpsourceConnectionInfo::getGithubToken);

  }

  public void setGitlabToken(@NotNull String upsourceUrl, @Nullable String gitlabToken) {
    setToken(upsourceUrl, gitlabToken, MyUpsourceConnectionInfo::setGitlabToken);
  }

  @NotNull
  public String getGitlabToken(@NotNull String upsourceUrl) {
    return getToken(upsourceUrl, MyUpsourceConnectionInfo::getGitlabToken);
  }

  /**
   * The refresh token is persisted, while the access token stays only in memory. A null access
   * token is stored as a soft reference to null, so getAccessToken then returns null.
   */
  public void setAccessToken(@NotNull String upsourceUrl, @Nullable UpsourceAccessToken accessToken, @Nullable String refreshToken) {
    setToken(upsourceUrl, refreshToken, MyUpsourceConnectionInfo::setRefreshToken);
    myAccessTokens.put(upsourceUrl, new SoftReference<>(accessToken));
  }

  @NotNull
  public String getRefreshToken(@NotNull String upsourceUrl) {
    return getToken(upsourceUrl, MyUpsourceConnectionInfo::getRefreshToken);
  }

  private void setToken(@NotNull String upsourceUrl, @Nullable String token, @NotNull BiConsumer<MyUpsourceConnectionInfo, String> setter) {
    Util.assertDispatchThread();
    // A null token is stored as "", and a missing entry is created, so a set always leaves a
    // persisted record for the URL.
    setter.accept(getOrCreateConnectionInfo(upsourceUrl), token != null ? token : "");
  }

  @NotNull
  private MyUpsourceConnectionInfo getOrCreateConnectionInfo(@NotNull String upsourceUrl) {
    // An existing entry gets its access time refreshed; a new one starts with the current time
    // from its field initializer.
    MyUpsourceConnectionInfo info = getAndMarkConnectionInfo(upsourceUrl);
    if (info == null) {
      info = new MyUpsourceConnectionInfo();
      myState.myConnectionInfos.put(upsourceUrl, info);
    }
    return info;
  }

  private MyUpsourceConnectionInfo getAndMarkConnectionInfo(String upsourceUrl) {
    MyUpsourceConnectionInfo info = myState.myConnectionInfos.get(upsourceUrl);
    // Reads and writes both refresh this timestamp, so any use keeps an entry clear of the 60-day
    // expiry in dispose.
    if (info != null) info.setAccessTime(System.currentTimeMillis());
    return info;
  }

  @NotNull
  @SuppressWarnings("SameParameterValue")
  private String getToken(@NotNull String upsourceUrl, @NotNull Function<MyUpsourceConnectionInfo, String> getter) {
    MyUpsourceConnectionInfo info = getAndMarkConnectionInfo(upsourceUrl);
    // A missing entry and a null field both end up as "".
    String token = info != null ? getter.apply(info) : null;
    return token != null ? token : "";
  }

  public UpsourceGlobalSettings() {
    // Registers with the application so dispose, and with it the cleanup, runs when the
    // application is disposed.
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  public void updateClientLibraryAccessTime(@NotNull File directory) {
    // Keys are canonical paths, matching the keys computed in dispose, so one directory is not
    // recorded under two spellings.
    myState.myClientLibraryDirPath2AccessTime.put(FileUtil.toCanonicalPath(directory.getPath()), System.currentTimeMillis());
  }

  @Override
  @Nullable
  public MyState getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull MyState state) {
    myState = state;
  }

  public void clearAuthorizationData(@NotNull String upsourceUrl) {
    if (myState != null) {
      myState.myConnectionInfos.remove(upsourceUrl);
    }
    // Removes both the persisted tokens and the in-memory access token for the URL.
    myAccessTokens.remove(upsourceUrl);
  }

  @Override
  public void dispose() {
    if (myState != null) {
      long time = System.currentTimeMillis();
      // 60 days in milliseconds: 60 × 24 × 3600 × 1000 = 5,184,000,000.
      long twoMonths = 5184000000L;
      // Connection entries not read or written for more than 60 days are dropped together with
      // their tokens.
      myState.myConnectionInfos.values().removeIf(info -> time - info.myAccessTime > twoMonths);

      // clean-up old client library directories
      Set<String> keys = new HashSet<>();
      for (File dir : UpsourceClientsManager.getAllClientLibDirectories()) {
        final String key = FileUtil.toCanonicalPath(dir.getPath());
        keys.add(key);
        Long accessTime = myState.myClientLibraryDirPath2AccessTime.get(key);
        // A directory with no recorded time counts as expired. One last used 61 days ago has an
        // age of 5,270,400,000 ms, which is over the limit, so it is deleted. If deletion fails,
        // the time is kept, and because its key is still in keys the record survives retainAll.
        if (accessTime == null || time - accessTime > twoMonths) {
          if (FileUtil.delete(dir)) {
            myState.myClientLibraryDirPath2AccessTime.remove(key);
          }
        }
      }
      // Drops records for paths no longer among the client library directories.
      myState.myClientLibraryDirPath2AccessTime.keySet().retainAll(keys);
    }
  }

  /**
   * Persisted record for one server URL. Tokens default to "" and the access time to the moment of
   * creation.
   */
  public static class MyUpsourceConnectionInfo {
    private long myAccessTime = System.currentTimeMillis();
    private String myRefreshToken = "";
    private String myGithubToken = "";
    private String myGitlabToken = "";

    public String getRefreshToken() {
      return myRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
      myRefreshToken = refreshToken;
    }

    public long getAccessTime() {
      return myAccessTime;
    }

    public void setAccessTime(long accessTime) {
      myAccessTime = accessTime;
    }

    public void setGithubToken(String githubToken) {
      myGithubToken = githubToken;
    }

    public String getGithubToken() {
      return myGithubToken;
    }

    public void setGitlabToken(String gitlabToken) {
      myGitlabToken = gitlabToken;
    }

    public String getGitlabToken() {
      return myGitlabToken;
    }
  }

  /**
   * Root of the persisted state; the platform saves it through the public bean accessors.
   */
  public static class MyState {
    private Map<String, MyUpsourceConnectionInfo> myConnectionInfos = new HashMap<>();
    private Map<String, Long> myClientLibraryDirPath2AccessTime = new HashMap<>();
    /**
     * By default every NotificationType is enabled, stored by constant name.
     */
    private Set<String> myNotificationTypes = ContainerUtil.map2Set(NotificationType.values(), Enum::name);
    private boolean myShowIndicator = true;
    private boolean myHideResolvedDiscussionsInEditor = false;
    private boolean mySuggestReview = true;

    public Map<String, MyUpsourceConnectionInfo> getConnectionInfos() {
      return myConnectionInfos;
    }

    public void setConnectionInfos(Map<String, MyUpsourceConnectionInfo> connectionInfos) {
      // Copies the given map, unlike setClientLibraryDirPath2AccessTime, which keeps the caller's
      // map as is.
      myConnectionInfos = new HashMap<>(connectionInfos);
    }

    public Map<String, Long> getClientLibraryDirPath2AccessTime() {
      return myClientLibraryDirPath2AccessTime;
    }

    public void setClientLibraryDirPath2AccessTime(Map<String, Long> clientLibraryDirPath2AccessTime) {
      this.myClientLibraryDirPath2AccessTime = clientLibraryDirPath2AccessTime;
    }

    public boolean isHideResolvedDiscussionsInEditor() {
      return myHideResolvedDiscussionsInEditor;
    }

    public void setHideResolvedDiscussionsInEditor(boolean hideResolvedDiscussionsInEditor) {
      myHideResolvedDiscussionsInEditor = hideResolvedDiscussionsInEditor;
    }

    public boolean isShowIndicator() {
      return myShowIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
      this.myShowIndicator = showIndicator;
    }

    public Set<String> getNotificationTypes() {
      return myNotificationTypes;
    }

    public void setNotificationTypes(Set<String> notificationTypes) {
      this.myNotificationTypes = notificationTypes;
    }

    public boolean isSuggestReview() {
      return mySuggestReview;
    }

    public void setSuggestReview(boolean suggestReview) {
      mySuggestReview = suggestReview;
    }
  }
}
