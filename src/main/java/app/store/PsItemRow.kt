/*
 * Maps a ps_itm row onto a flat data list: slots 0 and 1 hold the id and ts columns, and ten value
 * slots follow them, which save encodes into the data column. The loader selects id, ts and data
 * in that order and passes each row to the list constructor, so that order must match the key
 * slots.
 */
package app.store

class PsItemRow: DbRow {

	override val keyCount: Int get() = 2

	override val valueCount: Int get() = 10

	//value methods
	var time: Int?
		get() = data[keyCount + 5] as Int?
		set(value) { data[keyCount + 5] = value }
	var title: String
		get() = if(data[keyCount + 1]!=null) data[keyCount + 1] as String else ""
		set(value) { data[keyCount + 1] = value }
	var acctId: Int
		get() = data[keyCount] as Int
		set(value) { data[keyCount] = value }
	var fileSize: Int?
		get() = data[keyCount + 4] as Int?
		set(value) { data[keyCount + 4] = value }
	var ts: Int
		get() = data[1] as Int
		set(value) { data[1] = value }
	var plainText: String?
		get() = data[keyCount + 8] as String?
		set(value) { data[keyCount + 8] = value }
	var mediaType: Int?
		get() = data[keyCount + 7] as Int?
		set(value) { data[keyCount + 7] = value }
	var ext: String?
		get() = data[keyCount + 6] as String?
		set(value) { data[keyCount + 6] = value }
	/**
	 * Read-only; no property here writes slot 11.
	 */
	val extra: Any?
		get() = data[keyCount + 9]
	var fileId: String?
		get() = data[keyCount + 2] as String?
		set(value) { data[keyCount + 2] = value }
	var rev: Int?
		get() = data[keyCount + 3] as Int?
		set(value) { data[keyCount + 3] = value }
	var id: Int
		get() = data[0] as Int
		set(value) { data[0] = value }
	/**
	 * With ext "a" and id 7 the key is "7.a", and with no ext it is just "7".
	 */
	val key: String
		get() {
			val k = ext
			return if(k!=null) "$id.$k" else "$id"
		}

	companion object PsItemLoader {

		fun query(db: Database, where: String, args: Array<String>? = null): ArrayList<PsItemRow> {
			val list = ArrayList<PsItemRow>()
			for (row in db.query("Select id, ts, data From ps_itm $where", args))
				list.add(PsItemRow(row.toCollection(ArrayList())))
			return list
		}

		//id field loads
		fun findById(db: Database, id: Int): PsItemRow? {
			// The id is placed into the where text; the first matching row is returned, or null
			// when none match.
			val list = query(db, "where id = $id")
			return if (list.size == 0) null else list[0]
		}
	}

	//db methods

	fun save(db: Database) {
		db.execute(
			"Replace Into ps_itm(id, ts, data) Values (?, ?, ?)",
			id, ts, Codec.encodeText(toRowArray())
		)
	}

	constructor() {
		allocateData()
	}

	constructor(row: ArrayList<Any?>) {
		populate(row)
	}
}
