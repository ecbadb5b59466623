/*
 * Drives DbPlugin through named method calls and checks the answers against direct reads of db and
 * AppUtils. plug sends one call with named arguments. kv adds the notes table name to a call. sql
 * adds a statement and a positional parameter list. AppUtils keeps instance and account ids in
 * static fields, so the tests that depend on those ids reset them first with uncache.
 */
package app.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DbPluginTest : AppTest() {
    private fun plug(method: String, vararg args: Pair<String, Any?>) = ok("DbPlugin", method, mapOf(*args))
    private fun kv(method: String, vararg args: Pair<String, Any?>) = plug(method, "tname" to "notes", *args)
    private fun sql(method: String, sql: String, vararg param: Any?) = plug(method, "sql" to sql, "param" to arrayListOf(*param))

    /** AppUtils caches these ids in statics that outlive a test. */
    private fun uncache(name: String) = AppUtils::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(null, 0)

    @Test // job 25; extra columns take the value's entries; Int and String ids keep their type, text parameters match numbers
    fun keyValueTables() {
        // The kind column is filled from the entry of the same name in each stored value, so row
        // 7, whose value has no kind, gets null there.
        kv("createTable", "extraCols" to arrayListOf("kind"))
        kv("add", "id" to "a", "data" to hashMapOf("kind" to "memo", "n" to 1))
        // Adding an id that already exists fails with a nonzero rc and does not replace the row;
        // put is the call that overwrites.
        assertNotEquals(0L, call("DbPlugin", "add", mapOf("tname" to "notes", "id" to "a", "data" to hashMapOf("n" to 2)))["rc"])
        kv("put", "id" to "a", "data" to hashMapOf("kind" to "todo", "n" to 2))
        kv("put", "id" to 7, "data" to hashMapOf("n" to 3))
        // Numbers stored as Int read back as Long, hence 2L and 3L.
        val a = hashMapOf("kind" to "todo", "n" to 2L)
        val b = hashMapOf("n" to 3L)
        assertEquals(a, kv("get", "id" to "a"))
        assertEquals(true, kv("exists", "id" to 7))
        // retrieve binds the Int 7 as text, yet it still matches the integer id 7, which reads
        // back as Long.
        assertEquals(listOf(hashMapOf("id" to 7L)), sql("retrieve", "Select id From notes Where id = ?", 7))
        assertEquals(listOf(a, b), kv("getAll"))
        // getAllAsMap keys entries by the id's text form, so the Int id 7 becomes "7".
        assertEquals(hashMapOf("a" to a, "7" to b), kv("getAllAsMap"))
        // Each row is the id, the decoded value, then the extra columns in order.
        assertEquals(listOf(listOf("a", a, "todo"), listOf(7L, b, null)), kv("getAllRows"))
        assertEquals(listOf("id", "data", "kind"), kv("getColList"))
        assertEquals(listOf("id", "data", "kind"), (plug("getMetadata") as Map<*, *>)["notes"])
        assertEquals(listOf("todo"), db.selectRow("notes", "kind Is Not Null")!!.drop(2))
        kv("del", "id" to 7)
        assertNull(db.get("notes", 7))
        kv("delAll")
        assertEquals(emptyList<Any>(), kv("getAll"))
        kv("dropTable")
        assertFalse((plug("getMetadata") as Map<*, *>).containsKey("notes"))
    }

    @Test // job 26: parameters keep their types in execute, are bound as text in retrieve; one transaction across calls
    fun sqlAndTransaction() {
        sql("execute", "Create Table pets (id Integer Primary Key, name Text, age Integer)")
        // The transaction stays open across the separate execute calls below until commitTxn, as
        // inTransaction shows on both sides.
        plug("beginTxn")
        sql("execute", "Insert Into pets Values (?, ?, ?)", 1, "rex", 3)
        sql("execute", "Insert Into pets Values (?, ?, ?)", 2, "tom", 5.5)
        assertTrue(db.writableDatabase.inTransaction())
        plug("commitTxn")
        assertFalse(db.writableDatabase.inTransaction())
        // execute kept 5.5 as a real, so it comes back unchanged; rex at 3 is not above 4.
        assertEquals(listOf(hashMapOf("name" to "tom", "age" to 5.5)), sql("retrieve", "Select name, age From pets Where age > ?", 4))
        assertEquals(listOf(listOf(1L, "rex")), sql("retrieveRows", "Select id, name From pets Where name = ?", "rex"))
        // A null parameter binds as SQL NULL, so ifnull returns its second argument.
        assertEquals(listOf(listOf("none")), sql("retrieveRows", "Select ifnull(?, 'none')", null))
    }

    @Test // job 27: inst id's length, inst id, then a counter per prefix
    fun uniqueSeq() {
        uncache("instId")
        plug("put", "tname" to "settings", "id" to "instance", "data" to hashMapOf("inst_id" to 42))
        // 2421 is the length 2 of "42", then 42, then counter 1 for prefix p; the next call gives
        // counter 2, so 2422.
        assertEquals(2421L, plug("uniqueSeq", "prefix" to "p"))
        assertEquals(2422L, plug("uniqueSeq", "prefix" to "p"))
        // Counters are kept per prefix, so q starts again at 1.
        assertEquals(2421L, plug("uniqueSeq", "prefix" to "q"))
        assertEquals(2L, db.get("seq", "p"))
    }

    @Test // packed values come back, Long as Int; integer columns default to 0
    fun rowsSaveAndReadBack() {
        PsItemRow().apply { id = 11; ts = 100; acctId = 2; title = "t"; ext = "a" }.save(db)
        val item = PsItemRow.query(db, "where ts = ?", arrayOf("100")).single()
        // The key is built from id and ext as "11.a", and the time that was never set reads back
        // as null.
        assertEquals(listOf(11, 2, "t", "11.a", null), listOf(item.id, item.acctId, item.title, item.key, item.time))
        assertEquals(100, PsItemRow.findById(db, 11)!!.ts)

        db.execute("Insert Into ps_fldr(id, ts, data) Values (?, ?, ?)", 3, 50, Codec.encodeText(arrayListOf(8)))
        // id 3, then 0 for an integer column the insert left unset, ts 50, the 8 decoded from
        // data, then null.
        assertEquals(listOf(3, 0, 50, 8, null), FolderRecord.findById(db, 3)!!.data.take(5))

        ItemRecord().apply { fldrId = 3; itmId = 11; ts = 7; subFldrId = 9 }.save(db)
        val link = ItemRecord.findOne(db, 3, 11)!!
        assertEquals(listOf(7, 9, null), listOf(link.ts, link.subFldrId, link.trailingValue))

        db.execute("Insert Into psd_fldr(id, dnld_flg) Values (?, ?)", 4, 1)
        // The row found by its flag is saved again with dnldTs 99, and findById sees the change on
        // the same id 4.
        PsdFolderRow.query(db, "Where dnld_flg >= 1").single().apply { dnldTs = 99 }.save(db)
        val folder = PsdFolderRow.findById(db, 4)!!
        assertEquals(listOf(1, 0, 99), listOf(folder.dnldFlg, folder.status, folder.dnldTs))

        // setSeq puts 3 at index 4 of the row's data, where data[4] reads it back.
        PsdItemRow().apply { id = 5; openTs = 10; path = "/p"; rev = 2; setSeq(3) }.save(db)
        val psd = PsdItemRow.query(db, "Where open_ts > 0").single()
        assertEquals(listOf(5, "/p", 2, 3), listOf(psd.id, psd.path, psd.rev, psd.data[4]))
    }

    @Test // getUsrKey by e-mail (quoted) or id, column 3 of gusr; getAcctId is the first of acct_ids, cached
    fun userKeyAndAccount() {
        db.execute("Insert Into gusr(id, usr_key) Values (?, ?)", 9, "bob_x")
        // The e-mail form and the id 9 both find the row whose usr_key is bob_x.
        assertEquals("bob_x", AppUtils.getUsrKey(db, "bob.x@gmail.com"))
        assertEquals("bob_x", AppUtils.getUsrKey(db, 9))
        // An apostrophe in the address gives null rather than an SQL error.
        assertNull(AppUtils.getUsrKey(db, "o'neil@x.org"))
        uncache("acctId")
        assertEquals(0, AppUtils.getAcctId(db))
        db.put("settings", "acct_ids", arrayListOf(5, 6))
        assertEquals(5, AppUtils.getAcctId(db))
        db.put("settings", "acct_ids", arrayListOf(6))
        // Still 5: the id was cached by the previous call, so the newer list is not read.
        assertEquals(5, AppUtils.getAcctId(db))
    }
}
