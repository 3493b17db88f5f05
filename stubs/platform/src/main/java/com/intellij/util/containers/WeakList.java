// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.containers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakList<T> {
  private final List<WeakReference<T>> myList = new ArrayList<>();

  public synchronized boolean add(T element) {
    myList.removeIf(ref -> ref.get() == null);
    return myList.add(new WeakReference<>(element));
  }

  public synchronized List<T> toStrongList() {
    List<T> result = new ArrayList<>();
    for (WeakReference<T> ref : myList) {
      T element = ref.get();
      if (element != null) result.add(element);
    }
    return result;
  }
}
