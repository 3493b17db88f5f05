// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusConnection implements Disposable {
  private final MessageBus myBus;
  final Map<Topic<?>, List<Object>> myHandlers = new ConcurrentHashMap<>();

  MessageBusConnection(MessageBus bus) { myBus = bus; }

  public <L> void subscribe(Topic<L> topic, L handler) {
    myHandlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }

  public void disconnect() { myBus.myConnections.remove(this); }

  @Override
  public void dispose() { disconnect(); }
}
