/*
 * Holds one CheckResponse and the InitResponse last saved for each record type; sid follows
 * whichever record was saved most recently, and clear empties all three.
 */
package app.sdk.core.internal.analytics

import app.net.model.CheckResponse
import app.net.model.InitResponse

/**
 * Keeps the server's session and records of a session synced in cache mode.
 */
class CacheHandler {

    var session: CheckResponse? = null
        private set
    var sid: String? = null
        private set
    private val records = HashMap<String, InitResponse>()

    fun saveSession(response: CheckResponse) {
        session = response
    }

    /**
     * A repeated rectype replaces its earlier response.
     */
    fun saveRecord(response: InitResponse, rectype: String) {
        sid = response.sid
        records[rectype] = response
    }

    fun getRecord(rectype: String): InitResponse? = records[rectype]

    fun clear() {
        session = null
        sid = null
        records.clear()
    }
}
