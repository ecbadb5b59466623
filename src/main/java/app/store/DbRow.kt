package app.store

abstract class DbRow {
    /** Number of columns stored directly at the start of each row. */
    abstract val keyCount: Int
    /** Number of values packed into the serialized `data` column. */
    abstract val valueCount: Int

    /** Number of extra values decoded from the column following `data`. */
    open val extraCount: Int = 0

    /** Mutable in-memory row array (direct columns, packed values, extras). */
    lateinit var data: Array<Any?>

    /**
     * Only the packed values are returned; key columns and extras are excluded.
     */
    open fun toRowArray(): Array<Any?> = data.sliceArray(keyCount until keyCount + valueCount)

    fun allocateData() {
        data = arrayOfNulls<Any>(keyCount + valueCount + extraCount)
    }

    /**
     * Populates direct columns, packed values, and extras from a DB result row.
     * Converts Long values to Int.
     */
    fun populate(row: ArrayList<Any?>) {
        allocateData()
        for (i in 0 until keyCount) data[i] = row[i]
        if (valueCount > 0) {
            // A null data column leaves every packed value null.
            val vals = if (row[keyCount] == null) ArrayList() else Codec.decode(row[keyCount] as String) as ArrayList<Any?>
            // Decoded values beyond valueCount are dropped silently.
            for (i in 0 until vals.size) if (i < valueCount) data[keyCount + i] = vals[i]
        }
        if (extraCount > 0) {
            // Extras are read from the column right after data, so the query must select it
            // whenever extraCount is positive.
            val extras = Codec.decode(row[keyCount + 1] as String) as ArrayList<Any?>
            for (i in 0 until extras.size)
                data[keyCount + valueCount + i] = extras[i]
        }
        // Long values from the database become Int here so the Int-cast accessors in subclasses
        // work.
        for (i in data.indices) if (data[i] is Long) data[i] = (data[i] as Long).toInt()
    }
}
