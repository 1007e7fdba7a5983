package ru.minolia.app.core

import android.content.Context
import android.content.Intent

/** The installed apps with a launcher entry, as package name to label. */
object InstalledApplicationCatalog {
    var applications = emptyMap<String, String>()
        private set

    fun initialize(context: Context) {
        val packageManager = context.packageManager
        applications = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .associate { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
    }
}
