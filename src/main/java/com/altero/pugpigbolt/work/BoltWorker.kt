/*
 * Schedules BackgroundUpdate through WorkManager, either as a unique periodic job or as a forced
 * one-time run. The periodic job is kept under one unique name and needs an unmetered network and
 * a battery that is not low; the forced run uses a separate name and carries the IS_DEBUG tag.
 * When the config turns background fetch off, the periodic job is cancelled instead.
 */
package com.altero.pugpigbolt.work

import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppUtils
import java.util.concurrent.TimeUnit

class BoltWorker {
    companion object {
        const val UNIQUE_BACKGROUND_UPDATE_TAG = "background_edition_update"

        @JvmStatic
        fun startBackgroundUpdate() {
            // Uses the default KEEP policy, so an existing schedule and its timing stay unchanged.
            runBackgroundUpdate()
        }

        /**
         * REPLACE cancels any pending or running one-time update with this name; the periodic
         * schedule uses a separate name, so it is left in place.
         */
        @JvmStatic
        fun forceBackgroundUpdate() {
            App.getLog().i("Forcing background fetch heuristic update")
            WorkManager.getInstance(App.getContext())
                .enqueueUniqueWork(
                    UNIQUE_BACKGROUND_UPDATE_TAG + "_forced",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<BackgroundUpdate>().addTag(BackgroundUpdate.IS_DEBUG).apply {
                        // Expedited requests are asked for only on API 33 and above; if expedited
                        // quota is used up, the request runs as ordinary work and is not dropped.
                        if (Build.VERSION.SDK_INT >= 33) {
                            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        }
                    }.build()
                )
        }

        @JvmStatic
        fun runBackgroundUpdate(workPolicy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP)  {
            // Cancels only the periodic name; a forced run queued under the "_forced" name is left
            // as it is.
            if (!App.getConfig().enableBackgroundFetch) {
                App.getLog().i("background fetch disabled at runtime")
                WorkManager.getInstance(App.getContext())
                    .cancelUniqueWork(UNIQUE_BACKGROUND_UPDATE_TAG)
                return
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build()
            // Debug builds repeat every 15 minutes, the shortest periodic interval WorkManager
            // accepts; other builds repeat every 6 hours.
            val repeatInterval = if (AppUtils.isDebugMode()) 15L else 6L
            val timeUnit = if (AppUtils.isDebugMode()) TimeUnit.MINUTES else TimeUnit.HOURS
            val workRequest = PeriodicWorkRequest.Builder(
                BackgroundUpdate::class.java,
                repeatInterval, timeUnit
            )
                .setConstraints(constraints)
                .build()

            // With KEEP an existing periodic job stays as it is, so passing UPDATE or REPLACE is
            // needed to apply new constraints or a new interval.
            WorkManager
                .getInstance(App.getContext())
                .enqueueUniquePeriodicWork(UNIQUE_BACKGROUND_UPDATE_TAG, workPolicy, workRequest)
        }
    }
}
