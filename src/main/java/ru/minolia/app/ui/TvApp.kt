package ru.minolia.app.ui

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.minolia.app.core.*

/** The TV screen: the saved profile, the connection state and the three actions, reachable by D-pad. */
@Composable
fun TvApp(onConnect: () -> Unit, onDisconnect: () -> Unit, onUnlinkDevice: () -> Unit) {
    MaterialTheme(darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(48.dp), Arrangement.spacedBy(16.dp)) {
                Status()
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Button(onConnect) { Text("Connect") }
                    Button(onDisconnect) { Text("Disconnect") }
                    Button(onUnlinkDevice) { Text("Unlink device") }
                }
            }
        }
    }
}

/** The saved profile's name and the connection state, with its failure. */
@Composable
internal fun Status() {
    val profile by VpnProfileStore.state.collectAsState()
    val status by VpnStatusStore.status.collectAsState()
    Text(
        when (val current = profile) {
            ProfileState.Loading -> "Loading profile"
            is ProfileState.Loaded -> current.config?.name ?: "No profile"
        },
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(status.state.name + (status.failure?.let { ": $it" } ?: ""))
}
