/*
 * Static helpers that build unmodifiable List, Map and Set values and reject null elements, keys
 * and values, plus two Optional helpers for flattening into a stream and testing emptiness. The
 * single-element overloads wrap their argument in an array and delegate to the array versions. App
 * uses setOf for the edition keep list and streamOf to flatten optional version strings.
 */
package com.altero.pugpigbolt;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class CollectionBackports {

  /**
   * Stand-ins for the {@link java.util.List#of(Object[])}, Map.of and Set.of factories:
   * immutable collections that reject null elements.
   */

  @SuppressWarnings("unchecked")
  static <T> List<T> listOf(T element) {
    // The cast compiles but the array is really an Object array; that works because listOf only
    // reads from it.
    return listOf((T[]) new Object[] { element });
  }

  static <T> List<T> listOf(T[] elements) {
    ArrayList<T> tmp = new ArrayList<>(elements.length);
    for (T element : elements) {
      tmp.add(Objects.requireNonNull(element));
    }
    return Collections.unmodifiableList(tmp);
  }

  @SuppressWarnings("unchecked")
  public static <T, S> Map<T, S> mapOf(T k1, S v1) {
    return mapOf((Map.Entry<T, S>[]) new Map.Entry[] { new AbstractMap.SimpleEntry<>(k1, v1) });
  }

  static <T, S> Map<T, S> mapOf(Map.Entry<T, S>[] entries) {
    Map<T, S> tmp = new HashMap<>(entries.length);
    for (Map.Entry<T, S> e : entries) {
      T key = Objects.requireNonNull(e.getKey());
      // put returns the previous value, so a non-null result means the key occurred twice and the
      // call throws.
      if (tmp.put(key, Objects.requireNonNull(e.getValue())) != null) {
        throw new IllegalArgumentException("duplicate key: " + key);
      }
    }
    return Collections.unmodifiableMap(tmp);
  }

  @SuppressWarnings("unchecked")
  static <T> Set<T> setOf(T element) {
    return setOf((T[]) new Object[] { element });
  }

  static <T> Set<T> setOf(T[] elements) {
    Set<T> tmp = new HashSet<>(elements.length);
    for (T element : elements) {
      // add returns false for an element already present, so a repeated element throws instead of
      // being silently merged.
      if (!tmp.add(Objects.requireNonNull(element))) {
        throw new IllegalArgumentException("duplicate element: " + element);
      }
    }
    return Collections.unmodifiableSet(tmp);
  }

  /**
   * Stand-ins for {@link java.util.Optional#stream} and {@link java.util.Optional#isEmpty()}.
   */

  static <T> Stream<T> streamOf(Optional<T> opt) {
    if (opt.isPresent()) {
      return Stream.of(opt.get());
    } else {
      return Stream.empty();
    }
  }

  static <T> boolean isEmpty(Optional<T> opt) {
    return !opt.isPresent();
  }

  /**
   * The private constructor prevents instances; only the static helpers are used.
   */
  private CollectionBackports() {}
}
