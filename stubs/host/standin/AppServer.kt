// Test-side stand-in for the app's own server (Appl.serverUrl), not part of the app. The hub (Standins)
// mounts it at "/app/". It answers BasePlugin.ping ("ping": 200) and BasePlugin.callServer
// ("api?apiName=..&methodName=..": a Codec body in, a Codec map {rc, msg?, data?} out). Its PhotoShare
// methods keep the rows they are sent in memory and answer from them (see PhotoShareSync).
package standin

import app.store.Codec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder

class AppServer : HttpHandler {
    /** Where a table's key columns end and where its ts column is, in the column order PhotoShareSync sends. */
    private class Layout(val keyCount: Int, val tsIndex: Int)

    private val layouts = mapOf(
        "gusr" to Layout(1, 1),          // id, ts, data, usr_key
        "ps_fldr" to Layout(1, 2),       // id, access_flg, ts, data
        "ps_itm" to Layout(1, 1),        // id, ts, data
        "ps_fldr_itm" to Layout(2, 2)    // fldr_id, itm_id, ts, data
    )
    private val photoShareMethods = mapOf(
        "SyncGusr" to "gusr", "SyncFldr" to "ps_fldr", "SyncItm" to "ps_itm", "SyncFldrItm" to "ps_fldr_itm"
    )
    private val tables = HashMap<String, LinkedHashMap<String, ArrayList<Any?>>>()

    /** The last ts given to a row (one counter for all tables). */
    var ts = 0
        private set

    /** "apiName.methodName" of each api call received, in order. */
    val calls = ArrayList<String>()

    override fun handle(ex: HttpExchange) {
        try {
            // "/app/ping" -> "ping"
            when (ex.requestURI.path.split("/").filter { it.isNotEmpty() }.drop(1).joinToString("/")) {
                "ping" -> reply(ex, 200, null)
                "api" -> {
                    val query = parseQuery(ex.requestURI.rawQuery)
                    val body = ex.requestBody.readBytes()
                    reply(ex, 200, Codec.encode(api(query["apiName"], query["methodName"], body)))
                }
                else -> reply(ex, 404, null)
            }
        } catch (e: Throwable) {
            // Headers may already be out: then the exchange is just closed.
            try { reply(ex, 500, null) } catch (_: Throwable) {}
        } finally {
            ex.close()
        }
    }

    /**
     * Puts a row in as another device would: row is the list of the table's columns (data as the list
     * of packed values); its ts column is set to the next ts, which is returned.
     */
    @Synchronized
    fun putRow(table: String, row: List<Any?>): Int {
        val layout = layouts[table] ?: throw IllegalArgumentException("Unknown table $table")
        require(row.size > layout.tsIndex) { "Row of $table too short: $row" }
        val copy = ArrayList(row)
        copy[layout.tsIndex] = ++ts
        tables.getOrPut(table) { LinkedHashMap() }[key(copy, layout.keyCount)] = copy
        return ts
    }

    /** The table's rows, oldest ts first. */
    @Synchronized
    fun rows(table: String): List<List<Any?>> = rowsAfter(table, 0)

    /** The table's row with these key values (e.g. row("ps_fldr_itm", fldrId, itmId)), or null. */
    @Synchronized
    fun row(table: String, vararg keys: Any?): List<Any?>? = tables[table]?.get(key(keys.asList(), keys.size))?.let { ArrayList(it) }

    @Synchronized
    private fun api(apiName: String?, methodName: String?, bytes: ByteArray): Map<String, Any?> {
        calls.add("$apiName.$methodName")
        val table = (if (apiName == "PhotoShare") photoShareMethods[methodName] else null)
            ?: return failure("Unknown api or method: $apiName.$methodName")
        return try {
            val body = (if (bytes.isEmpty()) null else Codec.decodeValue(bytes)) as? Map<*, *>
                ?: return failure("$methodName: the body must be a map {ts, rows}")
            val since = (body["ts"] as? Number)?.toInt() ?: 0
            for (row in body["rows"] as? List<*> ?: emptyList<Any?>()) {
                if (row !is List<*>) return failure("$methodName: a row must be a list")
                putRow(table, row)
            }
            mapOf("rc" to 0, "data" to mapOf("ts" to ts, "rows" to rowsAfter(table, since)))
        } catch (e: IllegalArgumentException) {
            failure("$methodName: ${e.message}")
        }
    }

    private fun rowsAfter(table: String, since: Int): List<List<Any?>> {
        val tsIndex = layouts[table]?.tsIndex ?: return emptyList()
        return (tables[table]?.values ?: emptyList<ArrayList<Any?>>())
            .filter { (it[tsIndex] as Int) > since }
            .sortedBy { it[tsIndex] as Int }
            .map { ArrayList(it) }
    }

    private fun failure(msg: String): Map<String, Any?> = mapOf("rc" to -1, "msg" to msg)

    /** Key columns as one string; numbers compare by value whatever their type (Int here, Long decoded). */
    private fun key(row: List<Any?>, keyCount: Int): String =
        row.take(keyCount).joinToString("\u0001") { if (it is Number) it.toLong().toString() else it.toString() }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray?) {
        if (bytes == null) {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}
