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
    Column(Modifier.padding(48.dp)) {
        Status()
        Row {
            Button(onConnect) { Text("Connect") }
            Button(onDisconnect) { Text("Disconnect") }
            Button(onUnlinkDevice) { Text("Unlink device") }
        }
    }
}

/** The saved profile's name, and the connection state with its failure. */
@Composable
internal fun Status() {
    val profile by VpnProfileStore.state.collectAsState()
    val status by VpnStatusStore.status.collectAsState()
    Text((profile as? ProfileState.Loaded)?.let { it.config?.name ?: "No profile" } ?: "Loading profile")
    Text(status.state.name + (status.failure?.let { ": $it" } ?: ""))
}
