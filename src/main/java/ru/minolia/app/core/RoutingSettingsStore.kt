/*
 * Three singletons that must each be initialized with a Context before use. Routing choices go
 * through one edit path: it writes preferences, then rebuilds the whole RoutingSettings snapshot
 * from what was stored and publishes it on a StateFlow for the UI and the VPN service. Session
 * history is a string set of start-end pairs, and the app catalog maps launchable packages to
 * their labels.
 */
package ru.minolia.app.core

import android.content.*
import kotlinx.coroutines.flow.MutableStateFlow

data class RoutingSettings(
    val includedApplications: Set<String> = emptySet(),
    val excludedApplications: Set<String> = emptySet(),
    val excludedCidrs: Set<String> = emptySet(),
    val bypassLan: Boolean = false,
    val resetDnsRules: Boolean = false,
)

object RoutingSettingsStore {
    private lateinit var preferences: SharedPreferences
    val settings = MutableStateFlow(RoutingSettings())

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("routing", Context.MODE_PRIVATE)
        // An empty edit publishes the stored values right away. Calling any setter before this
        // throws, because preferences is lateinit.
        edit {}
    }

    fun setIncludedApplications(packages: Set<String>) = edit { putStringSet("included", packages) }
    fun setExcludedApplications(packages: Set<String>) = edit { putStringSet("excluded", packages) }
    fun setExcludedCidrs(cidrs: Set<String>) = edit { putStringSet("cidrs", cidrs) }
    fun setBypassLan(enabled: Boolean) = edit { putBoolean("bypassLan", enabled) }
    fun setResetDnsRules(enabled: Boolean) = edit { putBoolean("resetDns", enabled) }
    fun clear() = edit { clear() }

    /**
     * apply() updates the in-memory preferences at once, so the read-back below already sees the
     * change before the disk write finishes. Missing keys fall back to an empty set or false.
     */
    private fun edit(change: SharedPreferences.Editor.() -> Unit) = with(preferences) {
        edit().apply(change).apply()
        settings.value = RoutingSettings(
            getStringSet("included", null).orEmpty(),
            getStringSet("excluded", null).orEmpty(),
            getStringSet("cidrs", null).orEmpty(),
            getBoolean("bypassLan", false),
            getBoolean("resetDns", false),
        )
    }
}

object VpnSessionHistoryStore {
    private lateinit var preferences: SharedPreferences
    val sessions get() = preferences.getStringSet("sessions", null).orEmpty()

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("sessions", Context.MODE_PRIVATE)
    }

    /**
     * This reads and then writes, so it is not atomic. Because the history is a set, two sessions
     * with identical start and end millis collapse into one entry.
     */
    fun add(startedAt: Long, endedAt: Long) = preferences.edit().putStringSet("sessions", sessions + "$startedAt-$endedAt").apply()
}

object InstalledApplicationCatalog {
    var applications = emptyMap<String, String>()

    fun initialize(context: Context) {
        val packageManager = context.packageManager
        // Only apps with a launcher activity are listed. If a package has several such activities,
        // associate keeps the label of the last one.
        applications = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .associate { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
    }
}
