/*
 * Gives coroutine workers a shared log tag built from the subclass's simple name and its tag; each
 * subclass supplies the tag and a context.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Base of the app's coroutine workers; LOG_TAG names the worker and its run (tag).
 */
abstract class BoltCoroutineWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    abstract val context: Context
    abstract val tag: String

    protected val LOG_TAG: String
        get() = "BoltWorker ${javaClass.simpleName} $tag"
}
