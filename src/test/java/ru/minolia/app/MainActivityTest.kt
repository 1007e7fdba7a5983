package ru.minolia.app

import android.app.*
import android.content.*
import android.net.VpnService
import android.os.*
import android.service.quicksettings.TileService
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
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
import ru.minolia.app.core.*
import ru.minolia.app.service.*
import ru.minolia.app.ui.MinoLiaApp
import ru.minolia.app.update.OtaUpdateState.*
import ru.minolia.app.update.OtaUpdateStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Stands in for the tun device that Robolectric lacks. */
    @Implements(VpnService.Builder::class)
    class Tun {
        @Implementation
        fun establish() = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    @Implements(TileService::class)
    class Tile {
        @Implementation
        fun startActivityAndCollapse(intent: PendingIntent) = intent.send()
    }

    @Before
    fun setUp() {
        ViewRootForTest.onViewCreatedCallback = { root = it }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }

    /** Leaves no Compose frame pending for Robolectric's reset to drop, which would stall later tests. */
    @After
    fun tearDown() = idle()

    @Test
    @Config(shadows = [Tun::class, Tile::class])
    fun startsOnTvScreenThenQuickConnectsDisconnectsAndUnlinks() {
        val activity = start()
        click("Connect")
        node("ERROR: CONFIGURATION_MISSING")!!
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "code#Home"))
        activity.importProfile(VpnLaunchConfig("code#Home"), "code#Home")
        await { !clipboard.hasPrimaryClip() && node("Home") != null }
        RoutingSettingsStore.setBypassLan(true)
        Robolectric.buildService(QuickConnectTileService::class.java).get().onClick()
        val quick = start(shadowOf(activity.application).nextStartedActivity)
        await { node("CONNECTING") != null }
        shadowOf(quick).receiveResult(shadowOf(quick).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(MinoLiaService::class.java, nextService()).create().startCommand(0, 1)
        assertEquals(true, (TunnelEngine.running!![2] as RoutingSettings).bypassLan)
        click("Disconnect")
        service.withIntent(nextService()).startCommand(0, 2)
        assertEquals(1, VpnSessionHistoryStore.sessions.size)
        click("Unlink device")
        node("No profile")!!
        node("DISCONNECTED")!!
    }

    @Test
    fun phoneLayoutImportsExcludesAndUpdatesOverTheAir() {
        val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("""{"versionCode": 2, "apkUrl": "http://localhost:8765/app.apk"}""".toByteArray()) }
        }
        server.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val calls = mutableListOf<Any?>()
        controller.get().setContent {
            MinoLiaApp({ config, code -> calls.add(config to code) }, {}, {}, {}, {}, { calls.add(it) }, {}, {}, {}, {}, OtaUpdateStore::checkForUpdates, OtaUpdateStore::downloadPending, OtaUpdateStore::installDownloaded, {})
        }
        node("Profile code")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("code#Home"))
        click("Import")
        click("Exclude")
        assertEquals(listOf(VpnLaunchConfig("Home", "code#Home") to "code#Home", setOf("ru.minolia.app")), calls)
        click("Check")
        await { OtaUpdateStore.state.value == AVAILABLE }
        click("Download")
        await { OtaUpdateStore.state.value == DOWNLOADED }
        server.stop(0)
        click("Install")
        assertEquals(PERMISSION_REQUIRED, OtaUpdateStore.state.value)
        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)
    }
}

private lateinit var root: ViewRootForTest

private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

private fun nextService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun await(condition: () -> Boolean) {
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

private fun node(text: String): SemanticsNode? {
    idle()
    return root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
}

private fun click(text: String) {
    node(text)!!.config[SemanticsActions.OnClick].action!!()
    idle()
}
