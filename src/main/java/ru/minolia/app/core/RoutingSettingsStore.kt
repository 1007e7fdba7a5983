package ru.minolia.app.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

data class RoutingSettings(
    val includedApplications: Set<String> = emptySet(),
    val excludedApplications: Set<String> = emptySet(),
    val excludedCidrs: Set<String> = emptySet(),
    val bypassLan: Boolean = false,
    val resetDnsRules: Boolean = false,
)

/** Routing settings; each change is saved at once and MinoLiaService applies it at the next connect. */
object RoutingSettingsStore {
    private lateinit var preferences: SharedPreferences
    val settings = MutableStateFlow(RoutingSettings())

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("routing", Context.MODE_PRIVATE)
        edit {}
    }

    fun setIncludedApplications(packages: Set<String>) = edit { putStringSet("included", packages) }
    fun setExcludedApplications(packages: Set<String>) = edit { putStringSet("excluded", packages) }
    fun setExcludedCidrs(cidrs: Set<String>) = edit { putStringSet("cidrs", cidrs) }
    fun setBypassLan(enabled: Boolean) = edit { putBoolean("bypassLan", enabled) }
    fun setResetDnsRules(enabled: Boolean) = edit { putBoolean("resetDns", enabled) }
    fun clear() = edit { clear() }

    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        preferences.edit().apply(change).apply()
        settings.value = with(preferences) {
            RoutingSettings(
                getStringSet("included", null).orEmpty(),
                getStringSet("excluded", null).orEmpty(),
                getStringSet("cidrs", null).orEmpty(),
                getBoolean("bypassLan", false),
                getBoolean("resetDns", false),
            )
        }
    }
}
