/*
 * Converts model objects to JSON text and parses JSON text back into a fixed set of response,
 * settings and size types. One shared instance is reached through getInstance. Serializing accepts
 * a JsonSerializable or a list, while deserializing calls the requested type's own fromJson. Types
 * outside these cases are logged, then thrown as a Throwable.
 */
package app.json

import app.net.model.InitResponse
import app.net.model.CheckResponse
import app.screen.FileUtils
import app.screen.Logger
import org.json.JSONArray
import app.capture.overlay2.CaptureSize

class JsonSerializer {

    companion object {
        @JvmField val TAG: String = JsonSerializer::class.java.simpleName

        private val instance = JsonSerializer()

        @JvmStatic fun getInstance(): JsonSerializer = instance
    }

    fun toJson(any: Any): String {
        // A List that also implements JsonSerializable takes the first branch, not the
        // element-wise one.
        return when (any) {
            is JsonSerializable -> any.toJson().toString()
            is List<*> -> {
                val jsonArray = JSONArray()
                for (jsonSerializable in any) {
                    // Elements that are not JsonSerializable, nulls included, are skipped
                    // silently, so a list of three strings yields [].
                    if (jsonSerializable is JsonSerializable) jsonArray.put(jsonSerializable.toJson())
                }
                jsonArray.toString()
            }
            else -> {
                Logger.log(-1, TAG, "Cannot serialize: ${any.javaClass.simpleName}!")
                // A plain Throwable escapes catch blocks that only handle Exception.
                throw Throwable("Cannot serialize: ${any.javaClass.simpleName}")
            }
        }
    }

    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // Null or empty text returns null before any class check, so even an unsupported class
        // gets null here instead of a throw.
        if (json.isNullOrEmpty()) return null
        return when {
            // isAssignableFrom picks the first listed type that clazz is a supertype of, so order
            // matters: asking for Any matches CheckResponse before any other branch.
            clazz.isAssignableFrom(CheckResponse::class.java) -> clazz.cast(CheckResponse.fromJson(json))
            clazz.isAssignableFrom(InitResponse::class.java) -> clazz.cast(InitResponse.fromJson(json))
            clazz.isAssignableFrom(FileUtils.FolderSize::class.java) -> clazz.cast(FileUtils.FolderSize.fromJson(json))
            clazz.isAssignableFrom(CheckResponse.RecordingSettings::class.java) -> clazz.cast(CheckResponse.RecordingSettings.fromJson(json))
            clazz.isAssignableFrom(CheckResponse.AnalyticsSettings::class.java) -> clazz.cast(CheckResponse.AnalyticsSettings.fromJson(json))
            clazz.isAssignableFrom(CheckResponse.SDKOptions::class.java) -> clazz.cast(CheckResponse.SDKOptions.fromJson(json))
            clazz.isAssignableFrom(CheckResponse.Consent::class.java) -> clazz.cast(CheckResponse.Consent.fromJson(json))
            clazz.isAssignableFrom(CaptureSize::class.java) -> clazz.cast(CaptureSize.fromJson(json))
            else -> {
                Logger.log(-1, TAG, "Cannot deserialize: ${clazz.simpleName}!")
                throw Throwable("Cannot deserialize: ${clazz.simpleName}")
            }
        }
    }
}
