package app.screen

import android.content.pm.PackageManager
import android.os.Build

/**
 * Facts about the SDK and the app it runs in.
 */
object MetadataUtil {

    private const val SDK_VERSION = "1.0.0"

    fun getSdkVersion(): String = SDK_VERSION

    fun userAgent(): String =
        "RecorderSDK/$SDK_VERSION (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * The app's manifest meta-data as JSON text, or null when it has none.
     */
    fun readMetadata(): String? {
        val context = AppContext.getApplicationContext()
        // metaData is null when the application declares no meta-data.
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return JsonListWriter.toJsonString(JsonListWriter.fromBundle(info.metaData))
    }
}
