package ru.minolia.app

import android.app.*
import android.content.*
import android.net.VpnService
import android.os.*
import android.service.quicksettings.TileService
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowVpnService
import ru.minolia.app.core.*
import ru.minolia.app.core.VpnConnectionState.*
import ru.minolia.app.service.*
import ru.minolia.app.ui.MinoLiaApp
import ru.minolia.app.update.OtaUpdateState.*
import ru.minolia.app.update.OtaUpdateStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Stands in for the tun device that Robolectric lacks, and keeps the builder. */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder

        @Implementation
        fun establish(): ParcelFileDescriptor {
            builder = real
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    /** Sends the tile's PendingIntent, for which Robolectric has no system UI. */
    @Implements(TileService::class)
    class Tile {
        @Implementation
        fun startActivityAndCollapse(intent: PendingIntent) = intent.send()
    }

    @Before
    fun setUp() {
        VpnStatusStore.update(DISCONNECTED)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }

    /** Leaves no Compose frame pending, which Robolectric's reset would drop, stalling later tests. */
    @After
    fun tearDown() = idle()

    @Test
    fun startsOnTvScreenAndConnectWithoutProfileReportsMissingConfiguration() {
        val activity = start()
        click(activity, "Connect")
        node(activity, "ERROR: CONFIGURATION_MISSING")!!
        node(activity, "No profile")!!
    }

    @Test
    @Config(shadows = [Tun::class])
    fun connectsWithRoutingSettingsThenDisconnectsAndUnlinks() {
        val activity = start()
        RoutingSettingsStore.setExcludedCidrs(setOf("198.51.100.0/24"))
        RoutingSettingsStore.setBypassLan(true)
        RoutingSettingsStore.initialize(activity)
        import(activity, "code#Home")
        click(activity, "Connect")
        answerConsent(activity, Activity.RESULT_OK)
        val service = startService(activity)
        assertEquals(VpnStatus(CONNECTED), status)
        assertTrue(builder.routes().toString().run { "198.51.100.0/24" in this && "192.168.0.0/16" in this })

        click(activity, "Disconnect")
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        assertEquals(VpnStatus(DISCONNECTED), status)
        assertEquals(1, VpnSessionHistoryStore.sessions.size)
        click(activity, "Unlink device")
        node(activity, "No profile")!!
        RoutingSettingsStore.clear()
        assertEquals(RoutingSettings(), RoutingSettingsStore.settings.value)
    }

    @Test
    fun refusedConsentOrNoTunnelReportsPermissionDenied() {
        val activity = start()
        import(activity, "code#Home")
        click(activity, "Connect")
        answerConsent(activity, Activity.RESULT_CANCELED)
        assertEquals(VpnStatus(ERROR, VpnFailure.VPN_PERMISSION_DENIED), status)
        assertFalse(PendingVpnConfiguration.hasPending())

        ShadowVpnService.setPrepareResult(null)
        click(activity, "Connect")
        startService(activity)
        assertEquals(VpnStatus(ERROR, VpnFailure.VPN_PERMISSION_DENIED), status)
    }

    @Test
    @Config(shadows = [Tile::class])
    fun tileClickQuickConnectsOnce() {
        import(start(), "code#Home")
        Robolectric.buildService(QuickConnectTileService::class.java).get().onClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = start(intent)
        await { status.state == CONNECTING }
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult())

        VpnStatusStore.update(DISCONNECTED)
        start(intent)
        await { VpnProfileStore.connectionConfig() != null }
        idle()
        assertEquals(VpnStatus(DISCONNECTED), status)
    }

    @Test
    fun importClearsTheClipboardOnlyWhileItHoldsTheCode() {
        val activity = start()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "other"))
        import(activity, "code#Work")
        import(activity, "code#Home")
        assertEquals("other", clipboard.primaryClip!!.getItemAt(0).text)
        import(activity, "other")
        await { !clipboard.hasPrimaryClip() }
    }

    @Test
    fun phoneLayoutImportsTypedCodeAndExcludesApps() {
        val activity = start()
        val calls = mutableListOf<Any?>()
        activity.setContent { MinoLiaApp({ config, code -> calls.add(config to code) }, {}, {}, {}, {}, { calls.add(it) }, {}, {}, {}, {}, {}, {}, {}, {}) }
        node(activity, "Profile code")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("code#Home"))
        click(activity, "Import")
        click(activity, "Exclude")
        assertEquals(listOf(VpnLaunchConfig("Home", "code#Home") to "code#Home", setOf("ru.minolia.app")), calls)
    }

    @Test
    fun updatesOverTheAir() {
        val files = mutableMapOf("/app.apk" to "apk", "/update.json" to """{"versionCode": 2, "apkUrl": "http://localhost:8765/app.apk"}""")
        val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(files[exchange.requestURI.path]!!.toByteArray()) }
        }
        server.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        OtaUpdateStore.checkForUpdates()
        await { OtaUpdateStore.state.value == AVAILABLE }
        OtaUpdateStore.downloadPending()
        await { OtaUpdateStore.state.value == DOWNLOADED }
        assertEquals("apk", File(activity.cacheDir, "update.apk").readText())
        OtaUpdateStore.installDownloaded()
        assertEquals(PERMISSION_REQUIRED, OtaUpdateStore.state.value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        files["/update.json"] = files["/update.json"]!!.replace("2,", "1,")
        OtaUpdateStore.checkForUpdates()
        await { OtaUpdateStore.state.value == UP_TO_DATE }
        server.stop(0)
        shadowOf(activity.application).checkActivities(true)
        activity.openUnknownAppSourceSettings()
        assertEquals(FAILED, OtaUpdateStore.state.value)
    }
}

private lateinit var builder: VpnService.Builder
private val status get() = VpnStatusStore.status.value

private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

private fun import(activity: MainActivity, code: String) {
    activity.importProfile(VpnLaunchConfig(code), code)
    await { node(activity, VpnLaunchConfig(code).name) != null }
}

private fun answerConsent(activity: Activity, result: Int) =
    shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, result, null)

private fun startService(activity: Activity) =
    Robolectric.buildService(MinoLiaService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)

private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun await(condition: () -> Boolean) {
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

private fun node(activity: Activity, text: String): SemanticsNode? {
    idle()
    val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
    return root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
}

private fun click(activity: Activity, text: String) {
    node(activity, text)!!.config[SemanticsActions.OnClick].action!!()
    idle()
}
