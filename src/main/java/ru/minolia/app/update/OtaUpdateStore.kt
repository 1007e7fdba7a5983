package ru.minolia.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.minolia.app.R

enum class OtaUpdateState { IDLE, UP_TO_DATE, AVAILABLE, DOWNLOADED, PERMISSION_REQUIRED, INSTALLING, FAILED }

/**
 * Updates over the air from the JSON at R.string.update_metadata_url: {"versionCode": N, "apkUrl": "..."}.
 * Network and file work runs on a background thread; the installer opens from the resumed activity.
 */
object OtaUpdateStore {
    private val io = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private lateinit var context: Context
    private var resumedActivity: Activity? = null
    private var apkUrl = ""
    private val apk get() = File(context.cacheDir, "update.apk")
    val state = MutableStateFlow(OtaUpdateState.IDLE)

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    fun onActivityPaused(activity: Activity) {
        if (resumedActivity == activity) resumedActivity = null
    }

    fun checkForUpdates() = work {
        val metadata = JSONObject(URL(context.getString(R.string.update_metadata_url)).readText())
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        apkUrl = metadata.getString("apkUrl")
        if (metadata.getLong("versionCode") > PackageInfoCompat.getLongVersionCode(installed)) OtaUpdateState.AVAILABLE else OtaUpdateState.UP_TO_DATE
    }

    fun downloadPending() {
        if (state.value == OtaUpdateState.AVAILABLE) work {
            apk.writeBytes(URL(apkUrl).readBytes())
            OtaUpdateState.DOWNLOADED
        }
    }

    /** Without the permission to install apps it waits in PERMISSION_REQUIRED for the grant. */
    fun installDownloaded() {
        if (!apk.exists()) return
        if (!context.packageManager.canRequestPackageInstalls()) {
            state.value = OtaUpdateState.PERMISSION_REQUIRED
            return
        }
        val uri = FileProvider.getUriForFile(context, "ru.minolia.app.files", apk)
        resumedActivity?.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        ) ?: return
        state.value = OtaUpdateState.INSTALLING
    }

    fun resumeAfterPermissionIfGranted() {
        if (state.value == OtaUpdateState.PERMISSION_REQUIRED && context.packageManager.canRequestPackageInstalls()) {
            installDownloaded()
        }
    }

    fun onPermissionSettingsLaunchFailed() {
        state.value = OtaUpdateState.FAILED
    }

    private fun work(step: () -> OtaUpdateState) {
        io.launch {
            state.value = try {
                step()
            } catch (e: Exception) {
                OtaUpdateState.FAILED
            }
        }
    }
}
