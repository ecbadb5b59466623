/*
 * Maps a psd_fldr row whose seven key columns fill data slots 0 to 6, with one value slot after
 * them; only dnldTs and upldTs can change before save writes every column back.
 */
package app.store

class PsdFolderRow: DbRow {

	override val keyCount: Int get() = 7

	override val valueCount: Int get() = 1

	//value methods
	val dnldFlg:Int get() = data[2] as Int
	var dnldTs: Int
		get() = data[5] as Int
		set(value) { data[5] = value }
	val id: Int get() = data[0] as Int
	val openTs:Int get() = data[4] as Int
	val status:Int get() = data[1] as Int
	val upldFlg: Int get() = data[3] as Int
	var upldTs: Int
		get() = data[6] as Int
		set(value) { data[6] = value }

	companion object PsdFolderLoader {

		fun query(db: Database, where: String, args: Array<String>? = null): ArrayList<PsdFolderRow> {
			val list = ArrayList<PsdFolderRow>()
			// Column order here must match the slot indices used by the accessors, with data last
			// at index 7.
			for (row in db.query("Select id, status, dnld_flg, upld_flg, open_ts, dnld_ts, upld_ts, data From psd_fldr $where", args)) {
				// A null data column is replaced by an encoded empty list before populate sees the
				// row.
				if(row[7] == null) row[7] = Codec.encodeText(ArrayList<Any>())
				list.add(PsdFolderRow(row.toCollection(ArrayList())))
			}
			return list
		}

		//id field loads
		fun findById(db: Database, id: Int): PsdFolderRow? {
			val list = query(db, "where id = $id")
			return if (list.size == 0) null else list[0]
		}
	}

	//db methods

	fun save(db: Database) {
		db.execute(
			"Replace Into psd_fldr(id, status, dnld_flg, upld_flg, open_ts, dnld_ts, upld_ts, data) Values (?, ?, ?, ?, ?, ?, ?, ?)",
			id, status, dnldFlg, upldFlg, openTs, dnldTs, upldTs, Codec.encodeText(toRowArray())
		)
	}

	constructor() {
		allocateData()
	}

	constructor(row: ArrayList<Any?>) {
		populate(row)
	}
}
