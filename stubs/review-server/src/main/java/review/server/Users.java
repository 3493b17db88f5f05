// Stand-in review server: users, the current user, the end-user agreement and third-party tokens.
package review.server;

import com.google.gson.reflect.TypeToken;
import com.jetbrains.upsource.idea.client.CurrentUserInfo;
import com.jetbrains.upsource.idea.client.FullUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The server's user is the only one that signs in; a user's id is a UUID made from their name. The server's user and the authors of the
 * projects' commits are known by name; any other id is a user named by it.
 */
public final class Users {
  private final ReviewServer myServer;
  private final State myState;

  static final class State {
    Map<String, Boolean> eulaAccepted = new HashMap<>();
  }

  Users(ReviewServer server) {
    myServer = server;
    myState = server.load("users", State.class);
  }

  public static String id(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(); }

  /** The names of the known users by their ids. */
  Map<String, String> names() {
    Map<String, String> names = new HashMap<>(Map.of(id(myServer.myUser), myServer.myUser));
    for (File repo : myServer.myRepos.values()) for (String name : Git.run(repo, "log", "--all", "--format=%an").split("\n")) names.put(id(name), name);
    return names;
  }

  boolean isEulaAccepted() { return myState.eulaAccepted.getOrDefault(myServer.myUser, false); }

  void acceptEula() {
    myState.eulaAccepted.put(myServer.myUser, true);
    myServer.save("users", myState);
    System.out.println("End-user agreement accepted by " + myServer.myUser);
  }

  public Map<String, FullUserInfo> loadUserInfos(Call c) {
    Map<String, FullUserInfo> result = new HashMap<>();
    Map<String, String> names = names();
    for (String id : c.<List<String>>get("userIds", new TypeToken<List<String>>() {}.getType())) {
      FullUserInfo info = new FullUserInfo();
      info.userId = id;
      info.name = names.getOrDefault(id, id);
      info.me = id.equals(c.myUser);
      result.put(id, info);
    }
    return result;
  }

  public String loadCurrentUserId(Call c) { return c.myUser; }

  public CurrentUserInfo loadCurrentUserInfo(Call c) {
    CurrentUserInfo info = new CurrentUserInfo();
    info.userId = c.myUser;
    info.login = myServer.myUser;
    info.codeContributePermissionsInProjects = info.adminPermissionsInProjects = new ArrayList<>(myServer.myRepos.keySet());
    info.eulaAccepted = isEulaAccepted();
    return info;
  }

  /** The server's user and the authors of the project's commits, those whose name holds the query (in any case): their ids in the order of their names. */
  public List<String> getUsersForMention(Call c) {
    String query = c.str("query") == null ? "" : c.str("query").toLowerCase(), projectId = c.str("projectId");
    Set<String> users = new TreeSet<>(List.of(myServer.myUser));
    if (projectId != null && !projectId.isEmpty()) users.addAll(List.of(Git.run(myServer.repo(projectId), "log", "--format=%an").split("\n")));
    users.removeIf(user -> user.isEmpty() || !user.toLowerCase().contains(query));
    return users.stream().map(Users::id).toList();
  }

  /** GitHub or GitLab access granted at once; the plug-in keeps the token per server URL. */
  public String loadThirdPartyToken(Call c) {
    System.out.println("Third-party token issued for " + c.str("provider") + " to " + c.myUser);
    return c.str("provider") + "-" + UUID.randomUUID();
  }
}
