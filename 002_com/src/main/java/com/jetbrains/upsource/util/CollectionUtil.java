/*
 * Static helpers for lists, maps, sets and int arrays: null/empty normalization, counting in maps,
 * size limiting and chunking, packing two ints into a long, and byte-array comparison. Several
 * helpers return the input list itself or a subList view rather than a copy, so later changes to
 * the source can show through.
 */
package com.jetbrains.upsource.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUtil {
  public static <T> T getFirst(@NotNull Iterable<T> iterable) throws NoSuchElementException {
    // An empty iterable throws NoSuchElementException from the iterator.
    return iterable.iterator().next();
  }

  public static <T> void incValue(@NotNull Map<T, Integer> map, @NotNull T key) {
    incValue(map, key, 1);
  }

  public static <T> void incValue(@NotNull Map<T, Integer> map, @NotNull T key, int value) {
    Integer current = map.get(key);
    // A missing key starts at the added amount. For example, {a=2} with incValue(a, 3) becomes
    // {a=5}, and a new key b becomes {b=3}.
    map.put(key, current == null ? value : current + value);
  }

  @NotNull
  public static <T> List<T> ensureModifiable(@NotNull List<T> list) {
    // Any ArrayList, subclasses included, is returned as the same instance, so the caller's
    // changes reach the original list. Other lists, immutable ones included, are copied.
    if (list instanceof ArrayList) {
      return list;
    }
    return new ArrayList<>(list);
  }

  @NotNull
  public static <T> Iterable<T> notNull(@Nullable Iterable<T> iterable) {
    return iterable == null ? Collections.emptyList() : iterable;
  }

  @NotNull
  public static <T> List<T> notNull(@Nullable List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  @NotNull
  public static <T> List<T> limitEnd(@NotNull List<T> list, int limit) {
    // A limit of zero or less means no limit. For example, a list of 5 with limit 3 returns a view
    // of its first 3 elements that is backed by the original.
    return limit > 0 && list.size() > limit ? list.subList(0, limit) : list;
  }

  @NotNull
  public static <T> List<T> limitMaxSize(@NotNull List<T> list, int limit) {
    return limitEnd(list, limit);
  }

  public static long packIntsToLong(int v1, int v2) {
    // The mask keeps a negative v2 from sign-extending over v1's bits. For example, v1=1 and v2=-1
    // pack to 0x00000001FFFFFFFF.
    return ((long)v1 << 32) | ((long)v2 & 0xFFFFFFFFL);
  }

  public static void unpackLongToInts(long longValue, int[] resultBuffer) {
    assert resultBuffer.length == 2;
    resultBuffer[0] = unpackLongToInt1(longValue);
    resultBuffer[1] = unpackLongToInt2(longValue);
  }

  public static int unpackLongToInt1(long longValue) {
    // An arithmetic shift restores v1 with its sign; unpackLongToInt2 keeps only the low 32 bits,
    // which is exactly v2.
    return (int)(longValue >> 32);
  }

  public static int unpackLongToInt2(long longValue) {
    return (int)longValue;
  }

  @NotNull
  public static List<Integer> toList(@NotNull int[] ints) {
    if (ints.length == 0) {
      // An empty input gives an immutable empty list, while any other input gives a new,
      // modifiable ArrayList.
      return Collections.emptyList();
    }
    ArrayList<Integer> result = new ArrayList<>(ints.length);
    for (int i: ints) {
      result.add(i);
    }
    return result;
  }

  @NotNull
  public static int[] toArray(@NotNull Collection<Integer> ints) {
    if (ints.size() == 0) {
      return new int[0];
    }
    int[] result = new int[ints.size()];
    int count = 0;
    for (Integer i: ints) {
      // Unboxing a null element throws NullPointerException.
      result[count++] = i;
    }
    return result;
  }

  @NotNull
  public static <T> List<T> nullToEmpty(@Nullable List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  @Nullable
  public static <T> List<T> emptyToNull(@Nullable List<T> list) {
    // Returns null only for an empty list; a null or non-empty list is returned unchanged.
    return list == null || !list.isEmpty() ? list : null;
  }

  @NotNull
  public static <T> List<T> flatten(@NotNull Iterable<List<T>> in) {
    List<T> result = new ArrayList<>();
    for (List<T> list: in) {
      result.addAll(list);
    }
    return result;
  }

  // Compares signed bytes one by one; a proper prefix sorts before the longer array.
  @Contract(pure = true)
  public static int lexicographicCompare(@NotNull byte[] obj1, @NotNull byte[] obj2) {
    for (int i = 0; i < Math.max(obj1.length, obj2.length); i++) {
      if (i >= obj1.length) {
        return -1;
      } else if (i >= obj2.length) {
        return 1;
      }
      // The difference of two signed bytes lies between -255 and 255, so it is returned as is; for
      // example, 5 against -3 gives 8.
      int res = obj1[i] - obj2[i];
      if (res != 0) {
        return res;
      }
    }
    return 0;
  }

  @NotNull
  public static <T> Iterable<List<T>> splitToChunks(@NotNull List<T> list, int chunkSize) {
    // A list that fits in one chunk is returned itself as the only chunk. Otherwise the chunks are
    // subList views; for example, 5 elements with chunk size 2 give [0,2), [2,4) and [4,5).
    if (list.size() <= chunkSize) {
      return Collections.singletonList(list);
    }
    ArrayList<List<T>> chunks = new ArrayList<>();
    for (int i = 0; i < list.size(); i += chunkSize) {
      final List<T> chunk = list.subList(i, Math.min(i + chunkSize, list.size()));
      chunks.add(chunk);
    }
    return chunks;
  }

  public static boolean isEmpty(@Nullable Collection c) {
    return c == null || c.isEmpty();
  }

  public static boolean isEmpty(@Nullable Map c) {
    return c == null || c.isEmpty();
  }

  @SafeVarargs
  public static <T> Set<T> asSet(T... elements) {
    // Duplicate elements collapse into one, and Collectors.toSet makes no promise about the set's
    // type or whether it can be changed.
    return Stream.of(elements).collect(Collectors.toSet());
  }
}
