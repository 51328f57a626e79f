/*
 * A callback that takes two values of separate types and returns nothing.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith2<T1, T2> {
    void run(T1 first, T2 second);
}
