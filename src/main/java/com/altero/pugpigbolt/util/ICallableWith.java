/*
 * A callback that takes one value and returns a result, such as a placeholder lookup.
 */
package com.altero.pugpigbolt.util;

public interface ICallableWith<R, T> {
    R call(T value);
}
