package ru.minolia.app

import android.app.*
import android.content.*
import android.net.VpnService
import android.os.*
import android.service.quicksettings.TileService
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import ru.minolia.app.core.*
import ru.minolia.app.service.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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

    @Test
    @Config(shadows = [Tun::class, Tile::class])
    fun startsOnTvScreenThenImportsQuickConnectsDisconnectsAndUnlinks() {
        ViewRootForTest.onViewCreatedCallback = { root = it }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val activity = start()
        click("Connect")
        node("ERROR: CONFIGURATION_MISSING")!!
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "code#Home"))
        activity.importProfile(VpnLaunchConfig("code#Home"), "code#Home")
        await { node("Home") != null && !clipboard.hasPrimaryClip() }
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
    }
}

private lateinit var root: ViewRootForTest

private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

private fun nextService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

private fun await(condition: () -> Boolean) {
    repeat(300) {
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

private fun node(text: String): SemanticsNode? {
    shadowOf(Looper.getMainLooper()).idle()
    return root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
}

private fun click(text: String) = node(text)!!.config[SemanticsActions.OnClick].action!!()
