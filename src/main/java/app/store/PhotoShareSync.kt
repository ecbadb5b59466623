package app.store

/**
 * Two-way sync of the PhotoShare tables with the app server (BasePlugin.callServer, api "PhotoShare").
 *
 * A row whose ts is 0 was changed on this device and not yet sent. Each table is synced by one call:
 * body {ts: last server ts of the table, rows: [row, ...]}, answer data {ts: the server's ts now,
 * rows: every row the server changed after the ts asked for, the sent ones included with the ts the
 * server gave them}. A row travels as the list of its table's columns, with the data column decoded
 * (the list of packed values). The server ts of each table is kept in settings under sync_ts_<table>.
 */
object PhotoShareSync {
    /**
     * The first keyCount columns form the row's key. cols gives the column order of every row sent
     * and stored.
     */
    private class Table(val name: String, val method: String, val cols: List<String>, val keyCount: Int) {
        val tsIndex = cols.indexOf("ts")
        val dataIndex = cols.indexOf("data")
        val tsKey = "sync_ts_$name"
    }

    private val users = Table("gusr", "SyncGusr", listOf("id", "ts", "data", "usr_key"), 1)
    private val folders = Table("ps_fldr", "SyncFldr", listOf("id", "access_flg", "ts", "data"), 1)
    private val items = Table("ps_itm", "SyncItm", listOf("id", "ts", "data"), 1)
    /**
     * Two key columns, fldr_id and itm_id, as in the table's primary key.
     */
    private val links = Table("ps_fldr_itm", "SyncFldrItm", listOf("fldr_id", "itm_id", "ts", "data"), 2)

    fun syncUsers(db: Database): Result = sync(db, users, null, false)

    fun syncFolders(db: Database, force: Boolean = false): Result = sync(db, folders, null, force)

    /** With an id, only that item and its folder links are sent; changes from elsewhere are fetched either way. */
    @Suppress("UNCHECKED_CAST")
    fun syncItems(db: Database, id: Int? = null, force: Boolean = false): Result {
        // Items go before links; if the item sync fails, links are not synced.
        val rslt = sync(db, items, id?.let { "id" to it }, force)
        if (!rslt.isSuccess()) return rslt
        val rslt2 = sync(db, links, id?.let { "itm_id" to it }, force)
        if (!rslt2.isSuccess()) return rslt2
        val data = HashMap<String, Any>()
        // The data merges both counts, e.g. {ps_itm: 3, ps_fldr_itm: 5}.
        data.putAll(rslt.data as Map<String, Any>)
        data.putAll(rslt2.data as Map<String, Any>)
        return Result.successWithData(data)
    }

    /**
     * Sends the table's changed rows (with only = column to id, only that id's rows) and stores the answer.
     * force asks for every row (last ts 0). Data: {table: number of rows stored}.
     */
    private fun sync(db: Database, t: Table, only: Pair<String, Int>?, force: Boolean): Result {
        try {
            // A NULL ts counts as unsent, the same as 0.
            val select = "Select ${t.cols.joinToString()} From ${t.name} Where (ts = 0 Or ts Is Null)"
            // Id columns have no declared type: the text parameter is cast to match the integer ids.
            val local = if (only == null) db.query(select)
                        else db.query("$select And ${only.first} = Cast(? As Integer)", arrayOf(only.second.toString()))
            val sent = ArrayList<Any?>()
            val sentKeys = HashSet<String>()
            for (row in local) {
                // The data column is sent as decoded values, not as Codec text.
                sent.add(row.mapIndexedTo(ArrayList<Any?>()) { i, v -> if (i == t.dataIndex && v is String) Codec.decode(v) else v })
                sentKeys.add(key(row.asList(), t.keyCount))
            }
            // force asks from 0, so the server answers with every row.
            val lastTs = if (force) 0L else (db.settings().getValue(t.tsKey) as? Number)?.toLong() ?: 0L
            val rslt = BasePlugin.callServer("PhotoShare", t.method, hashMapOf<String, Any>("ts" to lastTs, "rows" to sent))
            if (!rslt.isSuccess()) return rslt
            val answer = rslt.data as? Map<*, *> ?: return Result.error("${t.method}: no data in the server's answer")
            // A missing rows list stores nothing, yet the ts still moves forward.
            val rows = answer["rows"] as? List<*> ?: ArrayList<Any?>()

            // Rows changed here since the query above (or not sent, with an id) keep the local version:
            // they reach the server on a later sync.
            val keyCols = t.cols.take(t.keyCount).joinToString()
            val pending = db.query("Select $keyCols From ${t.name} Where ts = 0 Or ts Is Null")
                .mapTo(HashSet()) { key(it.asList(), t.keyCount) }
            // Sent rows are still at ts 0 here; removing their keys lets the server's copy replace
            // them.
            pending.removeAll(sentKeys)

            // Columns the server row lacks are bound as NULL, and the whole row is replaced.
            val sql = "Replace Into ${t.name}(${t.cols.joinToString()}) Values (${t.cols.joinToString { "?" }})"
            var stored = 0
            for (row in rows) {
                // A row needs at least its ts column; for links that means three entries.
                if (row !is List<*> || row.size <= t.tsIndex || key(row, t.keyCount) in pending) continue
                val args = Array(t.cols.size) { i ->
                    val v = row.getOrNull(i)
                    // Stored back as Codec text, the form the data column is kept in.
                    if (i == t.dataIndex && v != null) Codec.encodeText(v) else v
                }
                db.execute(sql, *args)
                stored++
            }
            // The answer's ts comes first, then the highest row ts (rows at 7 and 9 give 9), then
            // the ts asked for.
            val newTs = (answer["ts"] as? Number)?.toLong()
                ?: rows.maxOfOrNull { ((it as? List<*>)?.getOrNull(t.tsIndex) as? Number)?.toLong() ?: 0L }
                ?: lastTs
            // Kept even after force, so the next sync asks from here.
            db.put("settings", t.tsKey, newTs)
            return Result.successWithData(hashMapOf<String, Any>(t.name to stored))
        } catch (e: Throwable) {
            // Any failure comes back as an error Result. If it happens before the put above, the
            // kept ts stays unchanged.
            AppUtils.logException(e)
            return Result.fromThrowable(e)
        }
    }

    /** The row's key columns as one string; numbers compare by value whatever their type. */
    private fun key(row: List<Any?>, keyCount: Int): String =
        row.take(keyCount).joinToString("\u0001") { if (it is Number) it.toLong().toString() else it.toString() }
}
