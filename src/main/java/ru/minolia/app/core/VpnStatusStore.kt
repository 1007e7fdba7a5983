package ru.minolia.app.core

import kotlinx.coroutines.flow.MutableStateFlow

enum class VpnConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

enum class VpnFailure { CONFIGURATION_MISSING, VPN_PERMISSION_DENIED, SERVICE_START_FAILED, STOP_FAILED }

data class VpnStatus(val state: VpnConnectionState, val failure: VpnFailure? = null)

object VpnStatusStore {
    val status = MutableStateFlow(VpnStatus(VpnConnectionState.DISCONNECTED))

    fun update(state: VpnConnectionState, failure: VpnFailure? = null) {
        status.value = VpnStatus(state, failure)
    }
}
