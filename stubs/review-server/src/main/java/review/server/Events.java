// Stand-in review server: the list of server events that clients poll from GET ~events?since=<n>.
package review.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;

/** Events are numbered from 1; each has a type, a project id, a key (review, discussion, revision id...) and data. */
final class Events {
  private final Deque<JsonObject> myEvents = new ArrayDeque<>();
  private int myLast;

  synchronized void add(String type, String projectId, String key, Object data) {
    JsonObject event = new JsonObject();
    event.addProperty("n", ++myLast);
    event.addProperty("type", type);
    event.addProperty("projectId", projectId);
    event.addProperty("key", key);
    event.add("data", ReviewServer.GSON.toJsonTree(data));
    myEvents.addLast(event);
    if (myEvents.size() > 1000) myEvents.removeFirst();
    notifyAll();
  }

  /** Waits up to waitMs for events after since; a negative or unknown since (a restarted server) gets only the last number. */
  synchronized JsonObject since(int since, long waitMs) throws InterruptedException {
    long end = System.currentTimeMillis() + waitMs;
    for (long left = waitMs; since == myLast && left > 0; left = end - System.currentTimeMillis()) wait(left);
    JsonArray events = new JsonArray();
    if (since >= 0 && since <= myLast) {
      for (JsonObject event : myEvents) {
        if (event.get("n").getAsInt() > since) events.add(event);
      }
    }
    JsonObject result = new JsonObject();
    result.addProperty("last", myLast);
    result.add("events", events);
    return result;
  }
}
