package ru.minolia.app.service

import android.app.PendingIntent
import android.content.*
import android.os.Build
import android.service.quicksettings.*
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.minolia.app.MainActivity
import ru.minolia.app.core.*

class QuickConnectTileService : TileService() {
    private val connected get() = VpnStatusStore.status.value.state == VpnConnectionState.CONNECTED

    override fun onStartListening() {
        qsTile?.run {
            state = if (connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        if (connected) {
            startService(Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.DISCONNECT"))
            return
        }
        QuickConnectRequestGate.request()
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= 34) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}

object QuickTileRefresher {
    fun install(activity: ComponentActivity) {
        activity.lifecycleScope.launch {
            VpnStatusStore.status.collect {
                TileService.requestListeningState(activity, ComponentName(activity, QuickConnectTileService::class.java))
            }
        }
    }
}
