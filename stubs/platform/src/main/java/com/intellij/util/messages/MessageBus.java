// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers each call on a topic publisher to the handlers subscribed to that topic, in the calling thread. */
public class MessageBus {
  final List<MessageBusConnection> myConnections = new CopyOnWriteArrayList<>();

  public MessageBusConnection connect() {
    MessageBusConnection connection = new MessageBusConnection(this);
    myConnections.add(connection);
    return connection;
  }

  public MessageBusConnection connect(Disposable parentDisposable) {
    MessageBusConnection connection = connect();
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  public <L> L syncPublisher(Topic<L> topic) {
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(topic, args);
      for (MessageBusConnection connection : myConnections) {
        for (Object listener : connection.myHandlers.getOrDefault(topic, List.of())) {
          try {
            method.invoke(listener, args);
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      }
      return null;
    };
    Class<L> listenerClass = topic.getListenerClass();
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, handler));
  }
}
