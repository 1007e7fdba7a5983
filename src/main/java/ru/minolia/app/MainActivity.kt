/*
 * Hosts the TV screen and runs the connect flow. A connect tap or quick-connect request loads the
 * stored profile and stages it in PendingVpnConfiguration. On Android 13 and later it then asks
 * for notification permission, then VPN consent, and finally starts MinoLiaService with a connect
 * action. Each failure branch clears the staged configuration and reports an error through
 * VpnStatusStore, so no later step picks up a leftover config. Imported profiles also clear the
 * clipboard when it still holds exactly the imported code.
 */
package ru.minolia.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.minolia.app.core.ClipboardCodePolicy
import ru.minolia.app.core.InstalledApplicationCatalog
import ru.minolia.app.core.PendingVpnConfiguration
import ru.minolia.app.core.QuickConnectRequestGate
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.service.MinoLiaService
import ru.minolia.app.service.QuickTileRefresher
import ru.minolia.app.ui.MinoLiaApp
import ru.minolia.app.ui.TvApp
import ru.minolia.app.update.OtaUpdateStore

class MainActivity : ComponentActivity() {
    /**
     * Posting to the main looper runs the clipboard check on the main thread, whichever thread
     * invokes the save callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Both launchers are registered in onCreate, before the activity is started, as the Activity
     * Result API requires; any connect path reaching them earlier would hit an uninitialized
     * lateinit.
     */
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are initialized before the launchers, the UI and quick connect handling, so
        // the first composition and a pending quick connect read initialized state.
        VpnProfileStore.initialize(applicationContext)
        QuickTileRefresher.install(this)
        VpnSessionHistoryStore.initialize(applicationContext)
        RoutingSettingsStore.initialize(applicationContext)
        InstalledApplicationCatalog.initialize(applicationContext)
        OtaUpdateStore.initialize(applicationContext)

