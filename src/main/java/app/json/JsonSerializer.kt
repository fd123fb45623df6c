package app.json

import app.net.model.InitResponse
import app.net.model.ModelHolder
import app.screen.FileUtils
import app.screen.Logger
import org.json.JSONArray
import app.capture.video.model.CaptureSize

class JsonSerializer {

    companion object { @JvmField val TAG: String = JsonSerializer::class.java.simpleName }

    /**
     * Only JsonSerializable values and lists are handled. List elements that are not
     * JsonSerializable are silently dropped, so a list of strings yields "[]".
     */
    fun toJson2(any: Any): String {
        return when (any) {
            is JsonSerializable -> any.toJson().toString()
            is List<*> -> {
                val jsonArray = JSONArray()
                for (jsonSerializable in any) {
                    if (jsonSerializable is JsonSerializable) jsonArray.put(jsonSerializable.toJson())
                }
                jsonArray.toString()
            }
            else -> {
                Logger.log(-1, TAG, "Cannot serialize: ${any.javaClass.simpleName}!")
                // Throws a plain Throwable, so callers catching Exception will not catch this.
                throw Throwable("Cannot serialize: ${any.javaClass.simpleName}")
            }
        }
    }

    /**
     * Returns null for null or empty input and throws for unsupported classes.
     */
    fun <T> fromJson2(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return when {
            // isAssignableFrom picks the first listed type that clazz is a supertype of, so order
            // matters: asking for Any matches ModelHolder before any other branch.
            clazz.isAssignableFrom(ModelHolder::class.java) -> clazz.cast(ModelHolder.fromJson(json!!))
            clazz.isAssignableFrom(InitResponse::class.java) -> clazz.cast(InitResponse.fromJson(json!!))
            clazz.isAssignableFrom(FileUtils.Entry::class.java) -> clazz.cast(FileUtils.Entry.deserializer.fromJson(json!!))
            clazz.isAssignableFrom(ModelHolder.Item::class.java) -> clazz.cast(ModelHolder.Item.fromJson(json!!))
            clazz.isAssignableFrom(ModelHolder.Info::class.java) -> clazz.cast(ModelHolder.Info.fromJson(json!!))
            clazz.isAssignableFrom(ModelHolder.RecordingConfig::class.java) -> clazz.cast(ModelHolder.RecordingConfig.fromJson(json!!))
            clazz.isAssignableFrom(ModelHolder.Status::class.java) -> clazz.cast(ModelHolder.Status.fromJson(json!!))
            clazz.isAssignableFrom(CaptureSize::class.java) -> clazz.cast(CaptureSize.deserializer.fromJson(json!!))
            else -> {
                Logger.log(-1, TAG, "Cannot deserialize: ${clazz.simpleName}!")
                throw Throwable("Cannot deserialize: ${clazz.simpleName}")
            }
        }
    }
}
