package com.altero.pugpigbolt.util

/**
 * Only a lowercase letter followed by a capital gets an underscore, so "fooBar" becomes "foo_bar"
 * while runs of capitals like "URLValue" become "urlvalue".
 */
fun camelCaseToSnakeCase(input: String): String {
    // Use a regex to match capital letters that follow a lowercase letter
    val regex = """([a-z])([A-Z])""".toRegex()
    return regex.replace(input) { "${it.groupValues[1]}_${it.groupValues[2]}" }.lowercase()
}
