/*
 * Manages authorization for one server URI and keeps a single shared connector built from the
 * resulting access token. A request for a connector goes through several stages. It resolves a
 * client factory and an authorization provider, then gets a token: a stored token if it is still
 * valid, otherwise a refresh, otherwise a browser-based authorization after hub data is fetched
 * and the plugin service is registered. It then builds the client in a progress task and hands the
 * connector to the callback and to listeners. The connector and the token it was built with are
 * guarded by myUpsourceClientLock. Any failed stage switches to offline mode, and in offline mode
 * requests that are not forced are answered with null at once.
 */
package com.jetbrains.upsource.idea.authorization;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.CurrentUserInfo;
import com.jetbrains.upsource.idea.client.HubData;
import com.jetbrains.upsource.idea.client.ThirdPartyTokensHolder;
import com.jetbrains.upsource.idea.client.UpsourceAccessToken;
import com.jetbrains.upsource.idea.client.UpsourceAuthorizationProvider;
import com.jetbrains.upsource.idea.client.UpsourceClient;
import com.jetbrains.upsource.idea.client.UpsourceClientFactory;
import com.jetbrains.upsource.idea.client.UpsourceClientsManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.MultiConsumerRunner;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilitiesSpecific;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are looked up by normalized server URL through getInstance. Each instance owns the
 * current connector and disposes it when the instance itself is disposed.
 */
public class AuthManager implements Disposable {

  private static final Logger LOG = Logger.getInstance(AuthManager.class);

  /**
   * Per-project listener lists are stored in the project's user data under this key.
   * fireConnectorChanged notifies a project's list only when that project's configured URL
   * resolves to this same manager instance.
   */
  private static final Key<List<AuthManagerListener>> PROJECT_LISTENERS_KEY = Key.create("UPSOURCE_AUTH_MANAGER_LISTENERS");

  /**
   * These listeners are registered directly on this manager. A concurrent list lets
   * fireConnectorChanged iterate while listeners are added or removed through their disposables.
   */
  private final List<AuthManagerListener> myListeners = ContainerUtil.createConcurrentList();

  /**
   * The connector is read and replaced only under myUpsourceClientLock. myAccessToken holds the
   * token the connector was built with, and a different token causes the connector to be rebuilt.
   */
  private volatile UpsourceConnector myUpsourceConnector;
  private volatile UpsourceAccessToken myAccessToken;
  private final Object myUpsourceClientLock = new Object();
  /**
   * This flag is set when any stage fails and cleared only after a connector is built
   * successfully. While it is set, non-forced connector requests return null without contacting
   * the server.
   */
  private boolean myOfflineMode;

  /**
   * The two runners drive connector requests and token requests. Their progress state feeds
   * isBusy, and runUnderProgress updates the progress text of both.
   */
  private final MultiConsumerRunner<UpsourceConnector> myGettingUpsourceClientRunner = new MultiConsumerRunner<UpsourceConnector>();
  private final MultiConsumerRunner<UpsourceAccessToken> myAuthorizationRunner = new MultiConsumerRunner<UpsourceAccessToken>();

  /**
   * This static set is shared by all managers. It holds the hub URLs whose service registration
   * has been started or has succeeded. A URL is removed again when registration reports failure,
   * so the next token request retries it.
   */
  private static final Set<String>
      ourHubUrlsWithRegisteredServices = new HashSet<String>();
  /**
   * When this is null, UpsourceClientsManager.getMainInstance() supplies the client factory.
   */
  @Nullable
  private final UpsourceClientsManager myClientsManager;

  @NotNull
  private final URI myUpsourceUri;
  /**
   * Blocks re-entry into changeUser. It is reset only when the change-user flow's connector
   * callback runs.
   */
  private boolean myChangingUser;

  /**
   * Requested in computeHubUriAndUpsourceServiceId(...)
   */
  private HubData myHubData;

  /**
   * Passes a null clients manager, so client factories come from the main instance.
   */
  public AuthManager(@NotNull URI upsourceUri) {
    this(upsourceUri, null);
  }

  public AuthManager(@NotNull URI upsourceUri, @Nullable UpsourceClientsManager clientsManager) {
    myUpsourceUri = upsourceUri;
    myClientsManager = clientsManager;
  }

