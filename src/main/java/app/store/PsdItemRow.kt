/*
 * Maps a psd_itm row: id, open_ts and path fill data slots 0 to 2, and two value slots, rev then
 * seq, are encoded into the data column by save.
 */
package app.store

class PsdItemRow: DbRow {

	override val keyCount: Int get() = 3

	override val valueCount: Int get() = 2

	//value methods
	var rev: Int?
		get() = data[keyCount] as Int?
		set(value) { data[keyCount] = value }
	var id: Int
		get() = data[0] as Int
		set(value) { data[0] = value }
	var openTs: Int
		get() = data[1] as Int
		set(value) { data[1] = value }
	/**
	 * Path may be null and is written as its own column by save.
	 */
	var path: String?
		get() = data[2] as String?
		set(value) { data[2] = value }

	/**
	 * Seq has no getter; with keyCount 3 this writes slot 4, just after rev at slot 3.
	 */
	fun setSeq(seq: Int?) { data[keyCount+1] = seq }

	companion object PsdItemLoader {

		fun query(db: Database, where: String, args: Array<String>? = null): ArrayList<PsdItemRow> {
			val list = ArrayList<PsdItemRow>()
			for (row in db.query("Select id, open_ts, path, data From psd_itm $where", args))
				list.add(PsdItemRow(row.toCollection(ArrayList())))
			return list
		}

		//id field loads
		fun findById(db: Database, id: Int): PsdItemRow? {
			val list = query(db, "where id = $id")
			return if (list.size == 0) null else list[0]
		}
	}

	//db methods

	fun save(db: Database) {
		db.execute(
			"Replace Into psd_itm(id, open_ts, path, data) Values (?, ?, ?, ?)",
			id, openTs, path, Codec.encodeText(toRowArray())
		)
	}

	constructor() {
		allocateData()
	}

	constructor(row: ArrayList<Any?>) {
		populate(row)
	}
}
