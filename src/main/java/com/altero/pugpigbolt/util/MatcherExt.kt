/*
 * Matcher calls that return false or null instead of letting any Throwable escape.
 */
package com.altero.pugpigbolt.util

import java.util.regex.Matcher

fun Matcher.findSafely(): Boolean = runCatching { find() }.getOrDefault(false)

fun Matcher.groupSafely(group: Int): String? = runCatching { group(group) }.getOrNull()
