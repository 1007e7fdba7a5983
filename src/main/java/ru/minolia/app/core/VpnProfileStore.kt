package ru.minolia.app.core

import android.content.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow

sealed interface ProfileState {
    data object Loading : ProfileState
    data class Loaded(val config: VpnLaunchConfig?) : ProfileState
}

/** The saved profile. Loading and saving run in turn on one background thread. */
object VpnProfileStore {
    @OptIn(ExperimentalCoroutinesApi::class)
    private val io = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private lateinit var preferences: SharedPreferences
    val state = MutableStateFlow<ProfileState>(ProfileState.Loading)

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
        io.launch { state.value = ProfileState.Loaded(preferences.getString("code", null)?.let(::VpnLaunchConfig)) }
    }

    fun save(config: VpnLaunchConfig, onResult: (Boolean) -> Unit) {
        io.launch {
            val saved = preferences.edit().putString("code", config.code).commit()
            if (saved) state.value = ProfileState.Loaded(config)
            onResult(saved)
        }
    }

    fun connectionConfig() = (state.value as? ProfileState.Loaded)?.config

    fun forget() {
        preferences.edit().clear().apply()
        state.value = ProfileState.Loaded(null)
    }
}
