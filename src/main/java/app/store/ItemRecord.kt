/*
 * Reads and writes rows of ps_fldr_itm, keyed by folder and item ids. queryAll builds records from
 * query rows through populate. The accessors read or set slots of data. save writes the three
 * direct columns plus the three packed values, re-encoded as text.
 */
package app.store

class ItemRecord : DbRow {
    override val keyCount = 3  // fldr_id, itm_id, ts
    override val valueCount = 3

    // Direct column and packed value accessors
    var fldrId: Int
        get() = data[0] as Int
        set(value) { data[0] = value }
    var itmId: Int
        get() = data[1] as Int
        set(value) { data[1] = value }
    /**
     * Second packed value (data index 4), read-only. It is null when the decoded list had fewer
     * than two entries, since allocateData leaves unfilled slots null.
     */
    val trailingValue: Int?
        get() = data[keyCount + 1] as Int?
    var ts: Int
        get() = data[2] as Int
        set(value) { data[2] = value }

    // Packed value accessors
    var subFldrId: Int?
        get() = data[keyCount + 0] as Int?
        set(value) { data[keyCount + 0] = value }

    constructor() { allocateData() }
    constructor(row: ArrayList<Any?>) { populate(row) }

    companion object {
        fun queryAll(db: Database, where: String, args: Array<String>? = null): ArrayList<ItemRecord> =
            db.query("Select fldr_id, itm_id, ts, data From ps_fldr_itm " + where, args)
                .map { it.toCollection(ArrayList<Any?>()) }
                .map { ItemRecord(it) }
                .toCollection(ArrayList<ItemRecord>())

        fun findOne(db: Database, fldrId: Int, itmId: Int): ItemRecord? =
            queryAll(db, "Where fldr_id = $fldrId And itm_id = $itmId").let {
                if (it.size == 0) null else it[0]
            }

    }

    /**
     * fldrId, itmId and ts must hold Ints before this is called. Packed values are written in slot
     * order, and unset ones are written as null.
     */
    fun save(db: Database) {
        db.execute("Replace Into ps_fldr_itm(fldr_id, itm_id, ts, data) Values (?, ?, ?, ?)",
            *arrayOf<Any?>(fldrId, itmId, ts, Codec.encodeText(toRowArray())))
    }
}
