/*
 * Checks remote metadata JSON for a newer version, downloads the APK into the cache and hands it
 * to the package installer, tracking progress as an OtaUpdateState flow. Network steps each run on
 * a new thread through work, which maps any exception to FAILED. Installing needs the activity
 * recorded as resumed and permission to request installs. Without that permission the state
 * becomes PERMISSION_REQUIRED, and resumeAfterPermissionIfGranted retries the install.
 */
package ru.minolia.app.update

import android.app.Activity
import android.content.*
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import ru.minolia.app.R
import ru.minolia.app.update.OtaUpdateState.*

enum class OtaUpdateState { IDLE, UP_TO_DATE, AVAILABLE, DOWNLOADED, PERMISSION_REQUIRED, FAILED }

object OtaUpdateStore {
    private lateinit var context: Context
    private var resumedActivity: Activity? = null
    private var apkUrl = ""
    private val apk get() = File(context.cacheDir, "update.apk")
    val state = MutableStateFlow(IDLE)

    fun initialize(context: Context) { this.context = context.applicationContext }

    fun onActivityResumed(activity: Activity) { resumedActivity = activity }

    fun onActivityPaused(activity: Activity) { if (resumedActivity == activity) resumedActivity = null }

    fun checkForUpdates() = work {
        // The metadata must contain apkUrl and versionCode. A missing key throws, and work turns
        // that into FAILED.
        val metadata = JSONObject(URL(context.getString(R.string.update_metadata_url)).readText())
        apkUrl = metadata.getString("apkUrl")
        @Suppress("DEPRECATION")
        if (metadata.getInt("versionCode") > context.packageManager.getPackageInfo(context.packageName, 0).versionCode) AVAILABLE else UP_TO_DATE
    }

    fun downloadPending() {
        // Ignored unless a check found an update. The download overwrites any earlier update.apk.
        if (state.value == AVAILABLE) work {
            apk.writeBytes(URL(apkUrl).readBytes())
            DOWNLOADED
        }
    }

    fun installDownloaded() {
        if (!context.packageManager.canRequestPackageInstalls()) {
            state.value = PERMISSION_REQUIRED
            return
        }
        val uri = FileProvider.getUriForFile(context, "ru.minolia.app.files", apk)
        // If no activity is resumed, nothing is launched, yet the state is still set to
        // DOWNLOADED.
        resumedActivity?.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        state.value = DOWNLOADED
    }

    fun resumeAfterPermissionIfGranted() {
        if (state.value == PERMISSION_REQUIRED) installDownloaded()
    }

    fun onPermissionSettingsLaunchFailed() { state.value = FAILED }

    /**
     * Each call starts its own thread, so when calls overlap, the last one to finish sets the
     * state.
     */
    private fun work(step: () -> OtaUpdateState) = thread { state.value = runCatching(step).getOrDefault(FAILED) }
}
