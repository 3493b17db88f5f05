// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.containers;

import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class ContainerUtil {
  public static <T> void addIfNotNull(Collection<? super T> result, T element) {
    if (element != null) result.add(element);
  }

  public static <T> List<T> concat(Iterable<? extends Collection<? extends T>> lists) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> list : lists) result.addAll(list);
    return result;
  }

  /**
   * Copies both lists into a new modifiable list, unlike the platform's concat, which returns a
   * read-only view that follows later changes to its inputs.
   */
  public static <T> List<T> concat(List<? extends T> list1, List<? extends T> list2) {
    return concat(Arrays.asList(list1, list2));
  }

  public static <T> List<T> createConcurrentList() { return new CopyOnWriteArrayList<>(); }

  /** Values stay until removed. */
  public static <K, V> Map<K, V> createSoftMap() { return Collections.synchronizedMap(new java.util.HashMap<>()); }

  public static <T> List<T> filter(Iterable<? extends T> collection, Predicate<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) if (condition.test(t)) result.add(t);
    return result;
  }

  public static <T> T find(Iterable<? extends T> iterable, Predicate<? super T> condition) {
    for (T t : iterable) if (condition.test(t)) return t;
    return null;
  }

  public static <T> T find(T[] array, Predicate<? super T> condition) { return find(Arrays.asList(array), condition); }

  public static <T> T getFirstItem(Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <T> int indexOf(List<? extends T> list, Predicate<? super T> condition) {
    for (int i = 0; i < list.size(); i++) if (condition.test(list.get(i))) return i;
    return -1;
  }

  public static <T> Collection<T> intersection(Collection<? extends T> c1, Collection<? extends T> c2) {
    List<T> result = new ArrayList<>(c1);
    result.retainAll(c2);
    return result;
  }

  public static <T, V> List<V> map(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> List<V> map(T[] array, Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T, V> List<V> mapNotNull(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = map(iterable, mapping);
    result.removeIf(v -> v == null);
    return result;
  }

  public static <T, V> List<V> mapNotNull(T[] array, Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  public static <T, V> Set<V> map2Set(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    return new java.util.HashSet<>(map(iterable, mapping));
  }

  public static <T, V> Set<V> map2Set(T[] array, Function<? super T, ? extends V> mapping) {
    return map2Set(Arrays.asList(array), mapping);
  }

  public static <T, V> Set<V> map2SetNotNull(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    return new java.util.HashSet<>(mapNotNull(iterable, mapping));
  }

  @SafeVarargs
  public static <T> ArrayList<T> newArrayList(T... elements) { return new ArrayList<>(Arrays.asList(elements)); }

  public static <T> java.util.HashSet<T> newHashSet(Iterable<? extends T> iterable) {
    java.util.HashSet<T> result = new java.util.HashSet<>();
    for (T t : iterable) result.add(t);
    return result;
  }

  public static <T> List<T> notNullize(List<T> list) { return list == null ? Collections.emptyList() : list; }

  public static <T> Set<T> notNullize(Set<T> set) { return set == null ? Collections.emptySet() : set; }

  /**
   * Returns a reversed copy, unlike the platform's reverse, which returns a read-only view over
   * the given list, so later changes to that list are not seen here.
   */
  public static <T> List<T> reverse(List<T> list) {
    List<T> result = new ArrayList<>(list);
    Collections.reverse(result);
    return result;
  }

  public static <T extends Comparable<? super T>> List<T> sorted(Collection<? extends T> collection) {
    List<T> result = new ArrayList<>(collection);
    Collections.sort(result);
    return result;
  }

  public static <T> List<T> sorted(Collection<? extends T> collection, Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(collection);
    result.sort(comparator);
    return result;
  }

  public static <T> Collection<T> subtract(Collection<? extends T> from, Collection<? extends T> what) {
    Set<T> result = new LinkedHashSet<>(from);
    result.removeAll(what);
    return result;
  }
}
