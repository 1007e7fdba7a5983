/*
 * Compose screens that read the profile, status, routing and update flows directly and report
 * every user action through callbacks. TvApp shows the profile name, the status with any failure,
 * and three actions. MinoLiaApp adds profile import and routing edits: chips toggle app membership
 * and the LAN and DNS flags, and CIDRs are typed as a comma-separated list.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import ru.minolia.app.core.*
import ru.minolia.app.update.OtaUpdateStore

@Composable
fun TvApp(onConnect: () -> Unit, onDisconnect: () -> Unit, onUnlinkDevice: () -> Unit) {
    Column {
        val profile by VpnProfileStore.state.collectAsState()
        val status by VpnStatusStore.status.collectAsState()
        // Shows "No profile" both while loading and when no profile is saved.
        Text((profile as? ProfileState.Loaded)?.config?.name ?: "No profile")
        // For example, ERROR with CONFIGURATION_MISSING renders as "ERROR: CONFIGURATION_MISSING".
        Text(status.state.name + (status.failure?.let { ": $it" } ?: ""))
        Buttons("Connect" to onConnect, "Disconnect" to onDisconnect, "Unlink device" to onUnlinkDevice)
    }
}

@Composable
fun MinoLiaApp(
    onImportProfile: (VpnLaunchConfig, String?) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onDeleteProfile: () -> Unit,
    onSetIncludedApplications: (Set<String>) -> Unit,
    onSetExcludedApplications: (Set<String>) -> Unit,
    onSetExcludedCidrs: (Set<String>) -> Unit,
    onSetBypassLan: (Boolean) -> Unit,
    onSetResetDnsRules: (Boolean) -> Unit,
    onClearRoutingSettings: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onUpdateInstallSettings: () -> Unit,
) {
    val routing by RoutingSettingsStore.settings.collectAsState()
    val update by OtaUpdateStore.state.collectAsState()
    var code by remember { mutableStateOf("") }
    var cidrs by remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        TextField(code, { code = it }, label = { Text("Profile code") })
        // Import passes both the parsed config and the raw text of the field.
        Buttons("Import" to { onImportProfile(VpnLaunchConfig(code), code) }, "Connect" to onConnect, "Disconnect" to onDisconnect, "Delete profile" to onDeleteProfile)
        // The catalog is a plain var, not observable state, so changing it does not by itself
        // recompose this list.
        InstalledApplicationCatalog.applications.forEach { (app, label) ->
            Row {
                Text(label)
                // An app can be chosen in both lists. The service then applies only the include
                // list.
                FilterChip(app in routing.includedApplications, { onSetIncludedApplications(routing.includedApplications.toggled(app)) }, { Text("Include") })
                FilterChip(app in routing.excludedApplications, { onSetExcludedApplications(routing.excludedApplications.toggled(app)) }, { Text("Exclude") })
            }
        }
        TextField(cidrs, { cidrs = it }, label = { Text("Excluded CIDRs") })
        // Saving replaces the whole stored set. For example, " a, ,b " becomes {"a", "b"}. The
        // field is not prefilled from the stored routing.
        Buttons("Save CIDRs" to { onSetExcludedCidrs(cidrs.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()) }, "Clear routing" to onClearRoutingSettings)
        // Chips send the negated current value, and the chip updates only after the store
        // republishes the settings.
        FilterChip(routing.bypassLan, { onSetBypassLan(!routing.bypassLan) }, { Text("Bypass LAN") })
        FilterChip(routing.resetDnsRules, { onSetResetDnsRules(!routing.resetDnsRules) }, { Text("Reset DNS rules") })
        Text("Update: $update")
        Buttons("Check" to onCheckForUpdates, "Download" to onDownloadUpdate, "Install" to onInstallUpdate, "Allow installs" to onUpdateInstallSettings)
    }
}

@Composable
private fun Buttons(vararg actions: Pair<String, () -> Unit>) = Row {
    for ((text, action) in actions) Button(action) { Text(text) }
}

/**
 * Adds the item if absent and removes it if present.
 */
private fun Set<String>.toggled(item: String) = if (item in this) this - item else this + item
