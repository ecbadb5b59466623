package app.store

import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CodecTest {
    /**
     * A round trip through encode and decodeValue.
     */
    private fun rt(v: Any?) = Codec.decodeValue(Codec.encode(v))

    @Test
    fun valuesBothWays() {
        for (v in listOf(null, true, false, "Plain table text 09_,", "Ab1 ", "ascii-only! {x}", "héllo € 中文 😀", 0L, 7L, -7L,
                255L, 256L, 65536L, Long.MAX_VALUE, -Long.MAX_VALUE, 0.5, -123.45, 1.0E-10, 12345.6789, -0.001,
                Date(1700000000123), Date(-86400001), hashMapOf("a" to 1L, "b" to arrayListOf("x", 2L, hashMapOf("c" to false))),
                HashMap<String, Any>(), ArrayList<Any>()))
            // Each value must come back equal, including Long.MAX_VALUE, non-ASCII text and dates
            // before 1970.
            assertEquals(v, rt(v))
        // Int and whole decimals come back as Long, Float and arrays as the values they hold
        assertEquals(listOf(3L, 2L, -7L, 1.5, listOf(1L, "z")),
            rt(arrayListOf(3, 2.0, -7.0, 1.5f, arrayOf(1, "z"))))
        assertEquals(9L, rt(object : ValueWrapper<Int> { override fun value() = 9 }))
        // empty strings and nulls go as null: a map leaves them out
        assertEquals(null, rt(""))
        assertEquals(hashMapOf("k" to "v"), rt(hashMapOf("k" to "v", "e" to "", "n" to null)))
        // keys come back as text: an empty key, a number key
        assertEquals(hashMapOf("" to 1L, "5" to "x"), rt(hashMapOf("" to 1L, 5 to "x")))
        // text and hex forms
        val m = hashMapOf("id" to 12L, "name" to "Zoë", "tags" to arrayListOf("a b", -2.25))
        assertEquals(m, Codec.decode(Codec.encodeText(m)))
        assertEquals(m, Codec.decodeHex(Codec.encodeHex(m)))
        // 1.0E-10 round-trips, but 1.0E-11 throws. So does a type Codec does not know.
        assertThrows(Error::class.java) { Codec.encode(1.0E-11) }
        assertThrows(Error::class.java) { Codec.encode(Any()) }
    }

    @Test
    fun sizesAtLengthByteBounds() {
        // size in the tag up to 7, then one byte up to 250, 251 + byte to 255, 252 + 2 bytes, 253 + 3 bytes
        for ((n, head) in listOf(7 to 1, 8 to 2, 250 to 2, 251 to 3, 255 to 3, 256 to 4, 65535 to 4, 65536 to 5)) {
            val bytes = ByteArray(n) { (it * 7).toByte() }
            val enc = Codec.encode(bytes)
            // The bytes plus the tag and length bytes, e.g. 250 bytes encode to 252 and 256 to
            // 260.
            assertEquals(n + head, enc.size)
            assertArrayEquals(bytes, Codec.decodeValue(enc) as ByteArray)
            // "é" is two UTF-8 bytes, so the string is n bytes long, e.g. 251 gives 125 "é" and
            // one "x".
            val s = "é".repeat(n / 2) + "x".repeat(n % 2)
            assertEquals(s, rt(s))
            val list = List(n) { it.toLong() }
            assertEquals(list, rt(list))
        }
        // Input cut short throws instead of giving partial bytes.
        assertThrows(Error::class.java) { Codec.decodeValue(Codec.encode(ByteArray(300)).copyOf(200)) }
    }
}
