// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.containers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the most recently used entries, up to both queue sizes together. */
public class SLRUMap<K, V> {
  private final Map<K, V> myMap;

  /**
   * One LRU order here; the IntelliJ Platform keeps two segments.
   */
  public SLRUMap(int protectedQueueSize, int probationalQueueSize) {
    int maxSize = protectedQueueSize + probationalQueueSize;
    myMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > maxSize; }
    };
  }

  public V get(K key) { return myMap.get(key); }

  public void put(K key, V value) { myMap.put(key, value); }

  public void clear() { myMap.clear(); }
}
