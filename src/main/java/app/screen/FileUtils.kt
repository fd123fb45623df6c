package app.screen

import android.graphics.Bitmap
import app.json.JsonDeserializer
import app.json.JsonName
import app.json.JsonSerializable
import app.tracking.event.Event
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * The SDK's files under the app's files dir:
 * - sessions/<session>/<record>: analytics events in folder form (one file per write)
 * - records/<session>/<record>/events.json: the record's events file
 * - video/<session>/<record>: frame JPEGs and the batch configuration (text and JSON)
 * A [cached] path lies under "sdk_cache", the others under "sdk".
 */
object FileUtils {

    private const val EVENTS_FILE = "events.json"

    /** The size of a folder, stored as JSON in SdkState. */
    data class FolderSize(val bytes: Long, val files: Int) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().put("bytes", bytes).put("files", files)

        companion object : JsonDeserializer<FolderSize> {
            fun consistencyList(): List<JsonName> = listOf(JsonName("bytes", false), JsonName("files", false))

            // A missing key throws JSONException. Through fromJson(String) that ends as null.
            override fun fromJson(json: JSONObject): FolderSize = FolderSize(json.getLong("bytes"), json.getInt("files"))
        }
    }

    fun initialize() {
        // mkdirs leaves existing folders as they are, so calling this again does no harm.
        base(false).mkdirs()
        base(true).mkdirs()
    }

    private fun base(cached: Boolean): File =
        File(AppContext.getApplicationContext().filesDir, if (cached) "sdk_cache" else "sdk")

    private fun folder(cached: Boolean, kind: String, vararg names: String?): File =
        names.filterNotNull().fold(File(base(cached), kind)) { parent, name -> File(parent, name) }

    fun sessionFolder(cached: Boolean, analytics: Boolean, sessionName: String, recordKey: String? = null): File =
        folder(cached, if (analytics) "sessions" else "session_data", sessionName, recordKey)

    fun sessionRecordFolder(cached: Boolean, analytics: Boolean, sessionName: String, recordKey: String? = null): File =
        folder(cached, if (analytics) "records_analytics" else "records", sessionName, recordKey)

    /**
     * For example, (true, false, "s1", "0") gives filesDir/sdk_cache/video/s1/0.
     */
    fun sessionFiles(cached: Boolean, analytics: Boolean, sessionName: String, recordKey: String? = null): File =
        folder(cached, if (analytics) "video_analytics" else "video", sessionName, recordKey)

    fun analyticsFile(cached: Boolean, sessionName: String, recordKey: String): File =
        File(sessionRecordFolder(cached, false, sessionName, recordKey), EVENTS_FILE)

    fun analyticsFolder(cached: Boolean, sessionName: String, recordKey: String): File =
        sessionFolder(cached, true, sessionName, recordKey)

    fun frameFile(cached: Boolean, sessionName: String, recordIndex: Int, frameIndex: Int): File =
        File(sessionFiles(cached, false, sessionName, recordIndex.toString()), "$frameIndex.jpg")

    fun textFile(cached: Boolean, sessionName: String, recordIndex: Int): File =
        File(sessionFiles(cached, false, sessionName, recordIndex.toString()), "config.txt")

    fun batchConfigFile(cached: Boolean, sessionName: String, recordIndex: Int): File =
        File(sessionFiles(cached, false, sessionName, recordIndex.toString()), "config.json")

    /**
     * Writes [events] into [target]: an events file (".json") keeps what it held and gets the new
     * events appended; a folder gets one new file per call.
     */
    fun writeEvents(target: File, events: List<Event>) {
        // Only a name ending in ".json" counts as an events file. Anything else is treated as a
        // folder.
        val file = if (target.name.endsWith(".json")) target
        else File(target, "${System.currentTimeMillis()}-${IdGenerator.randomShortKey()}.json")
        val all = ArrayList<Event>()
        // The whole file is read and rewritten on every call to add the new events.
        if (file.exists()) all.addAll(readEvents(file))
        all.addAll(events)
        val array = JSONArray()
        for (event in all) array.put(event.toJson())
        write(array.toString(), file)
    }

    /**
     * The events of one events file, or of every file in a folder; nothing for a missing path.
     */
    fun readEvents(source: File): ArrayList<Event> {
        val events = ArrayList<Event>()
        // Files in a folder are read in name order, and subfolders are ignored.
        val files = if (source.isDirectory) source.listFiles { f -> f.isFile }?.sortedBy { it.name } ?: emptyList()
        else listOf(source).filter { it.isFile }
        for (file in files) {
            // A file that is not a JSON array throws JSONException and stops the whole read.
            events.addAll(Event.fromJsonArray(JSONArray(file.readText())))
        }
        return events
    }

    fun write(text: String, file: File) {
        // Parent folders are created as needed.
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    fun saveBitmap(bitmap: Bitmap, quality: Int, file: File) {
        file.parentFile?.mkdirs()
        // use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    fun delete(file: File) {
        // Removes a folder with everything in it. The result is dropped, so a failed delete goes
        // unnoticed.
        file.deleteRecursively()
    }
}
