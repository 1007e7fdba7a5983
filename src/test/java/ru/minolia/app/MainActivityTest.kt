package ru.minolia.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import com.android.internal.net.VpnConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import ru.minolia.app.core.*
import ru.minolia.app.service.MinoLiaService
import ru.minolia.app.service.QuickConnectTileService
import ru.minolia.app.ui.MinoLiaApp
import ru.minolia.app.update.OtaUpdateState
import ru.minolia.app.update.OtaUpdateStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.Tun::class, MainActivityTest.Tile::class])
class MainActivityTest {
    /** Stands in for the tun device that Robolectric lacks, and keeps the builder. */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder

        @Implementation
        fun verifyApp(packageName: String) {}

        @Implementation
        fun establish(): ParcelFileDescriptor? {
            builder = real
            return if (available) ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY) else null
        }
    }

    /** Robolectric's TileService has no system to send the click's PendingIntent through. */
    @Implements(TileService::class)
    class Tile {
        @Implementation
        fun startActivityAndCollapse(intent: PendingIntent) = intent.send()
    }

    @Before
    fun reset() {
        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        OtaUpdateStore.state.value = OtaUpdateState.IDLE
        available = true
    }

    @After
    fun destroyActivities() {
        activities.forEach { it.destroy() }
        activities.clear()
        await { true }
    }

    @Test
    fun startsOnTvScreenAndConnectWithoutProfileReportsMissingConfiguration() {
        val activity = start()
        await { node(activity, "No profile") != null }
        node(activity, "Disconnect")!!
        node(activity, "Unlink device")!!
        click(activity, "Connect")
        assertEquals(VpnStatus(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING), VpnStatusStore.status.value)
        await { node(activity, "ERROR: CONFIGURATION_MISSING") != null }
    }

    @Test
    fun connectsWithRoutingSettingsDisconnectsAndUnlinks() {
        val activity = start()
        RoutingSettingsStore.setExcludedApplications(setOf("ru.minolia.app"))
        RoutingSettingsStore.setBypassLan(true)
        RoutingSettingsStore.initialize(activity)
        assertEquals(RoutingSettings(excludedApplications = setOf("ru.minolia.app"), bypassLan = true), RoutingSettingsStore.settings.value)
        import(activity, "code#Home")
        click(activity, "Connect")
        assertEquals(VpnConnectionState.CONNECTING, VpnStatusStore.status.value.state)
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(MinoLiaService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        assertEquals(VpnConnectionState.CONNECTED, VpnStatusStore.status.value.state)
        assertEquals(listOf("ru.minolia.app"), ReflectionHelpers.getField<VpnConfig>(builder, "mConfig").disallowedApplications)
        assertTrue(builder.routes().toString().contains("192.168.0.0/16"))

        click(activity, "Disconnect")
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
        assertEquals(1, VpnSessionHistoryStore.sessions.size)
        click(activity, "Unlink device")
        node(activity, "No profile")!!
        RoutingSettingsStore.clear()
        assertEquals(RoutingSettings(), RoutingSettingsStore.settings.value)
    }

    @Test
    fun refusedConsentOrMissingTunnelReportsPermissionDenied() {
        val activity = start()
        import(activity, "code#Home")
        click(activity, "Connect")
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        assertEquals(VpnStatus(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED), VpnStatusStore.status.value)
        assertFalse(PendingVpnConfiguration.hasPending())

        ShadowVpnService.setPrepareResult(null)
        available = false
        click(activity, "Connect")
        assertEquals(VpnConnectionState.CONNECTING, VpnStatusStore.status.value.state)
        Robolectric.buildService(MinoLiaService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        assertEquals(VpnStatus(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED), VpnStatusStore.status.value)
    }

    @Test
    fun tileClickQuickConnectsOnce() {
        import(start(), "code#Home")
        Robolectric.buildService(QuickConnectTileService::class.java).create().get().onClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = start(intent)
        await { VpnStatusStore.status.value.state == VpnConnectionState.CONNECTING }
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult())

        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        start(intent)
        await { true }
        assertEquals(VpnConnectionState.DISCONNECTED, VpnStatusStore.status.value.state)
    }

    @Test
    fun importClearsTheClipboardOnlyWhenItHoldsTheCode() {
        val activity = start()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "other"))
        import(activity, "code#Home")
        var saved = false
        VpnProfileStore.save(VpnLaunchConfig("code#Work")) { saved = true }
        await { saved }
        await { true }
        assertEquals("other", clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "code#Home"))
        import(activity, "code#Home")
        await { !clipboard.hasPrimaryClip() }
        assertFalse(ClipboardCodePolicy.isExactSingleItemMatch(2, "code", "code"))
    }

    @Test
    fun phoneLayoutImportsTypedCodeAndExcludesApps() {
        val activity = start()
        var imported: Pair<VpnLaunchConfig, String?>? = null
        var excluded = emptySet<String>()
        activity.setContent { MinoLiaApp({ config, code -> imported = config to code }, {}, {}, {}, {}, { excluded = it }, {}, {}, {}, {}, {}, {}, {}, {}) }
        node(activity, "Profile code")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("code#Home"))
        click(activity, "Import")
        assertEquals(VpnLaunchConfig("Home", "code#Home") to "code#Home", imported)
        click(activity, "Exclude")
        assertEquals(setOf("ru.minolia.app"), excluded)
    }

    @Test
    fun updatesOverTheAir() {
        var versionCode = 2
        val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/update.json") """{"versionCode": $versionCode, "apkUrl": "http://localhost:8765/app.apk"}""".toByteArray() else byteArrayOf(1, 2, 3)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val activity = start()
            OtaUpdateStore.checkForUpdates()
            await { OtaUpdateStore.state.value == OtaUpdateState.AVAILABLE }
            OtaUpdateStore.downloadPending()
            await { OtaUpdateStore.state.value == OtaUpdateState.DOWNLOADED }
            assertArrayEquals(byteArrayOf(1, 2, 3), File(activity.cacheDir, "update.apk").readBytes())
            OtaUpdateStore.installDownloaded()
            assertEquals(OtaUpdateState.PERMISSION_REQUIRED, OtaUpdateStore.state.value)
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            activities[0].pause().resume()
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

            versionCode = 1
            OtaUpdateStore.checkForUpdates()
            await { OtaUpdateStore.state.value == OtaUpdateState.UP_TO_DATE }
            shadowOf(activity.application).checkActivities(true)
            activity.openUnknownAppSourceSettings()
            assertEquals(OtaUpdateState.FAILED, OtaUpdateStore.state.value)
        } finally {
            server.stop(0)
        }
    }
}

private var available = true
private lateinit var builder: VpnService.Builder

private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

private fun start(intent: Intent? = null): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }.get()
}

private fun import(activity: MainActivity, code: String) {
    activity.importProfile(VpnLaunchConfig(code), code)
    await { node(activity, VpnLaunchConfig(code).name) != null }
}

private fun await(condition: () -> Boolean) {
    repeat(300) {
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

private fun node(activity: Activity, text: String): SemanticsNode? {
    fun root(view: View): RootForTest? = view as? RootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
        .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
}

private fun click(activity: Activity, text: String) {
    node(activity, text)!!.config[SemanticsActions.OnClick].action!!()
    androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
}

