/*
 * Creating the handle creates the table and registers it in db.tables; each method forwards to the
 * database with the table name.
 */
package app.store

class TableHandle(
	db: Database,
	tname: String
) {
	private var columns: Array<String> = arrayOf()
	private var tableName: String = tname
	private var database: Database = db

	init {
		db.createTable(tname)
		db.tables[tname] = this
	}

	fun delete(id: String) {
		database.delete(tableName, id)
	}

	fun get(id: String): Any? {
		return database.get(tableName, id)
	}

	fun getRow(id: String): HashMap<String, Any?>? {
		// Unchecked cast, so a stored value that is not a map throws here.
		@Suppress("UNCHECKED_CAST")
		return database.get(tableName, id) as HashMap<String, Any?>?
	}

	fun put(id: String, data: HashMap<String, Any?>) {
		database.put(tableName, id, data)
	}
}
