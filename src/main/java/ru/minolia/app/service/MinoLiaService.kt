/*
 * Runs the VPN: the service builds a tunnel from the pending profile and the current routing
 * settings, hands it to TunnelEngine and reports progress through VpnStatusStore. Any start intent
 * whose action is not CONNECT, including a null intent, tears the session down. The quick settings
 * tile reads the same status to draw itself. On click it either sends a disconnect or flags a
 * quick-connect request and opens MainActivity. QuickTileRefresher asks the system to refresh the
 * tile on every status change.
 */
package ru.minolia.app.service

import android.app.*
import android.content.*
import android.net.*
import android.os.*
import android.service.quicksettings.*
import androidx.activity.ComponentActivity
import androidx.core.service.quicksettings.*
import androidx.lifecycle.lifecycleScope
import java.net.InetAddress
import kotlinx.coroutines.flow.*
import ru.minolia.app.MainActivity
import ru.minolia.app.core.*
import ru.minolia.app.core.VpnConnectionState.*

class MinoLiaService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var startedAt = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "ru.minolia.app.action.CONNECT") connect() else onRevoke()
        return START_NOT_STICKY
    }

    private fun connect() {
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        // Foreground is entered before any early return, so even a failed start posts a
        // notification, which stop then removes.
        startForeground(1, Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock).build())
        // take consumes the config, so a second CONNECT without a new replace ends in
        // CONFIGURATION_MISSING.
        val config = PendingVpnConfiguration.take() ?: return stop(VpnFailure.CONFIGURATION_MISSING)
        val routing = RoutingSettingsStore.settings.value
        val builder = Builder().setSession(config.name)
            .addAddress(InetAddress.getByName("198.18.0.1"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // A non-empty include list wins and exclusions apply only when no app is included, because
        // VpnService.Builder rejects mixing allowed and disallowed applications.
        routing.includedApplications.forEach(builder::addAllowedApplication)
        if (routing.includedApplications.isEmpty()) routing.excludedApplications.forEach(builder::addDisallowedApplication)
        // excludeRoute exists only from API 33, so CIDR exclusions and LAN bypass have no effect
        // on older versions.
        if (Build.VERSION.SDK_INT >= 33) {
            val lan = if (routing.bypassLan) listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16") else emptyList()
            for ((address, length) in (routing.excludedCidrs + lan).map { it.split('/') }) {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(address), length.toInt()))
            }
        }
        // null when the VPN consent is missing or was revoked.
        tunnel = builder.establish() ?: return stop(VpnFailure.VPN_PERMISSION_DENIED)
        // startedAt is set only after establish succeeds, and onRevoke records a session only when
        // a tunnel exists.
        startedAt = System.currentTimeMillis()
        TunnelEngine.start(tunnel!!, config, routing)
        VpnStatusStore.update(CONNECTED)
    }

    // Also handles DISCONNECT: it stops the engine, closes the tunnel, records the session and
    // then stops the service as DISCONNECTED.
    override fun onRevoke() {
        TunnelEngine.stop()
        tunnel?.let {
            it.close()
            VpnSessionHistoryStore.add(startedAt, System.currentTimeMillis())
        }
        tunnel = null
        stop(null)
    }

    private fun stop(failure: VpnFailure?) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        VpnStatusStore.update(if (failure == null) DISCONNECTED else ERROR, failure)
    }
}

class QuickConnectTileService : TileService() {
    private val connected get() = VpnStatusStore.status.value.state == CONNECTED

    override fun onStartListening() {
        qsTile?.run {
            state = if (connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            updateTile()
        }
    }

    /**
     * When not connected, the click only raises the gate flag and opens MainActivity collapsed
     * from the shade.
     */
    override fun onClick() {
        if (connected) {
            startService(Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.DISCONNECT"))
            return
        }
        QuickConnectRequestGate.request()
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TileServiceCompat.startActivityAndCollapse(this, PendingIntentActivityWrapper(this, 0, intent, PendingIntent.FLAG_IMMUTABLE, false))
    }
}

object QuickTileRefresher {
    fun install(activity: ComponentActivity) {
        VpnStatusStore.status.onEach {
            // requestListeningState makes the system bind the tile and call onStartListening,
            // which reads the new status. Collection ends with the activity's lifecycle.
            TileService.requestListeningState(activity, ComponentName(activity, QuickConnectTileService::class.java))
        }.launchIn(activity.lifecycleScope)
    }
}
