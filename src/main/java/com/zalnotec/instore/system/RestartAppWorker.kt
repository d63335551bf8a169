/*
 * A WorkManager worker that starts the app's launcher activity from the application context, so
 * the app comes back up in a fresh task.
 */
package com.zalnotec.instore.system

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Relaunches the app through its launch intent; fails when the package has none.
 */
class RestartAppWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val launchIntent = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName) ?: return Result.failure()
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops any
        // existing task first.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        applicationContext.startActivity(launchIntent)
        return Result.success()
    }
}
