package app.store

import org.junit.Assert.assertEquals
import org.junit.Test

class DbPluginTest : AppTest() {
    @Test
    fun tableValueRoundTrip() {
        ok("DbPlugin", "createTable", mapOf("tname" to "notes", "extraCols" to arrayListOf("kind")))
        ok("DbPlugin", "put", mapOf("tname" to "notes", "id" to "n1", "data" to hashMapOf("kind" to "memo", "n" to 3)))
        assertEquals(hashMapOf("kind" to "memo", "n" to 3L), ok("DbPlugin", "get", mapOf("tname" to "notes", "id" to "n1")))
    }
}
