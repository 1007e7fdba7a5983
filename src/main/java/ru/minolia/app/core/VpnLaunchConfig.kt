package ru.minolia.app.core

import java.util.concurrent.atomic.*

/** A profile: its share code, and its name, the text after the code's last '#'. */
data class VpnLaunchConfig(val name: String, val code: String) {
    constructor(code: String) : this(code.substringAfterLast('#', "Profile"), code)
}

object ClipboardCodePolicy {
    fun isExactSingleItemMatch(itemCount: Int, text: CharSequence, code: String) = itemCount == 1 && text.toString() == code
}

/** The config staged by MainActivity for MinoLiaService. */
object PendingVpnConfiguration {
    private val pending = AtomicReference<VpnLaunchConfig?>()

    fun replace(config: VpnLaunchConfig) = pending.set(config)
    fun clear() = pending.set(null)
    fun hasPending() = pending.get() != null
    fun take(): VpnLaunchConfig? = pending.getAndSet(null)
}

/** Set by the Quick Settings tile; consume is true once per request. */
object QuickConnectRequestGate {
    private val requested = AtomicBoolean()

    fun request() = requested.set(true)
    fun consume() = requested.getAndSet(false)
}
