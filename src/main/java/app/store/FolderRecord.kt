/*
 * Reads rows of the ps_fldr table: three direct columns (id, access_flg, ts), then a data column
 * decoded into five packed values. Only ts has an accessor.
 */
package app.store

class FolderRecord : DbRow {
    override val keyCount = 3  // id, access_flg, ts
    override val valueCount = 5

    val ts: Int
        get() = data[2] as Int

    constructor() { allocateData() }
    constructor(row: ArrayList<Any?>) { populate(row) }

    companion object {
        fun queryAll(db: Database, where: String, args: Array<String>? = null): ArrayList<FolderRecord> =
            db.query("Select id, access_flg, ts, data From ps_fldr " + where, args)
                .map { it.toCollection(ArrayList<Any?>()) }
                .map { FolderRecord(it) }
                .toCollection(ArrayList<FolderRecord>())

        /**
         * Returns the first matching row, or null when no row matches.
         */
        fun findById(db: Database, id: Int): FolderRecord? =
            queryAll(db, "where id = $id").let { if (it.size == 0) null else it[0] }
    }
}
