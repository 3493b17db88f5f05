// Stand-in review server: the named arguments of one ~rpc call and the user who made it.
package review.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public final class Call {
  final JsonObject myArgs;
  /** The user's id; null for the sign-in calls. */
  final String myUser;

  Call(JsonObject args, String user) {
    myArgs = args;
    myUser = user;
  }

  String str(String name) {
    JsonElement e = myArgs.get(name);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  <T> T get(String name, Type type) { return ReviewServer.GSON.fromJson(myArgs.get(name), type); }
}
