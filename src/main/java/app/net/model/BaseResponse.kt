package app.net.model

/** The "ok" flag every server answer carries. */
open class BaseResponse {
    /**
     * Defaults to false, so an answer that never sets it counts as not ok.
     */
    var ok: Boolean = false
}
