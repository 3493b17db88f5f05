// Stand-in client library of the review server: polls the server's events (GET ~events?since=<n>) on a daemon thread for the subscribers.
package com.jetbrains.upsource.idea.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

final class ServerEvents {
  private final Rpc myRpc;
  private final List<Subscription<?>> mySubscriptions = new CopyOnWriteArrayList<>();
  private final List<UpsourceClient.Listener> myListeners = new CopyOnWriteArrayList<>();
  private final Thread myThread = new Thread(this::poll, "review server events");
  private volatile boolean myStopped;

  private static final class Subscription<T> {
    final String myType;
    final String myProjectId;
    final Predicate<String> myKey;
    final Type myData;
    final EventCallback<T> myCallback;

    Subscription(String type, String projectId, Predicate<String> key, Type data, EventCallback<T> callback) {
      myType = type;
      myProjectId = projectId;
      myKey = key;
      myData = data;
      myCallback = callback;
    }

    void dispatch(JsonObject event) {
      String project = str(event, "projectId"), key = str(event, "key");
      if (!myType.equals(str(event, "type")) || myProjectId != null && !myProjectId.equals(project)) return;
      if (myKey != null && (key == null || !myKey.test(key))) return;
      T value;
      try {
        value = Rpc.GSON.fromJson(event.get("data"), myData);
      }
      catch (RuntimeException e) {
        myCallback.onFailure(e);
        return;
      }
      myCallback.onSuccess(value);
    }
  }

  /** The member's text; null when the server left it out (a null). */
  private static String str(JsonObject o, String name) {
    JsonElement e = o.get(name);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  ServerEvents(Rpc rpc) {
    myRpc = rpc;
    myThread.setDaemon(true);
  }

  /** Polling starts with the first subscriber or listener, so a client built only for one call starts no thread. */
  private synchronized void start() {
    if (myThread.getState() == Thread.State.NEW) myThread.start();
  }

  /** Events of the type (and of the project unless null, with a key passing the filter unless null) go to the callback until disposal. */
  <T> Disposable subscribe(String type, String projectId, Predicate<String> key, Type data, EventCallback<T> callback) {
    Subscription<T> subscription = new Subscription<>(type, projectId, key, data, callback);
    mySubscriptions.add(subscription);
    start();
    return () -> mySubscriptions.remove(subscription);
  }

  void addListener(UpsourceClient.Listener listener, Disposable disposable) {
    myListeners.add(listener);
    if (disposable != null) Disposer.register(disposable, () -> myListeners.remove(listener));
    start();
  }

  void stop() {
    myStopped = true;
    myThread.interrupt();
  }

  /** A failed poll is reported once as a connection error, the next successful one as connected. */
  private void poll() {
    int since = -1;
    boolean failed = false;
    while (!myStopped) {
      try {
        JsonObject result = JsonParser.parseString(myRpc.request("~events?since=" + since, null, 30000)).getAsJsonObject();
        if (failed) {
          failed = false;
          for (UpsourceClient.Listener listener : myListeners) listener.connected();
        }
        for (JsonElement event : result.getAsJsonArray("events")) {
          for (Subscription<?> subscription : mySubscriptions) subscription.dispatch(event.getAsJsonObject());
        }
        since = result.get("last").getAsInt();
      }
      catch (Exception e) {
        if (myStopped) return;
        if (!failed) {
          failed = true;
          for (UpsourceClient.Listener listener : myListeners) listener.connectionError(e);
        }
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException ie) {
          return;
        }
      }
    }
  }
}
