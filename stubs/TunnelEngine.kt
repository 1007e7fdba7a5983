// Stand-in for the native proxy core that would forward the tunnel's packets; it holds what it is given while running.
package ru.minolia.app.service

import android.os.ParcelFileDescriptor
import ru.minolia.app.core.*

object TunnelEngine {
    var running: Triple<ParcelFileDescriptor, VpnLaunchConfig, RoutingSettings>? = null

    fun start(tunnel: ParcelFileDescriptor, profile: VpnLaunchConfig, routing: RoutingSettings) {
        running = Triple(tunnel, profile, routing)
    }

    fun stop() {
        running = null
    }
}