  /**
   * Returns null when the project has no plugin settings; otherwise it looks up the manager by the
   * configured URL.
   */
  @Nullable
  public static AuthManager getInstance(@NotNull Project project) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    return settings != null ? getInstance(settings.getUpsourceUrl()) : null;
  }

  @Nullable
  public static AuthManager getInstance(@NotNull String upsourceUrl) {
    if (!upsourceUrl.endsWith("/")) {
      upsourceUrl += "/";
    }

    // The URL object is built only to validate the string. A malformed URL, such as one with no
    // scheme, makes the lookup return null.
    try {
      //noinspection ResultOfObjectAllocationIgnored
      new URL(upsourceUrl);
    }
    catch (MalformedURLException ignored) {
      return null;
    }

    try {
      // AuthorizationComponent chooses the instance for the normalized URL. fireConnectorChanged
      // compares this result with this manager by identity.
      return AuthorizationComponent.Companion.getInstance().getAuthManager(upsourceUrl);
    }
    catch (URISyntaxException e) {
      LOG.debug(e);
      return null;
    }
  }

  public boolean isOfflineMode() {
    return myOfflineMode;
  }

  /**
   * Returns early when already offline, so the dispatch-thread assertion applies only on the first
   * switch. The switch disposes the connector and notifies listeners with null.
   */
  public void enableOfflineMode() {
    if (myOfflineMode) {
      return ;
    }

    ApplicationManager.getApplication().assertIsDispatchThread();

    myOfflineMode = true;
    disposeConnector();
  }

  /**
   * The connector is disposed under the lock and listeners are notified outside it. The null
   * notification fires even when there was no connector.
   */
  public void disposeConnector() {
    synchronized (myUpsourceClientLock) {
      if (myUpsourceConnector != null) {
        Disposer.dispose(myUpsourceConnector);
        myUpsourceConnector = null;
      }
    }

    fireConnectorChanged(null);
  }

  /**
   * Takes a snapshot of the connector without starting any connection. f receives null when there
   * is no connector or when its token is about to expire, so f must handle null.
   */
  public <T> T compute(@NotNull Function<UpsourceConnector, T> f) {
    UpsourceConnector connector;
    synchronized (myUpsourceClientLock) {
      connector = myUpsourceConnector;
    }

    if (connector == null) {
      return f.fun(null);
    }

    if (connector.getAccessToken().isAboutToExpire()) {
      return f.fun(null);
    }

    return f.fun(connector);
  }

  /**
   * Requests for UpsourceConnector and passes it to the callback.
   * The callback gets null if no connector can be obtained.
   */
  public static void getUpsourceConnector(@NotNull Project project, @NotNull Consumer<UpsourceConnector> callback, boolean force) {
    // Defaults the progress mode to BACKGROUND.
    getUpsourceConnector(project, callback, ProgressMode.BACKGROUND, force);
  }

  public static void getUpsourceConnector(@NotNull Project project, @NotNull Consumer<UpsourceConnector> callback,
                                          @Nullable ProgressMode progressMode, boolean force) {
    // With no manager for the project, the callback receives null synchronously.
    AuthManager authManager = getInstance(project);
    if (authManager == null) {
      callback.consume(null);
      return;
    }

    authManager.doGetUpsourceConnector(project, callback, progressMode, force);
  }

  /**
   * @param force Set it to true to try to get connector even in offline mode.
   */
  public void doGetUpsourceConnector(@NotNull final Project project,
                                     @NotNull final Consumer<UpsourceConnector> callback,
                                     @Nullable final ProgressMode progressMode,
                                     boolean force) {
    // A forced request reports errors to the user through a notifying consumer; otherwise errors
    // are only logged.
    Consumer<Throwable> errorConsumer = force ? new NotifyingThrowableConsumer(project, LOG) : new LoggingThrowableConsumer(LOG);
    doGetUpsourceConnector(project, callback, progressMode, force, errorConsumer);
  }

  /**
   * @param force Set it to true to try to get connector even in offline mode.
   */
  public void doGetUpsourceConnector(@NotNull final Project project,
                                     @NotNull final Consumer<UpsourceConnector> callback,
                                     @Nullable final ProgressMode progressMode,
                                     boolean force,
                                     @NotNull final Consumer<Throwable> errorConsumer) {
    // In offline mode a non-forced request is answered immediately with null.
    if (!force && isOfflineMode()) {
      callback.consume(null);
      return;
    }

    // The lambda is the producer that the runner executes. It delivers the connector to the
    // runner's consumer, while the caller's callback is passed to the runner separately. A project
    // disposed by the time the producer runs yields null.
    myGettingUpsourceClientRunner.run(project, progressMode, (Consumer<UpsourceConnector> consumer) -> {
      if (project.isDisposed()) {
        consumer.consume(null);
        return;
      }
      // The force flag is passed on as logoutFirst, so forced requests ask startAuthorization to
      // log out first when a browser authorization is needed.
      doAuthorizeAndGetConnector(project, consumer, progressMode, force, errorConsumer);
    }, callback);
  }

  /**
   * Reports true while either runner is showing progress.
   */
  public boolean isBusy() {
    return myGettingUpsourceClientRunner.isProgressShown() || myAuthorizationRunner.isProgressShown();
  }

  private void doAuthorizeAndGetConnector(@NotNull final Project project,
                                          @NotNull final Consumer<UpsourceConnector> callback,
                                          @Nullable final ProgressMode progressMode,
                                          final boolean logoutFirst,
                                          @NotNull final Consumer<Throwable> errorConsumer)
  {
    // The injected clients manager takes precedence over the main instance.
    UpsourceClientsManager clientsManager = myClientsManager != null ? myClientsManager : UpsourceClientsManager.getMainInstance();

    clientsManager.getClientFactory(
      project,
      progressMode,
      myUpsourceUri.toString(),
      (UpsourceClientFactory clientFactory) -> {
        // Every failure in this callback enables offline mode and gives the caller null.
        if (clientFactory == null) {
          enableOfflineMode();
          callback.consume(null);
          return;
        }

        @SuppressWarnings("TypeMayBeWeakened")
        UpsourceAuthorizationProvider authProvider;
        try {
          // The specialized provider is tried first. Any throwable from it switches to offline
          // mode, while a null result falls back to the factory's own provider below.
          authProvider = UtilitiesSpecific.createAuthorizationProvider(clientFactory, myUpsourceUri, ProxySettingsAwareHttpSupportProvider.getInstance());
        }
        catch (Throwable throwable) {
          enableOfflineMode();
          callback.consume(null);
          LOG.debug(throwable);
          return;
        }

        if (authProvider == null) {
          authProvider = clientFactory.createAuthorizationProvider(myUpsourceUri);
        }

        if (authProvider == null) {
          enableOfflineMode();
          callback.consume(null);
          return;
        }

        doAuthorizeAndGetConnector(project, authProvider, callback, progressMode, logoutFirst, errorConsumer);
      },
      errorConsumer);
  }

  /**
   * Use method {@link #doGetUpsourceConnector(Project, Consumer, ProgressMode, boolean, Consumer)}
   * if you don't need custom authorization provider.
   */
  private void doAuthorizeAndGetConnector(@NotNull final Project project,
                                          @NotNull final UpsourceAuthorizationProvider authProvider,
                                          @NotNull final Consumer<UpsourceConnector> callback,
                                          @Nullable final ProgressMode progressMode,
                                          final boolean logoutFirst,
                                          @NotNull final Consumer<Throwable> errorConsumer)
  {
    // The token callback either reuses the current connector or builds a new one.
    authorize(project, authProvider, (UpsourceAccessToken token) -> {
        if (token == null || project.isDisposed()) {
          enableOfflineMode();
          callback.consume(null);
          return;
        }

        UpsourceConnector connector;
        synchronized (myUpsourceClientLock) {
          // An existing connector is reused only when the token equals the one it was built with.
          // For example, after a refresh yields a new token, the old connector is disposed and a
          // new one is built.
          if (!token.equals(myAccessToken) && myUpsourceConnector != null) {
            Disposer.dispose(myUpsourceConnector);
            myUpsourceConnector = null;
          }

          connector = myUpsourceConnector;
        }

        if (connector == null) {
          // run() builds the client and returns a runnable; applyResults then executes that
          // runnable to deliver the connector.
          runUnderProgress(project, progressMode, UpsourceBundle.message("connecting.progress"), new SimpleTask() {

            private Runnable myApplyResultRunnable;

            @Override
            public void run() {
              myApplyResultRunnable = doGetUpsourceConnector(project, authProvider, token, callback, errorConsumer);
            }

            @Override
            public void applyResults() {
              if (myApplyResultRunnable != null) {
                myApplyResultRunnable.run();
              }
            }
          });
        } else {
          callback.consume(connector);
        }
      },
      progressMode != null ? progressMode : ProgressMode.BACKGROUND, logoutFirst, errorConsumer);
  }

  /**
   * The client is built outside the lock because it may contact the server. The returned runnable
   * defers the callback and the listener notification to the task's applyResults.
   */
  @NotNull
  private Runnable doGetUpsourceConnector(@NotNull final Project project,
                                          @NotNull UpsourceAuthorizationProvider authProvider,
                                          @NotNull final UpsourceAccessToken token,
                                          @NotNull final Consumer<UpsourceConnector> callback,
                                          @NotNull final Consumer<Throwable> errorConsumer)
  {
    UpsourceClient client = authProvider.prepareAndBuildClient(token, errorConsumer);
    synchronized (myUpsourceClientLock) {
      if (myUpsourceConnector != null) {
        Disposer.dispose(myUpsourceConnector);
      }

      if (client == null) {
        myUpsourceConnector = null;
      } else {
        myUpsourceConnector = new UpsourceConnector(client, token);
        // Disposing the connector schedules client.dispose on a pooled thread.
        Disposer.register(myUpsourceConnector, () -> Util.executeOnPooledThread((Runnable)client::dispose));
        // This may dispose the connector and set it to null, so the offline check below depends on
        // its result.
        checkEULAAccepted(project, errorConsumer);
      }

      // The token is recorded even when no client was built.
      myAccessToken = token;
      if (myUpsourceConnector == null) {
        myOfflineMode = true;
      }
      else {
        // connection successful
        myOfflineMode = false;

        // Third-party tokens for this server URL are copied from the global settings into the new
        // client.
        ThirdPartyTokensHolder tokensHolder = myUpsourceConnector.getClient().getThirdPartyTokensHolder();
        if (tokensHolder != null) {
          UpsourceGlobalSettings settings = UpsourceGlobalSettings.getInstance();
          String upsourceUrl = myUpsourceUri.toString();
          tokensHolder.setGitHubToken(settings.getGithubToken(upsourceUrl));
          tokensHolder.setGitLabToken(settings.getGitlabToken(upsourceUrl));
        }

        // A connection error is logged, then offline mode is entered through invokeLater because
        // enableOfflineMode asserts the dispatch thread.
        myUpsourceConnector.getClient().addListener(
          new UpsourceClient.Listener() {
            @Override
            public void connected() {

            }

            @Override
            public void connectionError(@NotNull Throwable e) {
              LOG.info(e);
              Util.invokeLater(() -> {
                enableOfflineMode();
              });
            }
          },
          null
        );
      }
    }

    // The connector is re-read under the lock because it may have changed between run and
    // applyResults.
    return () -> {
      UpsourceConnector connector;
      synchronized (myUpsourceClientLock) {
        connector = myUpsourceConnector;
      }

      callback.consume(connector);
      fireConnectorChanged(connector);
    };
  }

  /**
   * Runs under myUpsourceClientLock on a freshly created connector. The connector is kept only if
   * user info is available and its flag is not FALSE, so null or TRUE keeps it. A FALSE flag
   * reports an error notification and disposes the connector; missing user info disposes it
   * without a notification.
   */
  private void checkEULAAccepted(@NotNull final Project project, @NotNull final Consumer<Throwable> errorConsumer) {
    CurrentUserInfo currentUserInfo = myUpsourceConnector.getCurrentUserInfo(errorConsumer);
    if (currentUserInfo != null) {
      Boolean isEULAAccepted = currentUserInfo.getIsEULAAccepted();

      if (!Boolean.FALSE.equals(isEULAAccepted)) {
        return;
      }

      Util.reportNotification(project, UpsourceBundle.message("eula-not-accepted.title"), UpsourceBundle.message("eula-not-accepted.content", myUpsourceUri), NotificationType.ERROR);
    }

    Disposer.dispose(myUpsourceConnector);
    myUpsourceConnector = null;
  }

  private void authorize(@NotNull final Project project,
                         @NotNull UpsourceAuthorizationProvider authorizationProvider,
                         @NotNull final Consumer<UpsourceAccessToken> callback,
                         @NotNull final ProgressMode progressMode,
                         boolean logoutFirst,
                         @NotNull final Consumer<Throwable> errorConsumer) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // A stored token that is not about to expire is returned at once, without using the runner.
    final UpsourceAccessToken token = UpsourceGlobalSettings.getInstance().getAccessToken(myUpsourceUri.toString());

    if (token != null && !token.isAboutToExpire()) {
      callback.consume(token);
      return;
    }

    // Otherwise the runner executes the refresh-or-authorize producer, and a disposed project
    // yields a null token.
    myAuthorizationRunner.run(project, progressMode, (Consumer<UpsourceAccessToken> consumer) -> {
      if (project.isDisposed()) {
        consumer.consume(null);
        return;
      }
      doRefreshTokenOrAuthorize(project, authorizationProvider, consumer, progressMode, logoutFirst, errorConsumer);
    }, callback);
  }

  private void doRefreshTokenOrAuthorize(@NotNull final Project project,
                                         @NotNull final UpsourceAuthorizationProvider authProvider,
                                         @NotNull final Consumer<UpsourceAccessToken> callback,
                                         @NotNull final ProgressMode progressMode,
                                         final boolean logoutFirst,
                                         @NotNull final Consumer<Throwable> errorConsumer)
  {
    // These steps need hub data. Without it the token callback receives null.
    final Runnable r = () -> {
      if (myHubData == null) {
        callback.consume(null);
        return;
      }

      // Browser authorization keeps a modal mode; any other mode is replaced with DEAF.
      final ProgressMode progressModeForAuthorization =
        progressMode instanceof ProgressMode.Modal ? progressMode : ProgressMode.DEAF;

      registerPluginServiceIfNecessary(project, authProvider, progressMode, errorConsumer, () -> {
        final UpsourceGlobalSettings settings = UpsourceGlobalSettings.getInstance();

        final String refreshToken = settings.getRefreshToken(myUpsourceUri.toString());

        // With a stored refresh token a refresh is tried first. A failed refresh clears the stored
        // tokens and falls back to full authorization, and with no refresh token full
        // authorization starts directly.
        if (refreshToken.length() > 0) {
          doRefreshToken(project, authProvider, refreshToken, accessToken -> {
            if (accessToken != null) {
              // The refreshed access token is stored together with the same refresh token.
              settings.setAccessToken(myUpsourceUri.toString(), accessToken, refreshToken);
              callback.consume(accessToken);
            } else {
              settings.setAccessToken(myUpsourceUri.toString(), null, null);
              doAuthorize(project, authProvider, callback, progressModeForAuthorization, logoutFirst, errorConsumer);
            }
          }, progressMode, errorConsumer);
        }
        else {
          doAuthorize(project, authProvider, callback, progressModeForAuthorization, logoutFirst, errorConsumer);
        }
      });
    };

    // Hub data is fetched at most once per manager while it is non-null. If the fetch yields null,
    // r gives null and the next request fetches it again.
    if (myHubData == null) {
      computeHubUriAndUpsourceServiceId(project, authProvider, r, errorConsumer, progressMode);
    }
    else {
      r.run();
    }
  }

  /**
   * Registers the plugin's service at the Hub, once per Hub URL.
   */
  private void registerPluginServiceIfNecessary(@NotNull final Project project,
                                                @NotNull final UpsourceAuthorizationProvider authProvider,
                                                @Nullable final ProgressMode progressMode,
                                                @Nullable final Consumer<Throwable> errorConsumer,
                                                @NotNull final Runnable runAfter)
  {
    // Without hub data, registration is skipped and runAfter runs at once.
    if (myHubData != null) {
      final String url = myHubData.getHubUri().toString();
      if (!ourHubUrlsWithRegisteredServices.contains(url)) {
        // The URL is added before the task runs, so a second request during registration does not
        // start another one.
        ourHubUrlsWithRegisteredServices.add(url);

        SimpleTask task = new SimpleTask() {

          // The flag starts as true, so only an explicit false from registerPluginService triggers
          // a retry.
          private boolean mySuccess = true;

          @Override
          public void run() {
            mySuccess = authProvider.registerPluginService(url, errorConsumer);
          }

          @Override
          public void applyResults() {
            if (!mySuccess) {
              ourHubUrlsWithRegisteredServices.remove(url);  // Register services again next time.
            }

            runAfter.run();
          }
        };

        runUnderProgress(project, progressMode, UpsourceBundle.message("registering.plugin.service.progress"), task);
        return;
      }
    }

    runAfter.run();
  }

  private void computeHubUriAndUpsourceServiceId(@NotNull final Project project,
                                                 @NotNull final UpsourceAuthorizationProvider authProvider,
                                                 @NotNull final Runnable runAfter,
                                                 @NotNull final Consumer<Throwable> errorConsumer,
                                                 @Nullable ProgressMode progressMode)
  {
    SimpleTask task = new SimpleTask() {

      @Override
      public void run() {
        // The result is stored even when null; doRefreshTokenOrAuthorize then returns a null
        // token.
        myHubData = authProvider.requestHubData(errorConsumer);
      }

      @Override
      public void applyResults() {
        runAfter.run();
      }
    };

    runUnderProgress(project, progressMode, UpsourceBundle.message("getting.version.progress"), task);
  }

  private void runUnderProgress(@NotNull final Project project,
                                @Nullable ProgressMode progressMode,
                                @NotNull String text,
                                @NotNull final SimpleTask task) {
    // Both runners show the same text as the current stage.
    myGettingUpsourceClientRunner.updateProgressText(text);
    myAuthorizationRunner.updateProgressText(text);
    Util.runUnderProgress(project, progressMode, UpsourceBundle.message("upsource.auth.progress.title"), text, task);
  }

  /**
   * Delivers the refreshed token, or null on failure, in applyResults; the caller handles a null
   * result.
   */
  private void doRefreshToken(@NotNull final Project project, @NotNull final UpsourceAuthorizationProvider authProvider,
                              @NotNull final String refreshToken, @NotNull final Consumer<UpsourceAccessToken> consumer,
                              @Nullable ProgressMode progressMode,
                              @Nullable final Consumer<Throwable> errorConsumer)
  {
    SimpleTask task = new SimpleTask() {

      private UpsourceAccessToken myAccessToken;

      @Override
      public void run() {
        myAccessToken = authProvider.refreshToken(myHubData, refreshToken, errorConsumer);
      }

      @Override
      public void applyResults() {
        consumer.consume(myAccessToken);
      }
    };
    runUnderProgress(project, progressMode, UpsourceBundle.message("refreshing.connection.progress"), task);
  }

  private void doAuthorize(@NotNull final Project project,
                           @NotNull final UpsourceAuthorizationProvider authProvider,
                           @NotNull final Consumer<UpsourceAccessToken> callback,
                           @NotNull final ProgressMode progressMode,
                           final boolean logoutFirst,
                           @Nullable final Consumer<Throwable> errorConsumer) {

    ApplicationManager.getApplication().assertIsDispatchThread();

    // Stored authorization data is cleared first, so a failed or abandoned authorization leaves
    // nothing stored for this URL.
    clear();

    try {
      // In unit test mode the browser step is skipped, but acceptConnection still runs in the
      // task.
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        String requestUrl = authProvider.startAuthorization(myHubData, logoutFirst);

        LOG.debug("Authorization URL: " + requestUrl);

        BrowserUtil.open(requestUrl);
      }
    }
    catch (IOException e) {
      // After an IO error the callback gets null and acceptConnection is not awaited.
      if (errorConsumer != null) {
        errorConsumer.consume(e);
      }
      callback.consume(null);
      return;
    }
    catch (Exception e) {
      callback.consume(null);
      throw new RuntimeException(e);
    }

    SimpleTask task = new SimpleTask() {

      private UpsourceAccessToken myAccessToken;
      private String myRefreshToken;
      private Exception myException;

      @Override
      public void run() {
        try {
          // The pair holds the access token first and the refresh token second. A null pair stores
          // null for both below.
          Pair<UpsourceAccessToken, String> pair = authProvider.acceptConnection(errorConsumer);
          myAccessToken = pair == null ? null : pair.first;
          myRefreshToken = pair == null ? null : pair.second;
        } catch (Exception e) {
          myException = e;
        }
      }

      @Override
      public void applyResults() {
        // After an exception the callback gets null and the stored authorization is left as is.
        if (myException != null) {
          if (myException instanceof IOException && errorConsumer != null) {
            errorConsumer.consume(myException);
            callback.consume(null);
          }
          else {
            callback.consume(null);
            // A cancellation gives the callback null without rethrowing.
            if (!(myException instanceof ProcessCanceledException)) {
              throw new RuntimeException(myException);
            }
          }
          return;
        }

        // The result is stored even when it is null.
        UpsourceGlobalSettings.getInstance().setAccessToken(myUpsourceUri.toString(), myAccessToken, myRefreshToken);
        callback.consume(myAccessToken);

        if (myAccessToken != null) {
          // The project window is brought forward only after a successful authorization.
          ProjectUtil.focusProjectWindow(project, true);
        }
      }
    };

    runUnderProgress(project, progressMode, UpsourceBundle.message("waiting.for.authorization.progress"), task);
  }

  /**
   * Ignored while a change is already in progress. Stored authorization is cleared and a new
   * authorization starts with logoutFirst set to true.
   */
  public void changeUser(@NotNull final Project project) {
    if (myChangingUser) {
      return ;
    }

    myChangingUser = true;
    clear();

    // The guard is reset when the callback receives any connector value, including null.
    Runnable r = () -> doAuthorizeAndGetConnector(project, connector -> myChangingUser = false, ProgressMode.DEAF, true, new NotifyingThrowableConsumer(project, LOG));

    // If a connector request is running, the change is queued on the same runner: a producer that
    // yields null finishes immediately and its callback starts r.
    if (myGettingUpsourceClientRunner.isRunning()) {
      myGettingUpsourceClientRunner.run(project, ProgressMode.DEAF, consumer -> consumer.consume(null), connector -> {
        r.run();
      });
    }
    else {
      r.run();
    }
  }

  private void clear() {
    UpsourceGlobalSettings.getInstance().clearAuthorizationData(myUpsourceUri.toString());
  }

  /**
   * Disposes the connector without setting the field to null or notifying listeners.
   */
  @Override
  public void dispose() {
    synchronized (myUpsourceClientLock) {
      if (myUpsourceConnector != null) {
        Disposer.dispose(myUpsourceConnector);
      }
    }
  }

  /**
   * Synchronizes on the shared key, so all projects share this lock. The list is created lazily on
   * the first registration, and the disposable removes the listener.
   */
  public static void addListener(@NotNull Project project, @NotNull AuthManagerListener listener, @Nullable Disposable disposable) {
    synchronized (PROJECT_LISTENERS_KEY) {
      List<AuthManagerListener> listeners = project.getUserData(PROJECT_LISTENERS_KEY);
      if (listeners == null) {
        listeners = new ArrayList<AuthManagerListener>();
        project.putUserData(PROJECT_LISTENERS_KEY, listeners);
      }
      listeners.add(listener);

      if (disposable != null) {
        Disposer.register(disposable, () -> removeListener(project, listener));
      }
    }
  }


  /**
   * The list is removed from user data once it becomes empty, so a later addListener creates a
   * fresh one.
   */
  private static void removeListener(@NotNull Project project, @NotNull AuthManagerListener listener) {
    synchronized (PROJECT_LISTENERS_KEY) {
      List<AuthManagerListener> listeners = project.getUserData(PROJECT_LISTENERS_KEY);
      if (listeners != null) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
          project.putUserData(PROJECT_LISTENERS_KEY, null);
        }
      }
    }
  }

  /**
   * The disposable, when given, removes the listener from this manager.
   */
  public void addListener(@NotNull AuthManagerListener listener, @Nullable Disposable disposable) {
    myListeners.add(listener);

    if (disposable != null) {
      Disposer.register(disposable, () -> myListeners.remove(listener));
    }
  }

  /**
   * Instance listeners are notified first, then the listeners of each open project bound to this
   * manager.
   */
  private void fireConnectorChanged(@Nullable UpsourceConnector connector) {
    for (AuthManagerListener listener : myListeners) {
      listener.connectorChanged(connector);
    }

    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      String upsourceUrl = settings == null ? null : settings.getUpsourceUrl();

      List<AuthManagerListener> listeners = project.getUserData(PROJECT_LISTENERS_KEY);
      // getInstance normalizes the URL, so a configured URL with or without a trailing slash still
      // matches this instance.
      if (upsourceUrl == null || listeners == null || listeners.isEmpty() || getInstance(upsourceUrl) != this) {
        continue;
      }

      for (AuthManagerListener listener : listeners) {
        listener.connectorChanged(connector);
      }
    }
  }
}
