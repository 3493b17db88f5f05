/*
 * Resolves the client library that matches a given Upsource server, downloads and unpacks it when
 * needed, loads it in its own class loader, and hands callers a factory for that server. The
 * public getClientFactory runs on the dispatch thread and first checks two caches: server URL to
 * version, and version to factory. On a miss, a progress task asks the server for its version,
 * checks it, and either loads an unpacked library from a per-version directory or returns a
 * deferred download that runs in a second progress task. Factories are cached by version, and
 * those no open project uses are dropped when a project closes. There are two instances: the main
 * application service, and a test-connection instance whose directory is wiped on creation and on
 * application disposal.
 */
package com.jetbrains.upsource.idea.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.ZipUtil;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.text.VersionComparatorUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.ProxySettingsAwareHttpSupportProvider;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.util.MultiConsumerRunner;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class UpsourceClientsManager {
  private static final Logger LOG = Logger.getInstance(UpsourceClientsManager.class);
  private static final String CLIENT_LIBRARIES_DIR_NAME = "client_libraries";
  private static final String CLIENT_LIBRARIES_TEST_DIR_NAME = "client_libraries_test";
  /**
   * Both parent directory names are listed so getAllClientLibDirectories covers the main instance
   * and the test-connection instance.
   */
  private static final String[] CLIENT_LIB_DIRS_PARENTS = { CLIENT_LIBRARIES_DIR_NAME, CLIENT_LIBRARIES_TEST_DIR_NAME };

  /**
   * Written from background tasks and read on the dispatch thread, hence the concurrent map;
   * disposeObsoleteClientFactories prunes it by version.
   */
  private final Map<String, UpsourceClientFactory> myVersion2ClientFactory = new ConcurrentHashMap<String, UpsourceClientFactory>();
  /**
   * Filled before the library is loaded, so a URL can map to a version that has no factory yet;
   * such a lookup falls through to full resolution.
   */
  private final Map<String, String> myUrl2Version = new ConcurrentHashMap<String, String>();
  /**
   * Per instance: a SNAPSHOT library is loaded from disk only after this instance has downloaded
   * it once, so the first SNAPSHOT use in a session always downloads again.
   */
  private boolean mySnapshotLibraryDownloaded;
  /**
   * Every uncached request goes through this runner, which also receives the progress text set
   * while the factory is being resolved.
   */
  private final MultiConsumerRunner<UpsourceClientFactory> myGettingClientFactoryRunner = new MultiConsumerRunner<UpsourceClientFactory>();

  /**
   * Non-snapshot server versions below this are rejected; for example, "2.0.1000" compares lower
   * and yields the incompatible-server error.
   */
  private static final String MIN_SERVER_VERSION = "2.0.2747";
  /**
   * -1 means not yet computed; getApiVersion returns 0 on failure, so a failed read is cached as 0
   * as well.
   */
  private static volatile int ourPluginApiVersion = -1;
  private static final Object PLUGIN_API_VERSION_LOCK = new Object();

  /**
   * null means not yet computed; doGetPluginVersion may itself return null, and in that case the
   * lookup repeats on every call.
   */
  private static volatile String ourPluginVersion;
  private static final Object PLUGIN_VERSION_LOCK = new Object();

  @TestOnly
  public static UpsourceClientFactory ourMockFactory;

  /**
   * Root for per-version subdirectories; version "2.0.3000" is unpacked into <root>/2.0.3000.
   */
  @NotNull private final String myClientLibsDirPath;

  private UpsourceClientsManager(@NotNull String clientLibsDirPath) {
    myClientLibsDirPath = clientLibsDirPath;
  }

  @NotNull
  public static List<File> getAllClientLibDirectories() {
    String baseDirPath = Util.getUpsourceSystemDirectoryOsPath();
    List<File> result = new ArrayList<File>();
    for (String parentDirName : CLIENT_LIB_DIRS_PARENTS) {
      File parentDir = new File(baseDirPath, parentDirName);
      File[] clientLibDirs = parentDir.listFiles();
      if (clientLibDirs != null) {
        result.addAll(Arrays.asList(clientLibDirs));
      }
    }
    return result;
  }

  /**
   * Must be called on the dispatch thread. On a cache hit the callback runs synchronously;
   * otherwise it runs later, possibly with null when any step fails, and failures are reported
   * through errorConsumer.
   */
  public void getClientFactory(@NotNull final Project project, @Nullable final ProgressMode progressMode, @NotNull final String upsourceUrl,
                               final @NotNull Consumer<UpsourceClientFactory> callback, @NotNull final Consumer<Throwable> errorConsumer) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // In unit tests a preset mock factory short-circuits all network and disk work.
    if (ApplicationManager.getApplication().isUnitTestMode() && ourMockFactory != null) {
      callback.consume(ourMockFactory);
      return;
    }

    // The fast path needs both mappings; a known version whose factory was pruned goes through the
    // full path again.
    String clientVersion = myUrl2Version.get(upsourceUrl);
    if (clientVersion != null) {
      UpsourceClientFactory factory = myVersion2ClientFactory.get(clientVersion);
      if (factory != null) {
        callback.consume(factory);
        return;
      }
    }
    
    // The supplied consumer is what finally delivers the result to callback, which is passed to
    // the runner as the last argument.
    myGettingClientFactoryRunner.run(project, progressMode, new Consumer<Consumer<UpsourceClientFactory>>() {
      @Override
      public void consume(final Consumer<UpsourceClientFactory> consumer) {
        Util.runUnderProgress(project, progressMode, new SimpleTask() {
          // Set in run on the progress thread and read in applyResults, which runs after run
          // finishes.
          private Pair myPair;
          @Override
          public void run() {
            String progressText = UpsourceBundle.message("initializing.upsource.client.library");
            myGettingClientFactoryRunner.updateProgressText(progressText);
            ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
            if (indicator != null) {
              indicator.setText(progressText);
            }
            // Returns null when the URL is empty, the version cannot be obtained, or the version
            // is rejected; those cases are already reported to errorConsumer, except an empty URL
            // or an empty version, which give no report.
            myPair = getClientFactory(upsourceUrl, errorConsumer);
          }

          @Override
          public void applyResults() {
            // A project closed while the task ran gets null rather than a factory.
            if (myPair == null || project.isDisposed()) {
              consumer.consume(null);
              return;
            }
            final UpsourceClientFactory factory = (UpsourceClientFactory)myPair.getFirst();
            final Computable computable = (Computable)myPair.getSecond();
            // A null computable with a null factory means the library loaded but was unusable, for
            // example after an API version mismatch; the caller then gets null and no download is
            // tried.
            if (factory != null || computable == null) {
              consumer.consume(factory);
              return;
            }
            // DEAF and modal modes are kept for the download, and every other mode becomes
            // BACKGROUND.
            ProgressMode downloadingProgressMode = progressMode == ProgressMode.DEAF ||
                                                    progressMode instanceof ProgressMode.Modal
                                                   ? progressMode : ProgressMode.BACKGROUND;

            Util.runUnderProgress(project, downloadingProgressMode, UpsourceBundle.message("downloading.client.library.progress"), new SimpleTask() {
              private UpsourceClientFactory myFactory;
              @Override
              public void run() {
                //noinspection unchecked
                myFactory = (UpsourceClientFactory)computable.compute();
              }

              @Override
              public void applyResults() {
                consumer.consume(myFactory);
              }
            });
          }
        });
      }
    }, callback);
  }

  @Nullable
  private static String getPluginVersion() {
    if (ourPluginVersion == null) {
      synchronized (PLUGIN_VERSION_LOCK) {
        if (ourPluginVersion == null) ourPluginVersion = doGetPluginVersion();
      }
    }
    return ourPluginVersion;
  }

  @Nullable
  private static String doGetPluginVersion() {
    PluginId pluginId = PluginManagerCore.getPluginByClassName(UpsourceClientsManager.class.getName());
    if (pluginId != null) {
      IdeaPluginDescriptor plugin = PluginManager.getPlugin(pluginId);
      if (plugin != null) {
        return plugin.getVersion();
      }
    }
    return null;
  }

  private static int getPluginApiVersion() {
    // Same double-checked pattern as getPluginVersion, with -1 as the not-computed marker.
    if (ourPluginApiVersion == -1) {
      synchronized (PLUGIN_API_VERSION_LOCK) {
        if (ourPluginApiVersion == -1) ourPluginApiVersion = getApiVersion(UpsourceClientsManager.class.getClassLoader());
      }
    }
    return ourPluginApiVersion;
  }

  /**
   * Reads META-INF/api_version.json through the given loader and returns its "version" field as an
   * int, for example 3 for {"version": 3}. A missing resource gives 0 silently; any other failure
   * is logged and also gives 0.
   */
  public static int getApiVersion(@NotNull ClassLoader classLoader) {
    try {
      InputStream stream = classLoader.getResourceAsStream("META-INF/api_version.json");
      if (stream == null) return 0;
      try {
        JsonParser parser = new JsonParser();
        JsonElement result = parser.parse(new InputStreamReader(stream));
        if (result.isJsonObject()) {
          // If "version" is absent, versionEl is null and the call below throws a
          // NullPointerException, which the Throwable catch turns into a logged error and 0.
          JsonElement versionEl = result.getAsJsonObject().get("version");
          if (versionEl.isJsonPrimitive()) {
            return versionEl.getAsInt();
          }
        }
      }
      finally {
        stream.close();
      }
    }
    catch (Throwable e) {
      LOG.error(e);
      return 0;
    }
    LOG.error("Incorrect content of file 'api_version.json'");
    return 0;
  }

  // Returns either an already loaded factory or a computation that downloads the client library and loads it.
  @Nullable
  private Pair<UpsourceClientFactory, Computable<UpsourceClientFactory>> getClientFactory(@NotNull final String upsourceUrl, @NotNull Consumer<Throwable> errorConsumer) {
    // An empty URL returns null without any error report.
    if (upsourceUrl.isEmpty()) return null;
    String libVersion = computeUpsourceClientVersion(upsourceUrl, errorConsumer);
    // An empty version string also returns null without a report; computeUpsourceClientVersion has
    // already reported its own failures.
    if (libVersion == null || libVersion.isEmpty()) return null;
    // "SNAPSHOT" skips the minimum-version check and the API version check, and is loaded from
    // disk only after a download in this session.
    final boolean snapshotLibrary = "SNAPSHOT".equals(libVersion);

    if (!snapshotLibrary && VersionComparatorUtil.compare(libVersion, MIN_SERVER_VERSION) < 0) {
      errorConsumer.consume(new Exception(UpsourceBundle.message("incompatible.server.version.error", libVersion, MIN_SERVER_VERSION)));
      return null;
    }

    // The server-supplied version becomes a directory name; a value such as "../x" resolves
    // outside the root and is rejected by the check below.
    final File libDirectory = new File(myClientLibsDirPath + "/" + libVersion);
    if (!isInsideClientLibsDir(libDirectory)) {
      errorConsumer.consume(new Exception("Incorrect server version: " + libVersion));
      return null;
    }
    // Recorded before loading so disposeObsoleteClientFactories can map open projects to versions
    // even if loading fails.
    myUrl2Version.put(upsourceUrl, libVersion);
    if (!snapshotLibrary || mySnapshotLibraryDownloaded) {
      Ref<UpsourceClientFactory> factoryRef = loadClientFactory(libDirectory, libVersion, !snapshotLibrary, errorConsumer);
      // A null Ref means the directory or its jars are missing, so it falls through to download; a
      // Ref holding null means loading was tried and failed, and that is returned as is.
      if (factoryRef != null) {
        return Pair.create(factoryRef.get(), null);
      }
    }

    // Deferred so the caller can run the download under its own progress task.
    return Pair.create(null, (Computable<UpsourceClientFactory>)() -> {
      if (downloadClientLibrary(upsourceUrl, libDirectory, errorConsumer)) {
        if (snapshotLibrary) {
          // Set only after a successful download, so a failed SNAPSHOT download is retried the
          // next time.
          mySnapshotLibraryDownloaded = true;
        }
        Ref<UpsourceClientFactory> factoryRef = loadClientFactory(libDirectory, libVersion, !snapshotLibrary, errorConsumer);
        return factoryRef == null ? null : factoryRef.get();
      }
      return null;
    });
  }

  /**
   * Both paths are made canonical before comparing; the strict flag rejects the root itself, for
   * example version ".", and an IOException during canonicalisation counts as outside.
   */
  private boolean isInsideClientLibsDir(@NotNull File dir) {
    try {
      File baseDir = new File(myClientLibsDirPath).getCanonicalFile();
      return FileUtil.isAncestor(baseDir, dir.getCanonicalFile(), true);
    }
    catch (IOException e) {
      return false;
    }
  }

  @Nullable
  private Ref<UpsourceClientFactory> loadClientFactory(@NotNull File libDirectory, @NotNull String libVersion,
                                                       boolean checkVersions, @NotNull Consumer<Throwable> errorConsumer) {
    // No error consumer is passed, so a missing directory or missing jars give null without a
    // report, which tells the caller to download.
    ClassLoader classLoader = createClassLoader(libDirectory, null);
    if (classLoader == null) return null;

    // Access time is recorded whenever the directory has jars, even if the version check below
    // rejects it.
    UpsourceGlobalSettings.getInstance().updateClientLibraryAccessTime(libDirectory);

    // Skipped for SNAPSHOT libraries; callers pass false for them.
    if (checkVersions) {
      int pluginApiVersion = getPluginApiVersion();
      int clientLibApiVersion = getApiVersion(classLoader);

      // Only a library newer than the plugin is refused: with plugin API 3, library API 3 or 2
      // loads and library API 4 is rejected.
      if (clientLibApiVersion > pluginApiVersion) {
        errorConsumer.consume(new Exception(UpsourceBundle.message("incompatible.client.api.version.error", getPluginVersion(), libVersion)));
        // A Ref holding null, not null itself, so getClientFactory returns no factory and does not
        // download.
        return Ref.create(null);
      }
    }

    return Ref.create(doLoadClientFactory(libVersion, classLoader, errorConsumer));
  }

  @Nullable
  private UpsourceClientFactory doLoadClientFactory(@NotNull String libVersion, @NotNull ClassLoader classLoader,
                                                    @NotNull Consumer<Throwable> errorConsumer) {
    UpsourceClientFactory factory;
    try {
      // UnsupportedClassVersionError arises when library classes target a newer Java than the
      // running one; it is reported as a Java incompatibility.
      factory = doLoadClientFactory(classLoader);
    }
    catch (UnsupportedClassVersionError e) {
      errorConsumer.consume(new Exception(UpsourceBundle.message("client.library.incompatible.java.error", libVersion)));
      return null;
    }

    if (factory != null) {
      // Cached by version, so every server URL reporting the same version shares this factory.
      myVersion2ClientFactory.put(libVersion, factory);
    }
    else {
      errorConsumer.consume(new Exception("Invalid client library"));
    }
    return factory;
  }

  @Nullable
  private static String computeLibraryUrlToDownload(@NotNull String upsourceUrl, @NotNull Consumer<Throwable> errorConsumer) {
    // Scans the published list in order and returns the URL of the first entry that has a
    // non-empty fileName and whose build range matches the running IDE.
    String repositoryPathPart = "~intellij-plugin-repository/";
    JsonElement parsed = getJsonResponse(upsourceUrl, "~intellij-plugin-repository/client_libraries.json", errorConsumer);
    if (parsed == null) return null;

    if (!parsed.isJsonArray()) {
      errorConsumer.consume(new Exception("Incorrect client_libraries.json: " + parsed.toString()));
      return null;
    }
    for (JsonElement el : parsed.getAsJsonArray()) {
      if (!el.isJsonObject()) continue;
      JsonObject obj = el.getAsJsonObject();
      JsonElement sinceBuildEl = obj.get("sinceBuild");
      JsonElement untilBuildEl = obj.get("untilBuild");
      JsonElement fileNameEl = obj.get("fileName");

      // Entries without a primitive fileName, or with a blank one, are skipped.
      String fileName = fileNameEl != null && fileNameEl.isJsonPrimitive() ? fileNameEl.getAsString().trim() : null;
      if (fileName != null && !fileName.isEmpty()) {
        String sinceBuildNumber = sinceBuildEl != null && sinceBuildEl.isJsonPrimitive() ? sinceBuildEl.getAsString().trim() : null;
        String untilBuildNumber = untilBuildEl != null && untilBuildEl.isJsonPrimitive() ? untilBuildEl.getAsString().trim() : null;
        if (isCompatible(sinceBuildNumber, untilBuildNumber)) {
          return upsourceUrl + (upsourceUrl.endsWith("/") ? "" : "/") + repositoryPathPart + fileName;
        }
      }
    }

    errorConsumer.consume(new Exception("Cannot find compatible client library"));
    return null;
  }

  /**
   * True when the running IDE build falls within since and until, both inclusive. An empty bound
   * is open, snapshot IDE builds ignore until, a bound that fails to parse makes the entry
   * compatible, and an unknown IDE build makes nothing compatible.
   */
  private static boolean isCompatible(@Nullable String sinceBuildNumber, @Nullable String untilBuildNumber) {
    BuildNumber buildNumber = ApplicationInfo.getInstance().getBuild();
    if (buildNumber == null) return false;

    try {
      if (!StringUtil.isEmpty(sinceBuildNumber)) {
        BuildNumber sinceBuild = BuildNumber.fromString(sinceBuildNumber);
        if (sinceBuild.compareTo(buildNumber) > 0) {
          return false;
        }
      }

      return StringUtil.isEmpty(untilBuildNumber) || buildNumber.isSnapshot() || BuildNumber.fromString(untilBuildNumber).compareTo(buildNumber) >= 0;
    }
    catch (RuntimeException e) {
      return true;
    }
  }

  /**
   * Resolves the archive URL first, so no directory is touched when none is compatible; any old
   * contents of targetDir are deleted before unpacking so stale jars are not mixed in.
   */
  private static boolean downloadClientLibrary(@NotNull String upsourceUrl, @NotNull File targetDir, @NotNull Consumer<Throwable> errorConsumer) {
    final String zippedLibraryUrl = computeLibraryUrlToDownload(upsourceUrl, errorConsumer);
    if (zippedLibraryUrl == null) return false;

    if (targetDir.exists()) {
      FileUtil.delete(targetDir);
    }

    // mkdirs returns false when the directory cannot be created; deleting it first ensures it does
    // not already exist.
    if (!targetDir.mkdirs()) {
      errorConsumer.consume(new Exception("Cannot create Upsource lib directory: " + targetDir.getPath()));
      return false;
    }

    File tmpDir;
    try {
      tmpDir = FileUtil.createTempDirectory("upsource_client_library", "tmp");
    }
    catch (IOException e) {
      errorConsumer.consume(e);
      return false;
    }
    // The archive goes into a fresh temporary directory, which the finally block always removes,
    // whether extraction succeeds or fails.
    try {
      File tmpFile = new File(tmpDir, "file.zip");
      downloadFile(zippedLibraryUrl, tmpFile);
      ZipUtil.extract(tmpFile, targetDir, null);
      return true;
    }
    catch (IOException e) {
      errorConsumer.consume(e);
      return false;
    }
    finally {
      FileUtil.delete(tmpDir);
    }
  }

  /**
   * Opens the connection through the IDE proxy settings with a 10 second connect timeout and a 60
   * second read timeout. transferFrom with Long.MAX_VALUE copies the whole stream, because the
   * channel wraps a blocking stream and stops only at its end.
   */
  private static void downloadFile(@NotNull String url, @NotNull File dstFile) throws IOException {
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    if (indicator != null) {
      indicator.setText(UpsourceBundle.message("downloading.file.progress", url));
    }

    HttpURLConnection connection = null;
    InputStream inputStream = null;
    try {
      connection = HttpConfigurable.getInstance().openHttpConnection(url);

      connection.setConnectTimeout(10 * 1000);
      connection.setReadTimeout(60 * 1000);
      inputStream = connection.getInputStream();

      ReadableByteChannel rbc = Channels.newChannel(inputStream);
      try (FileOutputStream fos = new FileOutputStream(dstFile)) {
        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
      }
    } finally {
      Util.closeStream(inputStream);
      if (connection != null) connection.disconnect();
    }
  }

  @Nullable
  private static UpsourceClientFactory doLoadClientFactory(@NotNull ClassLoader classLoader) {
    // Only the first UpsourceClientFactory provider found in the library is used; none found gives
    // null.
    Iterator<?> iterator = ServiceLoader.load(UpsourceClientFactory.class, classLoader).iterator();
    return iterator.hasNext() ? (UpsourceClientFactory)iterator.next() : null;
  }

  @Nullable
  private static ClassLoader createClassLoader(@NotNull File libDirectory, @Nullable Consumer<Throwable> errorConsumer) {
    if (!libDirectory.exists()) {
      if (errorConsumer != null)
        errorConsumer.consume(new Exception("Cannot find client lib directory: " + libDirectory.getPath()));
      return null;
    }
    URL[] urls = findJarsInDirectory(libDirectory);
    if (urls.length == 0) {
      if (errorConsumer != null)
        errorConsumer.consume(new Exception("Cannot find jars in client lib directory: " + libDirectory.getPath()));
      return null;
    }
    return new ClientClassLoader(Arrays.asList(urls));
  }

  @NotNull
  private static URL[] findJarsInDirectory(@NotNull File libDirectory) {
    File[] children = libDirectory.listFiles();
    if (children == null) return new URL[0];
    List<URL> list = ContainerUtil.mapNotNull(children, file -> {
      if (file.isFile() && FileUtil.extensionEquals(file.getName(), "jar")) {
        try {
          return file.toURI().toURL();
        } catch (MalformedURLException e) {
          LOG.error(e);
        }
      }
      return null;
    });
    return list.toArray(new URL[0]);
  }

  /**
   * Keeps only factories whose version is mapped from the Upsource URL of some open project;
   * myUrl2Version itself is never pruned, so later requests may still hit the version map and miss
   * the factory.
   */
  protected void disposeObsoleteClientFactories() {
    Set<String> usedVersions = ContainerUtil.map2SetNotNull(Arrays.asList(ProjectManager.getInstance().getOpenProjects()),
                                                            project -> {
                                                              UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
                                                              return settings != null ? myUrl2Version.get(settings.getUpsourceUrl()) : null;
                                                            });
    myVersion2ClientFactory.keySet().retainAll(usedVersions);
  }

  @Nullable
  private static String computeUpsourceClientVersion(@NotNull String upsourceUrl, @NotNull Consumer<Throwable> errorConsumer) {
    JsonElement parsed = getJsonResponse(upsourceUrl, "~version", errorConsumer);
    if (parsed == null) return null;
    // One exception describing the whole response is built up front and reused for both shape
    // errors.
    Exception e = new Exception("Incorrect ~version response: " + parsed.toString());
    if (!parsed.isJsonObject()) {
      errorConsumer.consume(e);
      return null;
    }
    JsonElement serverEl = parsed.getAsJsonObject().get("server");
    if (serverEl == null || !serverEl.isJsonPrimitive()) {
      errorConsumer.consume(e);
      return null;
    }
    return serverEl.getAsString().trim();
  }

  @Nullable
  private static JsonElement getJsonResponse(@NotNull String upsourceUrl, final @NotNull String resource, final @NotNull Consumer<Throwable> errorConsumer) {
    final String url = upsourceUrl + (upsourceUrl.endsWith("/") ? "" : "/") + resource;
    List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
    headers.add(Pair.create("Accept", "application/json"));
    headers.add(Pair.create("Content-Type", "application/json; charset=UTF-8"));
    try {
      HttpSupportProvider.Response response = ProxySettingsAwareHttpSupportProvider.getInstance().performGetRequest(url, headers);
      int responseCode = response.getStatus();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        errorConsumer.consume(new Exception("\"" + url + "\" returned invalid HTTP response: " + responseCode + ".\n" +
                                            "Please check the URL you specified."));
        return null;
      }

      JsonParser parser = new JsonParser();
      return parser.parse(response.getResponseStr());
    } catch(JsonParseException e) {
      errorConsumer.consume(new Exception("\"" + url + "\" returned invalid JSON response.\n" +
                                          "Please check the URL you specified.", e));
      return null;
    } catch (Exception e) {
      errorConsumer.consume(e);
      return null;
    }
  }

  @NotNull
  public static UpsourceClientsManager getMainInstance() {
    return Global.getInstance();
  }

  @NotNull
  public static UpsourceClientsManager getTestConnectionInstance() {
    // Created lazily under the lock; its directory is wiped on creation so each session's test
    // connections start empty, and deleted again when the application is disposed.
    synchronized (ourTestConnectionInstanceLock) {
      if (ourTestConnectionInstance == null) {
        final String clientLibsDirPath = Util.getUpsourceSystemDirectoryOsPath() + "/" + CLIENT_LIBRARIES_TEST_DIR_NAME;
        FileUtil.delete(new File(clientLibsDirPath));
        ourTestConnectionInstance = new UpsourceClientsManager(clientLibsDirPath);
        Disposer.register(ApplicationManager.getApplication(), () -> FileUtil.delete(new File(clientLibsDirPath)));
      }
      return ourTestConnectionInstance;
    }
  }

  private static final Object ourTestConnectionInstanceLock = new Object();
  private static UpsourceClientsManager ourTestConnectionInstance;

  /**
   * The main instance: an application service using the main library directory, which prunes
   * unused factories whenever a project closes.
   */
  public static class Global extends UpsourceClientsManager {
    public Global() {
      super(Util.getUpsourceSystemDirectoryOsPath() + "/" + CLIENT_LIBRARIES_DIR_NAME);
      ApplicationManager.getApplication().getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
        @Override
        public void projectClosed(@NotNull Project project) {
          disposeObsoleteClientFactories();
        }
      });
    }

    @NotNull
    public static UpsourceClientsManager getInstance() {
      return ServiceManager.getService(Global.class);
    }
  }
}
