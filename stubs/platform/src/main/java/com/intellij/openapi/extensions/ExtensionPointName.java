// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Extensions are registered by the host under the point's name, in descriptor order, and created on first lookup. */
public class ExtensionPointName<T> {
  private final String myName;

  private ExtensionPointName(String name) { myName = name; }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  /** Called by the host: {@code area} is the point's type, the array type of {@link #getExtensions()}. */
  public static void registerExtension(String name, Class<?> area, Supplier<?> extension) {
    Point point = points().computeIfAbsent(name, n -> new Point());
    synchronized (point) {
      if (point.myArea == null) point.myArea = area;
      point.mySuppliers.add(extension);
      point.myInstances.add(null);
    }
  }

  @SuppressWarnings("unchecked")
  public T[] getExtensions() {
    Map<String, Point> points = points();
    Point point = points == null ? null : points.get(myName);
    // A name with no registered extension gives an empty array here; the platform throws for an
    // extension point it does not know.
    if (point == null) return (T[])new Object[0];
    synchronized (point) {
      Object[] result = (Object[])Array.newInstance(point.myArea, point.mySuppliers.size());
      for (int i = 0; i < result.length; i++) {
        if (point.myInstances.get(i) == null) point.myInstances.set(i, point.mySuppliers.get(i).get());
        result[i] = point.myInstances.get(i);
      }
      return (T[])result;
    }
  }

  private static Map<String, Point> points() { return ApplicationManager.getApplication().getComponent(Points.class); }

  private static class Points extends ConcurrentHashMap<String, Point> { }

  private static class Point {
    final List<Supplier<?>> mySuppliers = new ArrayList<>();
    Class<?> myArea;
    final List<Object> myInstances = new ArrayList<>();
  }
}