        // Consent starts the staged configuration; refusal discards it, so a later attempt stages
        // a fresh one.
        vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                startPendingConnection()
            } else {
                PendingVpnConfiguration.clear()
                VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED)
            }
        }
        // The grant result is ignored: granted or denied, the flow moves on to VPN consent, so a
        // refused notification permission never blocks connecting.
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            requestVpnPermission()
        }

        setContent {
            TvApp(
                onConnect = ::beginStoredConnection,
                onDisconnect = ::disconnect,
                onUnlinkDevice = ::unlinkTv,
            )
        }
        startTvLinkWhileVisible()
        // The launch intent goes through the same consumers as intents delivered later to
        // onNewIntent.
        consumeQuickConnectRequest()
        consumeTvLinkIntent(intent)
    }

    // Phone layout; not wired into setContent.
    @Composable
    private fun PhoneApp() {
        MinoLiaApp(
            onImportProfile = ::importProfile,
            onConnect = ::beginStoredConnection,
            onDisconnect = ::disconnect,
            onDeleteProfile = {
                PendingVpnConfiguration.clear()
                VpnProfileStore.forget()
            },
            onSetIncludedApplications = RoutingSettingsStore::setIncludedApplications,
            onSetExcludedApplications = RoutingSettingsStore::setExcludedApplications,
            onSetExcludedCidrs = RoutingSettingsStore::setExcludedCidrs,
            onSetBypassLan = RoutingSettingsStore::setBypassLan,
            onSetResetDnsRules = RoutingSettingsStore::setResetDnsRules,
            onClearRoutingSettings = RoutingSettingsStore::clear,
            onCheckForUpdates = OtaUpdateStore::checkForUpdates,
            onDownloadUpdate = OtaUpdateStore::downloadPending,
            onInstallUpdate = OtaUpdateStore::installDownloaded,
            onUpdateInstallSettings = ::openUnknownAppSourceSettings,
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that launched
        // the activity.
        setIntent(intent)
        consumeQuickConnectRequest()
        consumeTvLinkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // resumeAfterPermissionIfGranted runs on every resume, including the return from the
        // unknown-sources settings screen opened by openUnknownAppSourceSettings.
        OtaUpdateStore.onActivityResumed(this)
        OtaUpdateStore.resumeAfterPermissionIfGranted()
    }

    override fun onPause() {
        OtaUpdateStore.onActivityPaused(this)
        super.onPause()
    }

    /**
     * Clipboard clearing happens only after a successful save and only when sourceCode is not
     * null.
     */
    internal fun importProfile(config: VpnLaunchConfig, sourceCode: String?) {
        VpnProfileStore.save(config) { saved ->
            if (saved && sourceCode != null) {
                mainHandler.post { clearClipboardIfItStillContainsOnly(sourceCode) }
            }
        }
    }

    /**
     * Returns true only when it cleared the clipboard. A missing service or clip, a clip with
     * several items, null text or a mismatch leave the clipboard untouched, so text copied after
     * the import is not wiped. A RuntimeException from clipboard access yields false.
     */
    private fun clearClipboardIfItStillContainsOnly(importedCode: String): Boolean {
        return try {
            val clipboard = applicationContext.getSystemService(ClipboardManager::class.java) ?: return false
            val clip = clipboard.primaryClip ?: return false
            if (clip.itemCount != 1) return false
            val currentText = clip.getItemAt(0).text ?: return false
            if (!ClipboardCodePolicy.isExactSingleItemMatch(clip.itemCount, currentText, importedCode)) {
                return false
            }
            clipboard.clearPrimaryClip()
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Example: with no saved profile the state becomes ERROR with CONFIGURATION_MISSING and no
     * prompt appears; with a profile the state is CONNECTING before any permission dialog shows.
     */
    internal fun beginStoredConnection() {
        val config = VpnProfileStore.connectionConfig()
        if (config == null) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }

        // The config is staged before the prompts because their results arrive in separate
        // callbacks that find it through PendingVpnConfiguration.
        PendingVpnConfiguration.replace(config)
        VpnStatusStore.update(VpnConnectionState.CONNECTING)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older devices go
        // straight to VPN consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        requestVpnPermission()
    }

    private fun startTvLinkWhileVisible() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
    }

    /**
     * The connection is stopped before the saved profile is forgotten.
     */
    internal fun unlinkTv() {
        disconnect()
        VpnProfileStore.forget()
    }

    private fun consumeQuickConnectRequest() {
        if (!QuickConnectRequestGate.consume()) return

        // Waits until the profile state satisfies quickConnectReady, then connects; lifecycleScope
        // cancels the wait if the activity is destroyed first.
        lifecycleScope.launch {
            VpnProfileStore.state
                .first { quickConnectReady(it) }
            beginStoredConnection()
        }
    }

    private fun requestVpnPermission() {
        // The check is repeated here because a disconnect may have cleared the staged config while
        // the notification prompt was showing.
        if (!PendingVpnConfiguration.hasPending()) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }
        val permissionIntent = try {
            // VpnService.prepare returns null when consent is already held, otherwise an intent
            // for the system consent dialog.
            VpnService.prepare(this)
        } catch (_: RuntimeException) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED)
            return
        }
        if (permissionIntent == null) {
            startPendingConnection()
            return
        }
        vpnPermissionLauncher.launch(permissionIntent)
    }

    private fun startPendingConnection() {
        if (!PendingVpnConfiguration.hasPending()) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }
        try {
            // The intent carries only the CONNECT action string and no configuration.
            ContextCompat.startForegroundService(
                this,
                Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.CONNECT"),
            )
        } catch (_: RuntimeException) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.SERVICE_START_FAILED)
        }
    }

    internal fun disconnect() {
        // Clearing first means a VPN consent result that arrives later finds nothing staged and
        // reports CONFIGURATION_MISSING instead of connecting.
        PendingVpnConfiguration.clear()
        try {
            // A plain startService delivers the DISCONNECT action; if starting it throws, the
            // state becomes ERROR with STOP_FAILED.
            startService(
                Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.DISCONNECT"),
            )
        } catch (_: RuntimeException) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.STOP_FAILED)
        }
    }

    internal fun openUnknownAppSourceSettings() {
        // The package: URI opens the settings entry for this app itself; if no activity can be
        // started, OtaUpdateStore is told through onPermissionSettingsLaunchFailed.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )
        try {
            startActivity(intent)
        } catch (_: RuntimeException) {
            OtaUpdateStore.onPermissionSettingsLaunchFailed()
        }
    }

    private fun consumeTvLinkIntent(intent: Intent?) {}
}
