/*
 * Enumerates three download methods: Heuristic, User and Push.
 */
package com.altero.pugpigbolt.net

enum class DownloadMethod {
    Heuristic, User, Push
}
