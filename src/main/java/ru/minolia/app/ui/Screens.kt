package ru.minolia.app.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.minolia.app.core.*
import ru.minolia.app.update.OtaUpdateStore

@Composable
fun TvApp(onConnect: () -> Unit, onDisconnect: () -> Unit, onUnlinkDevice: () -> Unit) {
    Column(Modifier.padding(48.dp)) {
        Status()
        Row {
            Button(onConnect) { Text("Connect") }
            Button(onDisconnect) { Text("Disconnect") }
            Button(onUnlinkDevice) { Text("Unlink device") }
        }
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
    var cidrs by remember(routing) { mutableStateOf(routing.excludedCidrs.joinToString(",")) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Status()
        TextField(code, { code = it }, label = { Text("Profile code") })
        Row {
            Button({ onImportProfile(VpnLaunchConfig(code), code) }) { Text("Import") }
            Button(onConnect) { Text("Connect") }
            Button(onDisconnect) { Text("Disconnect") }
            Button(onDeleteProfile) { Text("Delete profile") }
        }
        InstalledApplicationCatalog.applications.forEach { (app, label) ->
            Row {
                Text(label)
                FilterChip(app in routing.includedApplications, { onSetIncludedApplications(routing.includedApplications.toggled(app)) }, { Text("Include") })
                FilterChip(app in routing.excludedApplications, { onSetExcludedApplications(routing.excludedApplications.toggled(app)) }, { Text("Exclude") })
            }
        }
        TextField(cidrs, { cidrs = it }, label = { Text("Excluded CIDRs") })
        Row {
            Button({ onSetExcludedCidrs(cidrs.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()) }) { Text("Save CIDRs") }
            Button(onClearRoutingSettings) { Text("Clear routing") }
        }
        FilterChip(routing.bypassLan, { onSetBypassLan(!routing.bypassLan) }, { Text("Bypass LAN") })
        FilterChip(routing.resetDnsRules, { onSetResetDnsRules(!routing.resetDnsRules) }, { Text("Reset DNS rules") })
        Text("Update: $update")
        Row {
            Button(onCheckForUpdates) { Text("Check") }
            Button(onDownloadUpdate) { Text("Download") }
            Button(onInstallUpdate) { Text("Install") }
            Button(onUpdateInstallSettings) { Text("Allow installs") }
        }
    }
}

@Composable
private fun Status() {
    val profile by VpnProfileStore.state.collectAsState()
    val status by VpnStatusStore.status.collectAsState()
    Text((profile as? ProfileState.Loaded)?.let { it.config?.name ?: "No profile" } ?: "Loading profile")
    Text(status.state.name + (status.failure?.let { ": $it" } ?: ""))
}

private fun Set<String>.toggled(item: String) = if (item in this) this - item else this + item
