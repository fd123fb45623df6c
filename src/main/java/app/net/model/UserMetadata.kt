/*
 * Builds the device and app facts as one flat JSON object from Build, the app's own package info,
 * MetadataUtil and SdkState.
 */
package app.net.model

import android.os.Build
import app.json.JsonSerializable
import app.screen.AppContext
import app.screen.MetadataUtil
import app.screen.SdkState
import org.json.JSONObject

/**
 * Facts about the device and the app, sent with the check request.
 */
class UserMetadata : JsonSerializable {

    override fun toJson(): JSONObject {
        val context = AppContext.getApplicationContext()
        // Looks up the app's own package with flags 0.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject().apply {
            put("deviceModel", Build.MODEL)
            put("deviceManufacturer", Build.MANUFACTURER)
            put("osVersion", Build.VERSION.RELEASE)
            put("osApiLevel", Build.VERSION.SDK_INT)
            put("appPackage", context.packageName)
            // org.json drops the key when versionName is null.
            put("appVersion", packageInfo.versionName)
            put("sdkVersion", MetadataUtil.getSdkVersion())
            put("metadata", SdkState.getMetadata())
        }
    }
}
