package com.altero.pugpigbolt.net

enum class CachePolicy {
    /// Only load network, do not allow cached response
    IGNORE_CACHE,

    /// Reload using HTTP if stale, no fallback if network fails
    HTTP_STANDARD,

    /// Reload using HTTP if stale, fallback to stale if network fails
    HTTP_STANDARD_STALE_FALLBACK,

    /// Return a local copy if one exists even if stale, but will trigger revalidation if stale using HTTP helpers
    STALE_WHILE_REVALIDATE;

    /// Whether a stale request is allowed
    fun canServe(stale: Boolean): Boolean = when(this) {
        // Never serves from cache, stale or fresh.
        IGNORE_CACHE -> false
        HTTP_STANDARD -> !stale
        HTTP_STANDARD_STALE_FALLBACK -> !stale
        // Serves even a stale copy, while shouldRevalidate still asks for a refresh.
        STALE_WHILE_REVALIDATE -> true
    }

    /// Whether a stale request should be used if network fetch fails
    val canServeIfError: Boolean get() = this == HTTP_STANDARD_STALE_FALLBACK

    /// Check if a cache is valid or if revalidation should be triggered
    fun shouldRevalidate(stale: Boolean): Boolean = when(this) {
        // Never revalidates, since the cache is never read.
        IGNORE_CACHE -> false
        HTTP_STANDARD -> stale
        HTTP_STANDARD_STALE_FALLBACK -> stale
        STALE_WHILE_REVALIDATE -> stale
    }
}
