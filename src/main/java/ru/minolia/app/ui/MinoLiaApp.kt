package ru.minolia.app.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import ru.minolia.app.core.*
import ru.minolia.app.update.OtaUpdateStore

/** The phone layout: profile, connection, routing settings and updates on one scrolling screen. */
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
            Text(label)
            Row {
                Toggle("Include", routing.includedApplications, app, onSetIncludedApplications)
                Toggle("Exclude", routing.excludedApplications, app, onSetExcludedApplications)
            }
        }
        TextField(cidrs, { cidrs = it }, label = { Text("Excluded CIDRs") })
        Row {
            Button({ onSetExcludedCidrs(cidrs.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()) }) { Text("Save CIDRs") }
            Button(onClearRoutingSettings) { Text("Clear routing") }
        }
        Text("Bypass LAN")
        Switch(routing.bypassLan, onSetBypassLan)
        Text("Reset DNS rules")
        Switch(routing.resetDnsRules, onSetResetDnsRules)
        Text("Update: $update")
        Row {
            Button(onCheckForUpdates) { Text("Check") }
            Button(onDownloadUpdate) { Text("Download") }
            Button(onInstallUpdate) { Text("Install") }
            Button(onUpdateInstallSettings) { Text("Allow installs") }
        }
    }
}

/** A checkbox that adds [app] to [selected] or takes it out. */
@Composable
private fun Toggle(text: String, selected: Set<String>, app: String, onChange: (Set<String>) -> Unit) {
    Row(Modifier.toggleable(app in selected) { onChange(if (it) selected + app else selected - app) }) {
        Checkbox(app in selected, null)
        Text(text)
    }
}
