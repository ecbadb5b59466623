/*
 * Exposes a Database to Dart over a Flutter method channel. initialize registers each handler, and
 * each handler then reads named arguments from the MethodCall, forwards them to one Database
 * operation and answers through replyValue, with or without a return value. The required arguments
 * are tname, id, data, sql and param. If one of them is missing, its `!!` throws a
 * NullPointerException before the database is touched. beginTxn and commitTxn keep no state of
 * their own, so the caller pairs them across separate channel calls.
 */
package app.store

import android.database.sqlite.SQLiteDatabase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DbPlugin(private val db: Database) : BasePlugin("DbPlugin") {

    override fun initialize() {
        // A handler is reachable from the channel only if it is registered in this list.
        registerMethod(::createTable)
        registerMethod(::dropTable)
        registerMethod(::exists)
        registerMethod(::get)
        registerMethod(::getAllRows)
        registerMethod(::getAll)
        registerMethod(::getAllAsMap)
        registerMethod(::add)
        registerMethod(::put)
        registerMethod(::del)
        registerMethod(::delAll)
        registerMethod(::execute)
        registerMethod(::retrieve)
        registerMethod(::retrieveRows)
        registerMethod(::uniqueSeq)
        registerMethod(::getMetadata)
        registerMethod(::getColList)
        registerMethod(::beginTxn)
        registerMethod(::commitTxn)
    }

    fun add(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        val id: Any = call.argument("id")!!
        // data arrives as a map from column names to values, as the channel codec decoded them.
        val data: HashMap<String, Any> = call.argument("data")!!

        db.add(tname, id, data)
        replyValue(result)
    }

    fun beginTxn(call: MethodCall, result: MethodChannel.Result) {
        // The transaction is opened here and stays open across later channel calls until commitTxn
        // is called.
        db.beginTxn()
        replyValue(result)
    }

    fun commitTxn(call: MethodCall, result: MethodChannel.Result) {
        db.commitTxn()
        replyValue(result)
    }

    fun createTable(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        // extraCols is optional: when it is absent, null is passed on instead of an empty array.
        val extraCols: List<String>? = call.argument("extraCols")

        db.createTable(tname, extraCols?.toTypedArray())
        replyValue(result)
    }

    fun del(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        val id: Any = call.argument("id")!!

        db.delete(tname, id)
        replyValue(result)
    }

    fun delAll(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        db.delAll(tname)
        replyValue(result)
    }

    fun dropTable(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        db.dropTable(tname)
        replyValue(result)
    }

    fun execute(call: MethodCall, result: MethodChannel.Result) {
        val sql: String = call.argument("sql")!!
        val param: List<Any?> = call.argument("param")!!
        // execute skips the Database helper methods and runs the statement directly on the
        // writable SQLiteDatabase, binding each parameter with its decoded type rather than as a
        // string.
        val writeDB: SQLiteDatabase = db.writableDatabase

        // execute
        writeDB.execSQL(sql, param.toTypedArray())
        replyValue(result)
    }

    fun exists(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        val id: Any = call.argument("id")!!

        // The Boolean-like answer from db.exists is sent back as the reply value.
        replyValue(result, db.exists(tname, id))
    }

    fun get(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        val id: Any = call.argument("id")!!

        replyValue(result, db.get(tname, id))
    }

    fun getAll(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        replyValue(result, db.getAll(tname))
    }

    fun getAllAsMap(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        replyValue(result, db.getAllAsMap(tname))
    }

    fun getAllRows(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        replyValue(result, db.getAllRows(tname))
    }

    fun getColList(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!

        replyValue(result, db.getColList(tname))
    }

    fun getMetadata(call: MethodCall, result: MethodChannel.Result) {
        // getMetadata reads no arguments, so any arguments in the call are ignored.
        replyValue(result, db.getMetadata())
    }

    fun put(call: MethodCall, result: MethodChannel.Result) {
        val tname: String = call.argument("tname")!!
        val id: Any = call.argument("id")!!
        val data: HashMap<String, Any> = call.argument("data")!!

        // put takes the same three arguments as add and differs only in the Database method it
        // calls.
        db.put(tname, id, data)
        replyValue(result)
    }

    fun retrieve(call: MethodCall, result: MethodChannel.Result) {
        val sql: String = call.argument("sql")!!
        val param: List<Any?> = call.argument("param")!!
        // Each parameter is turned into its string form and a null stays null, so [5, null, "a"]
        // becomes ["5", null, "a"] before db.retrieve binds it.
        val args: Array<String?> = Array(param.size) { param[it]?.toString() }

        replyValue(result, db.retrieve(sql, args))
    }

    fun retrieveRows(call: MethodCall, result: MethodChannel.Result) {
        val sql: String = call.argument("sql")!!
        val param: List<Any?> = call.argument("param")!!
        // The conversion is the same as in retrieve; only the Database method that receives the
        // strings differs.
        val args: Array<String?> = Array(param.size) { param[it]?.toString() }

        replyValue(result, db.retrieveRows(sql, args))
    }

    fun uniqueSeq(call: MethodCall, result: MethodChannel.Result) {
        // Unlike every other argument in this class, a missing prefix is not an error, because a
        // default is used instead of `!!`.
        val prefix: String = call.argument("prefix") ?: ""

        // The reply is the id string built by AppUtils.makeRowId from the prefix, and no table
        // name is involved.
        replyValue(result, AppUtils.makeRowId(database, prefix))
    }
}
