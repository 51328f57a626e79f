/*
 * lastAccessed reads the access time through NIO file attributes. writeAtomically swaps in new
 * content through a temporary file in the same directory, and logs rather than throws when that
 * fails.
 */
package com.altero.pugpigbolt.util

import com.altero.pugpigbolt.App

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/**
 * Last access time in milliseconds, as refreshed by Cache.fetch.
 */
val File.lastAccessed: Long
    get() = Files.readAttributes(toPath(), BasicFileAttributes::class.java).lastAccessTime().toMillis()

/**
 * Writes to a temporary file beside the target, then renames it over the target, so readers see
 * either the old or the new content. A function value, so both `file.writeAtomically(data)` and
 * `writeAtomically(file, data)` call it.
 */
val writeAtomically: File.(ByteArray) -> Unit = { data ->
    try {
        // Created in the target's directory, so the rename stays on one filesystem and replaces
        // the target in one step.
        val temp = File.createTempFile("$name.", ".tmp", parentFile)
        try {
            temp.writeBytes(data)
            if (!temp.renameTo(this)) throw IOException("rename failed")
        } finally {
            // After a successful rename the temporary path is gone, so this removes only
            // leftovers.
            temp.delete()
        }
    } catch (e: IOException) {
        App.getLog().w("Couldn't write %s: %s", path, e.message)
    }
}
