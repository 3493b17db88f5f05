// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import standin.host.StateStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the services and components of the application or of a project, created on first request. */
public abstract class ComponentManager extends UserDataHolderBase implements Disposable {
  private final Map<Class<?>, Object> myInstances = new ConcurrentHashMap<>();
  private final Map<String, String> myImplementations = new ConcurrentHashMap<>();
  private StateStore myStore;
  private final MessageBus myMessageBus = new MessageBus();
  private volatile boolean myDisposed;

  @SuppressWarnings("unchecked")
  public synchronized <T> T getComponent(Class<T> aClass) {
    Object instance = myInstances.get(aClass);
    if (instance == null && !myDisposed) {
      instance = create(aClass);
      myInstances.put(aClass, instance);
      if (myStore != null) myStore.load(instance);
      if (instance instanceof Disposable) Disposer.register(this, (Disposable)instance);
    }
    return (T)instance;
  }

  private Object create(Class<?> aClass) {
    try {
      String implementation = myImplementations.get(aClass.getName());
      if (implementation != null) aClass = Class.forName(implementation, true, aClass.getClassLoader());
      for (java.lang.reflect.Constructor<?> c : aClass.getDeclaredConstructors()) {
        if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(this)) {
          c.setAccessible(true);
          return c.newInstance(this);
        }
      }
      java.lang.reflect.Constructor<?> c = aClass.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException("Cannot create " + aClass.getName(), e);
    }
  }

  /** Called by the host for a service of the descriptor. */
  public void registerService(String serviceInterface, String implementation) { myImplementations.put(serviceInterface, implementation); }

  /** Set by the host: the store reads a created instance's persisted state and saves the states. */
  public void setStateStore(StateStore store) { myStore = store; }

  public void save() {
    if (myStore != null) myStore.save(myInstances.values());
  }

  public MessageBus getMessageBus() { return myMessageBus; }

  public boolean isDisposed() { return myDisposed; }

  @Override
  public void dispose() { myDisposed = true; }
}
