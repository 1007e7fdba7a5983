/*
 * Keeps the one saved VPN profile and the shared connection status as StateFlows, plus one-shot
 * handoff slots shared by the activity, the tile and the service. Profile reads and saves run on a
 * single background thread, so they complete in submission order. Until the first read finishes
 * the state is Loading and connectionConfig yields null. A config to launch is parked in
 * PendingVpnConfiguration, and at most one caller of take receives it.
 */
package ru.minolia.app.core

import android.content.*
import java.util.concurrent.Executors
import java.util.concurrent.atomic.*
import kotlinx.coroutines.flow.*

enum class VpnConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

enum class VpnFailure { CONFIGURATION_MISSING, VPN_PERMISSION_DENIED, SERVICE_START_FAILED, STOP_FAILED }

data class VpnStatus(val state: VpnConnectionState, val failure: VpnFailure? = null)

object VpnStatusStore {
    val status = MutableStateFlow(VpnStatus(VpnConnectionState.DISCONNECTED))

    fun update(state: VpnConnectionState, failure: VpnFailure? = null) = status.update { VpnStatus(state, failure) }
}

data class VpnLaunchConfig(val name: String, val code: String) {
    /**
     * The name is the text after the last '#', or "Profile" when the code has none, so "code#Home"
     * gets the name "Home".
     */
    constructor(code: String) : this(code.substringAfterLast('#', "Profile"), code)
}

sealed interface ProfileState {
    data object Loading : ProfileState
    data class Loaded(val config: VpnLaunchConfig?) : ProfileState
}

object VpnProfileStore {
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var preferences: SharedPreferences
    val state = MutableStateFlow<ProfileState>(ProfileState.Loading)

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
        io.execute { state.value = ProfileState.Loaded(preferences.getString("code", null)?.let(::VpnLaunchConfig)) }
    }

    fun save(config: VpnLaunchConfig, onResult: (Boolean) -> Unit) = io.execute {
        // commit is synchronous, so saved reflects the real write. State changes only on success,
        // and onResult runs on the io thread.
        val saved = preferences.edit().putString("code", config.code).commit()
        if (saved) state.value = ProfileState.Loaded(config)
        onResult(saved)
    }

    fun connectionConfig() = (state.value as? ProfileState.Loaded)?.config

    /**
     * Unlike save, this runs on the caller's thread and does not wait for the write.
     */
    fun forget() {
        preferences.edit().clear().apply()
        state.value = ProfileState.Loaded(null)
    }
}

object PendingVpnConfiguration {
    private val pending = AtomicReference<VpnLaunchConfig?>()

    fun replace(config: VpnLaunchConfig) = pending.set(config)
    fun clear() = pending.set(null)
    fun hasPending() = pending.get() != null
    fun take() = pending.getAndSet(null)
}

object QuickConnectRequestGate {
    private val requested = AtomicBoolean()

    fun request() = requested.set(true)
    /**
     * Returns whether a request was pending and resets it, so only one consumer acts on each tile
     * click.
     */
    fun consume() = requested.getAndSet(false)
}

object ClipboardCodePolicy {
    /**
     * True only when the clip holds exactly one item whose text equals the code.
     */
    fun isExactSingleItemMatch(itemCount: Int, text: CharSequence, code: String) = itemCount == 1 && text.toString() == code
}
