// Stand-in review server: sign-in (the sign-in service's part), granted at once for the server's user; tokens checked on each call.
package review.server;

import com.jetbrains.upsource.idea.client.HubData;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Auth {
  private static final long ACCESS_TOKEN_LIFETIME = 3600_000;
  private final ReviewServer myServer;
  private final State myState;

  static final class State {
    Map<String, Long> accessTokens = new HashMap<>();
    Set<String> refreshTokens = new HashSet<>();
  }

  Auth(ReviewServer server) {
    myServer = server;
    myState = server.load("auth", State.class);
  }

  public HubData getHubData(Call c) { return new HubData(URI.create(myServer.myUrl), "review-server"); }

  public Map<String, Object> acceptConnection(Call c) {
    String refreshToken = UUID.randomUUID().toString();
    myState.refreshTokens.add(refreshToken);
    System.out.println("Signed in: " + myServer.myUser);
    return issue(refreshToken);
  }

  public Map<String, Object> refreshToken(Call c) {
    String refreshToken = c.str("refreshToken");
    if (!myState.refreshTokens.contains(refreshToken)) throw new RpcError(401, 104, "Invalid refresh token");
    return issue(refreshToken);
  }

  private Map<String, Object> issue(String refreshToken) {
    String accessToken = UUID.randomUUID().toString();
    long expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
    myState.accessTokens.values().removeIf(time -> time < System.currentTimeMillis());
    myState.accessTokens.put(accessToken, expiresAt);
    myServer.save("auth", myState);
    return Map.of("accessToken", accessToken, "expiresAt", expiresAt, "refreshToken", refreshToken);
  }

  /** Returns the user id of a valid "Bearer" access token. */
  String check(String authorization) {
    Long expiresAt;
    synchronized (myServer) {
      expiresAt = authorization == null ? null : myState.accessTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
    }
    if (expiresAt == null || expiresAt < System.currentTimeMillis()) throw new RpcError(401, 104, "Authentication failed");
    // Every unexpired token gives the server's one user, whichever sign-in issued it, unlike a
    // sign-in service that ties each token to the user it was issued to.
    return Users.id(myServer.myUser);
  }
}
