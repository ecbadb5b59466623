package app.store

/** A cached access token and the time (seconds) it was fetched. */
class AccountData {
    var accessToken: String = ""
    /**
     * Seconds as Int; 0 until a fetch sets it.
     */
    var fetchTime: Int = 0
}
