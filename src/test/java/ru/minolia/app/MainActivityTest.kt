/*
 * Drives MainActivity end to end under Robolectric: a failed connect with no profile, importing a
 * code, toggling LAN bypass, quick connecting from the tile, disconnecting and unlinking. Shadows
 * make establish return a temp-file descriptor and make the tile send its PendingIntent directly.
 * The helpers find Compose nodes by exact text after draining the main looper, and await polls for
 * work done on background threads.
 */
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
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import ru.minolia.app.core.*
import ru.minolia.app.service.*
import ru.minolia.app.ui.MinoLiaApp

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
        // Each new compose root overwrites this, so node searches the most recently created view.
        ViewRootForTest.onViewCreatedCallback = { root = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        click("Connect")
        // With no profile, Connect ends in ERROR with CONFIGURATION_MISSING.
        node("ERROR: CONFIGURATION_MISSING")!!
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The clipboard holds exactly the imported code. The await below expects the import to
        // have cleared it.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "code#Home"))
        // Only import and Bypass LAN are wired to real handlers; the other callbacks do nothing.
        activity.setContent { MinoLiaApp(activity::importProfile, {}, {}, {}, {}, {}, {}, RoutingSettingsStore::setBypassLan, {}, {}, {}, {}, {}, {}) }
        node("Profile code")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("code#Home"))
        click("Import")
        click("Bypass LAN")
        // Import saves on the io thread, so poll until the clipboard is cleared.
        await { node("Import") != null && !clipboard.hasPrimaryClip() }
        Robolectric.buildService(QuickConnectTileService::class.java).get().onClick()
        // Starts the MainActivity intent that the tile's click launched, exercising the
        // quick-connect path.
        val quick = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup().get()
        await { node("Home") != null && node("CONNECTING") != null }
        // Answers the activity's pending activity-for-result with RESULT_OK.
        shadowOf(quick).receiveResult(shadowOf(quick).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(MinoLiaService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        // The third argument to TunnelEngine.start is the routing snapshot, so this proves the
        // earlier chip click reached the service.
        assertTrue((TunnelEngine.running!![2] as RoutingSettings).bypassLan)
        click("Disconnect")
        // Feeds the disconnect intent to the same service, which closes the tunnel and records one
        // session.
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        assertEquals(1, VpnSessionHistoryStore.sessions.size)
        click("Unlink device")
        node("No profile")!!
    }
}

private lateinit var root: ViewRootForTest

private fun await(condition: () -> Boolean) {
    // Up to 500 checks 10 ms apart, about five seconds, before failing.
    repeat(500) {
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

private fun node(text: String): SemanticsNode? {
    shadowOf(Looper.getMainLooper()).idle()
    // Searches the merged semantics tree for a node whose text is exactly this one string.
    return root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { it.config.getOrNull(SemanticsProperties.Text) == listOf(AnnotatedString(text)) }
}

private fun click(text: String) = node(text)!!.config[SemanticsActions.OnClick].action!!()
