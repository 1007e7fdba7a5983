package ru.minolia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minolia.app.core.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() {
        VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        PendingVpnConfiguration.clear()
        QuickConnectRequestGate.consume()
    }

    @Test
    fun startsOnTvScreenAndConnectWithoutProfileReportsMissingConfiguration() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { node(activity, "No profile") != null }
        node(activity, "Disconnect")!!
        node(activity, "Unlink device")!!
        click(activity, "Connect")
        assertEquals(VpnStatus(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING), VpnStatusStore.status.value)
        node(activity, "ERROR: CONFIGURATION_MISSING")!!
    }
}

fun await(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

fun node(activity: android.app.Activity, text: String): SemanticsNode? {
    fun root(view: View): RootForTest? = view as? RootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    shadowOf(Looper.getMainLooper()).idle()
    return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
        .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
}

fun click(activity: android.app.Activity, text: String) {
    node(activity, text)!!.config[SemanticsActions.OnClick].action!!()
    shadowOf(Looper.getMainLooper()).idle()
}
