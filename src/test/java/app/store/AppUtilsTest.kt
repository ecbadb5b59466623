/*
 * Checks AppUtils helpers directly, without starting the app: URLs with query parameters, media
 * types from file extensions, keys from emails, and JSON converted to maps and back.
 */
package app.store

import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun urlsMediaTypesAndKeys() {
        assertEquals("http://h/p", AppUtils.buildUrl("http://h/p", null))
        assertEquals("http://h/p?q=a+b%26c", AppUtils.buildUrl("http://h/p", hashMapOf("q" to "a b&c")))
        // A URL that already has a query gets the new parameter after &, and the Int 2 is written
        // as text.
        assertEquals("http://h/p?x=1&n=2", AppUtils.buildUrl("http://h/p?x=1", hashMapOf("n" to 2)))
        // Case is ignored; a.tar.gz and a name with no extension both give 0.
        assertEquals(listOf(1, 2, 3, 6, 0, 0),
            listOf("a.JPG", "b.flac", "/d/c.3gp", "d.pdf", "a.tar.gz", "noext").map { AppUtils.getMediaType(it) })
        // A gmail.com address keeps only the part before @; other domains stay, with ., - and @
        // turned into _.
        assertEquals("john_doe", AppUtils.emailToKey("john.doe@gmail.com"))
        assertEquals("a_b_c_x_org", AppUtils.emailToKey("a.b-c@x.org"))
    }

    @Test
    fun jsonDateKeys() {
        // Only date-named keys become Dates, also inside list items; the same text under name
        // stays a string, and a non-date value stays text.
        val map = AppUtils.jsonObjectToMap(JSONObject("""{"modifiedTime": "2024-01-02T03:04:05Z", "name": "2024-01-02T03:04:05Z",
            "items": [{"lastModifiedDateTime": "2024-01-02T03:04:05.678Z", "n": 1}], "f": {"server_modified": "x"}}"""))
        assertEquals(hashMapOf("modifiedTime" to Date(1704164645000), "name" to "2024-01-02T03:04:05Z",
            "items" to arrayListOf(hashMapOf("lastModifiedDateTime" to Date(1704164645678), "n" to 1)),
            "f" to hashMapOf("server_modified" to "x")), map)
    }

    @Test
    fun jsonOfNestedLists() {
        assertEquals("""{"a":[{"b":1},[2,"c"]]}""",
            AppUtils.mapToJsonString(hashMapOf("a" to arrayListOf(hashMapOf("b" to 1), arrayListOf(2, "c")))))
    }
}
