// Stand-in for the review server: a JDK HTTP server over Git repositories, written from the IDE plug-in's calls.
package review.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves ~version, the client library, ~rpc/&lt;name&gt; (dispatched to the public methods (Call) of the domain objects), ~events,
 * ~inspections and the pages for the browser. Each domain keeps its state in data/&lt;name&gt;.json.
 */
public final class ReviewServer {
  static final Gson GSON = new Gson();
  private static final String CLIENT_ZIP = "review-client.zip";

  final File myDataDir;
  final Map<String, File> myRepos;
  final String myUser;
  final Events myEvents = new Events();
  final String myUrl;
  private final String myVersion;
  private final byte[] myClientZip;
  private final HttpServer myHttp;
  final ScheduledExecutorService myTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "review server timer");
    thread.setDaemon(true);
    return thread;
  });
  final Auth myAuth;
  final Users myUsers;
  private final Pages myPages;
  private final List<Object> myDomains;

  public ReviewServer(int port, File dataDir, Map<String, File> repos, String user) throws IOException {
    myDataDir = dataDir;
    myRepos = repos;
    myUser = user;
    dataDir.mkdirs();
    byte[] jar;
    try (InputStream in = ReviewServer.class.getResourceAsStream("/review-client.jar")) {
      if (in == null) throw new IllegalStateException("review-client.jar is missing: build with mvn package or install");
      jar = in.readAllBytes();
    }
    CRC32 crc = new CRC32();
    crc.update(jar);
    // the version names the plug-in's library folder, so a rebuilt library gets a new one
    myVersion = "2.0.3000." + crc.getValue();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("review-client.jar"));
      out.write(jar);
    }
    myClientZip = zip.toByteArray();
    myHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    myUrl = "http://127.0.0.1:" + myHttp.getAddress().getPort() + "/";
    myAuth = new Auth(this);
    myUsers = new Users(this);
    myPages = new Pages(this);
    myDomains = List.of(myAuth, myUsers, new Projects(this), new Revisions(this), new Reviews(this), new Discussions(this),
                        new Feed(this), new Stacktraces(this), new CodeInsight(this),
                        new QueryAssist(this));
    myHttp.createContext("/", this::handle);
    myHttp.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "review server");
      thread.setDaemon(true);
      return thread;
    }));
  }

  public String getUrl() { return myUrl; }

  public void start() {
    myHttp.start();
    System.out.println("Review server " + myVersion + " at " + myUrl + " for " + myUser + ", projects " + myRepos.keySet());
  }

  public void stop() {
    myHttp.stop(0);
    myTimer.shutdownNow();
  }

  /** Arguments: port, data folder, projectId=path-to-git-repository..., user name. */
  public static void main(String[] args) throws IOException {
    if (args.length < 4) {
      System.err.println("Arguments: <port> <data folder> <projectId>=<path to git repository>... <user name>");
      System.exit(2);
    }
    Map<String, File> repos = new LinkedHashMap<>();
    for (int i = 2; i < args.length - 1; i++) {
      String[] pair = args[i].split("=", 2);
      repos.put(pair[0], new File(pair[1]).getAbsoluteFile());
    }
    new ReviewServer(Integer.parseInt(args[0]), new File(args[1]), repos, args[args.length - 1]).start();
  }

  /** The domain object of the type (for the read-only accessors one domain offers another). */
  <T> T domain(Class<T> type) {
    for (Object domain : myDomains) if (type.isInstance(domain)) return type.cast(domain);
    throw new IllegalArgumentException(type.getName());
  }

  File repo(String projectId) {
    File repo = projectId == null ? null : myRepos.get(projectId);
    if (repo == null) throw new RpcError(2001, "Project '" + projectId + "' not found");
    return repo;
  }

  <T> T load(String name, Class<T> type) {
    File file = new File(myDataDir, name + ".json");
    try {
      T state = file.exists() ? GSON.fromJson(Files.readString(file.toPath()), type) : null;
      return state != null ? state : type.getDeclaredConstructor().newInstance();
    }
    catch (IOException | ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  void save(String name, Object state) {
    File file = new File(myDataDir, name + ".json"), tmp = new File(myDataDir, name + ".json.tmp");
    try {
      Files.writeString(tmp.toPath(), GSON.toJson(state));
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath().substring(1);
      boolean post = x.getRequestMethod().equals("POST");
      if (path.equals("~version")) {
        reply(x, 200, "application/json", GSON.toJson(Map.of("server", myVersion)));
      }
      else if (path.equals("~intellij-plugin-repository/client_libraries.json")) {
        reply(x, 200, "application/json", GSON.toJson(List.of(Map.of("fileName", CLIENT_ZIP))));
      }
      else if (path.equals("~intellij-plugin-repository/" + CLIENT_ZIP)) {
        reply(x, 200, "application/zip", myClientZip);
      }
      else if (path.startsWith("~rpc/") && post) {
        rpc(x, path.substring(5));
      }
      else if (path.equals("~events")) {
        myAuth.check(x.getRequestHeaders().getFirst("Authorization"));
        String query = x.getRequestURI().getQuery();
        int since = query != null && query.startsWith("since=") ? Integer.parseInt(query.substring(6)) : -1;
        reply(x, 200, "application/json", GSON.toJson(myEvents.since(since, 10000)));
      }
      else if (path.startsWith("~inspections/") && post) {
        inspections(x, path.split("/"));
      }
      else {
        String html;
        synchronized (this) {
          html = myPages.page(path, post ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null);
        }
        reply(x, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "<h1>Not found</h1>" : html);
      }
    }
    catch (RpcError e) {
      JsonObject error = new JsonObject();
      error.addProperty("code", e.myCode);
      error.addProperty("message", e.getMessage());
      reply(x, e.myStatus, "application/json", error.toString());
    }
    catch (IOException e) {
      // the client has gone
    }
    catch (Exception e) {
      e.printStackTrace();
      reply(x, 500, "text/plain", String.valueOf(e));
    }
    finally {
      x.close();
    }
  }

  private void rpc(HttpExchange x, String name) throws Exception {
    JsonObject args = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    for (Object domain : myDomains) {
      Method method;
      try {
        method = domain.getClass().getMethod(name, Call.class);
      }
      catch (NoSuchMethodException e) {
        continue;
      }
      // the sign-in calls (Auth) come before there is a token
      String user = domain == myAuth ? null : myAuth.check(x.getRequestHeaders().getFirst("Authorization"));
      Object result;
      synchronized (this) {
        try {
          result = method.invoke(domain, new Call(args, user));
        }
        catch (InvocationTargetException e) {
          throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
        }
      }
      reply(x, 200, "application/json", GSON.toJson(result));
      return;
    }
    throw new RpcError(404, 404, "Unknown call " + name);
  }

  private void inspections(HttpExchange x, String[] path) throws IOException {
    if (path.length != 4 || !path[3].equals("sonar")) throw new RpcError(404, 404, "Not found");
    repo(path[1]);
    byte[] body = x.getRequestBody().readAllBytes();
    File file = new File(myDataDir, "inspections/" + path[1] + "/" + path[2] + ".xml");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), body);
    int count = new String(body, StandardCharsets.UTF_8).split("<issue>", -1).length - 1;
    System.out.println("Inspections for " + path[1] + " at " + path[2] + ": " + count + " issues, kept in " + file);
    reply(x, 200, "text/plain", "");
  }

  private static void reply(HttpExchange x, int status, String type, String text) throws IOException {
    reply(x, status, type, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(body);
    }
  }
}
