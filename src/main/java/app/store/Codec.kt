/*
 * Serializes nulls, strings, numbers, booleans, dates, lists, arrays, maps and byte arrays into a
 * compact tagged byte format and reads them back, optionally packed into 7-bit characters or hex.
 * The companion's encode runs writeValue on a fresh growing buffer and copies out the used prefix,
 * while decodeValue wraps an existing array and walks it with readValue. Each value starts with a
 * tag byte whose upper five bits hold the type and whose low three bits hold a size of 1 to 7, or
 * 0 when the size follows in extra bytes. One cursor, pos, is shared by every read and write
 * helper; the read helpers only peek, so callers advance it themselves. ASCII strings are squeezed
 * further to 7 or 6 bits per character by the companion's bit and table packers.
 */
package app.store

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.Arrays
import java.util.Date
import kotlin.math.max

/**
 * Serves either encoding or decoding: encode starts from the default 32-byte array and grows it,
 * while decode passes the input array, which is then read in place.
 */
class Codec(
    private var buffer: ByteArray = ByteArray(32),
) {
    /**
     * Next byte to read or write; on the write side it also equals the number of bytes produced so
     * far.
     */
    private var pos = 0

    /**
     * Returns only the first pos bytes, so spare capacity left by ensureCapacity growth is
     * dropped.
     */
    fun toByteArray() = Arrays.copyOf(buffer, pos)

    /**
     * readType peeks at the tag without moving pos; each branch then consumes the tag itself,
     * either by pos++ for tag-only types or through readSize, which takes the low three bits and
     * steps past the tag.
     */
    fun readValue(): Any? = when (val type = readType()) {
        TYPE_NULL -> { pos++; null }
        TYPE_TEXT, TYPE_BITS, TYPE_TABLE -> {
            val size = readSize()
            // The size counts bytes here, so it must fit in what is left of the buffer.
            requireAvailable(size)
            val bytes = ByteArray(size)
            System.arraycopy(buffer, pos, bytes, 0, size)
            pos += size
            // Text, bit-packed and table strings share the length-prefixed layout and differ only
            // in how the payload is turned back into a String.
            when (type) {
                TYPE_TEXT -> CodecUtils.decodeCodePoints(bytes)
                TYPE_BITS -> CodecUtils.packBits(bytes, 2)
                else -> CodecUtils.packTable(bytes)
            }
        }
        TYPE_DATETIME, TYPE_DATETIME_NEG -> Date(readNumber(type).toLong())
        // The writer stores true as inline size 1 and false as size 2, so any other size reads as
        // false.
        TYPE_BOOL -> readSize() == 1
        TYPE_INT, TYPE_NUMBER, TYPE_INT_NEG, TYPE_NUMBER_NEG -> readNumber(type)
        TYPE_OBJECT -> {
            val size = readSize()
            // Here the size is an entry count, not bytes; each key and value takes at least a tag
            // byte, so a count larger than the remaining bytes cannot be valid input.
            requireAvailable(size)
            HashMap<String, Any?>().also { values ->
                for (i in 1..size) {
                    // An empty-string key is written as TYPE_NULL and a non-string key as its own
                    // type, so keys are read back as their text, "" for null.
                    val k = readValue()?.toString() ?: ""
                    val v = readValue()
                    // Entries whose value decodes to null, including empty strings, are left out
                    // of the map.
                    if (v != null) values[k] = v
                }
            }
        }
        // Empty containers have their own tag types, so they cost a single byte with no size.
        TYPE_OBJECT_EMPTY -> { pos++; HashMap<String, Any>() }
        TYPE_ARRAY -> {
            val size = readSize()
            requireAvailable(size)
            ArrayList<Any?>().also { values ->
                for (i in 1..size) values.add(readValue())
            }
        }
        TYPE_ARRAY_EMPTY -> { pos++; ArrayList<Any>() }
        TYPE_BYTES -> {
            val size = readSize()
            requireAvailable(size)
            buffer.copyOfRange(pos, pos + size).also { pos += size }
        }
        else -> {
            AppUtils.logError("Invalid type $type")
            throw Error("Invalid type $type")
        }
    }

    private fun writeByte(i: Int) {
        ensureCapacity(1)
        buffer[pos++] = ((i) and 0xFF).toByte()
    }
    private fun writeBytes(bytes: ByteArray) {
        ensureCapacity(bytes.size)
        System.arraycopy(bytes, 0, buffer, pos, bytes.size)
        pos += bytes.size
    }
    private fun ensureCapacity(need: Int) {
        val requiredCapacity = pos + need
        if (buffer.size >= requiredCapacity) return
        buffer = Arrays.copyOf(
            buffer, max(
                (buffer.size * MULTIPLIER_BUFFER_SIZE).toInt(), requiredCapacity
            )
        )
    }
    /**
     * Peeks at pos without advancing; callers move pos on their own, which is why most calls are
     * followed by pos++.
     */
    private fun readByte(): Int {
        requireAvailable(1)
        return buffer[pos].toInt() and 0xFF
    }

    private fun requireAvailable(size: Int) {
        // Negative sizes are refused as well, so a corrupted size cannot produce a negative array
        // length or a read before pos.
        if (size < 0 || size > buffer.size - pos) throw Error("Size $size exceeds input at $pos")
    }

    /**
     * After the tag comes an optional decimal-places byte for the NUMBER types, then the magnitude
     * as big-endian bytes. For example, tag 41 (type 5, size 1), then 1, then 125 reads as 125
     * divided by 10, giving 12.5. Integer and date types return a Long with the sign taken from
     * their type; NUMBER types return a Double.
     */
    private fun readNumber(type: Int): Number {
        val byteLength = readSize()
        val decimalPlaces = if (type == TYPE_NUMBER || type == TYPE_NUMBER_NEG) readByte().also { pos++ } else 0
        var value = 0L
        for (j in byteLength - 1 downTo 0) {
            value = value or (readByte().toLong() shl (8 * j)); pos++
        }
        // NUMBER_NEG is not negated here but after the division below.
        if (type == TYPE_INT_NEG || type == TYPE_DATETIME_NEG) value = -value
        if (type == TYPE_DATETIME || type == TYPE_INT || type == TYPE_INT_NEG || type == TYPE_DATETIME_NEG) return value
        var number = value.toDouble()
        if ((type == TYPE_NUMBER || type == TYPE_NUMBER_NEG) && decimalPlaces > 0) {
            var decimals = 1L
            for (j in 1..decimalPlaces) decimals *= 10
            number /= decimals.toDouble()
        }
        if (type == TYPE_NUMBER_NEG) number = -number
        return number
    }

    /**
     * Low bits 1 to 7 are the size itself; 0 means the next byte is either the size (up to 250) or
     * a marker 251, 252 or 253 followed by one, two or three big-endian size bytes. For example,
     * 300 is stored as a tag with low bits 0, then 252, 1, 44.
     */
    private fun readSize(): Int {
        val byteLength = readByte() and 7; pos++
        if (byteLength != 0) return byteLength
        val type = readByte(); pos++
        if (type <= 250) return type
        val byteLength2: Int; val addPos: Int
        when (type) {
            251 -> { byteLength2 = readByte(); addPos = pos + 1 }
            // Only the first byte goes through readByte, so the range check must also cover the
            // extra bytes read straight from buffer.
            252 -> { requireAvailable(2); byteLength2 = (readByte() shl 8) or (buffer[pos + 1].toInt() and 0xFF); addPos = pos + 2 }
            253 -> { requireAvailable(3); byteLength2 = (readByte() shl 16) or ((buffer[pos + 1].toInt() and 0xFF) shl 8) or (buffer[pos + 2].toInt() and 0xFF); addPos = pos + 3 }
            else -> throw Error("Error at readSize $type")
        }
        pos = addPos
        return byteLength2
    }

    /**
     * The upper five bits of the tag byte give type codes 0 to 31.
     */
    private fun readType() = readByte() shr 3

    /**
     * Dates are stored as epoch milliseconds, with the sign moved into the type so the stored
     * magnitude stays positive.
     */
    private fun writeDate(value: Date) {
        val time = value.time
        if (time >= 0) writeInteger(time, 0, TYPE_DATETIME)
        else writeInteger(-1 * time, 0, TYPE_DATETIME_NEG)
    }

    /**
     * Dispatches on runtime type; Lists and object arrays both become TYPE_ARRAY and read back as
     * ArrayList, and map keys go through writeValue like any value, so the reader turns them back
     * into text.
     */
    private fun writeValue(value: Any?) {
        var x = value
        when (x) {
            null -> writeTag(TYPE_NULL)
            is ValueWrapper<*> -> writeValue(x.value())
            is String -> {
                // An empty string is written as a bare null tag, so it decodes as null rather than
                // as an empty string.
                if (x == "") writeTag(TYPE_NULL) else {
                    val type = CodecUtils.classifyString(x)
                    val bytes = when (type) {
                        TYPE_BITS -> CodecUtils.unpackBits(x, 2)
                        TYPE_TABLE -> CodecUtils.unpackTable(x)
                        else -> CodecUtils.encodeCodePoints(x)
                    }
                    // writeSize must come right after writeTag, because sizes 1 to 7 are ORed into
                    // the tag byte at pos - 1.
                    writeTag(type)
                    writeSize(bytes.size)
                    writeBytes(bytes)
                }
            }
            is Number -> writeNumber(x)
            is Boolean -> { writeTag(TYPE_BOOL); writeSize(if (x) 1 else 2) }
            is Date -> writeDate(x)
            is List<*> ->
                if (x.size == 0) writeTag(TYPE_ARRAY_EMPTY) else {
                    writeTag(TYPE_ARRAY)
                    writeSize(x.size)
                    for (i in x) writeValue(i)
                }
            is Array<*> ->
                if (x.size == 0) writeTag(TYPE_ARRAY_EMPTY) else {
                    writeTag(TYPE_ARRAY)
                    writeSize(x.size)
                    for (i in x) writeValue(i)
                }
            is Map<*, *> ->
                if (x.size == 0) writeTag(TYPE_OBJECT_EMPTY) else {
                    writeTag(TYPE_OBJECT)
                    writeSize(x.size)
                    for (kvp in x.entries) {
                        writeValue(kvp.key)
                        writeValue(kvp.value)
                    }
                }
            is ByteArray -> { writeTag(TYPE_BYTES); writeSize(x.size); writeBytes(x) }
            else -> throw Error("Invalid type ${x.javaClass.name}")
        }
    }

    /**
     * Uses the fewest big-endian bytes that hold the magnitude, e.g. 300 takes 2 bytes, 1 and 44;
     * the decimal-places byte sits between the size and the magnitude, the order readNumber
     * expects. A length of 8 does not fit the three tag bits, so writeSize emits it as an extra
     * byte.
     */
    private fun writeInteger(value: Long, decimalPlaces: Int, type: Int) {
        val byteLength = when {
            value <= 255 -> 1
            value <= 65535 -> 2
            value <= 16777215 -> 3
            value <= 4294967295 -> 4
            value <= 1099511627775 -> 5
            value <= 281474976710655 -> 6
            value <= 72057594037927935 -> 7
            else -> 8
        }
        writeTag(type)
        writeSize(byteLength)
        if (decimalPlaces > 0) writeByte(decimalPlaces)
        for (j in byteLength - 1 downTo 0) {
            writeByte((value shr (8 * j)).toInt())
        }
    }

    /**
     * Doubles and floats go through their string form, so 0.1 becomes unscaled 1 with scale 1
     * rather than a long binary expansion; a scale from 0 to 10 picks the power of ten that makes
     * the value whole. Other Number types are written through toLong with no decimal places.
     */
    private fun writeNumber(value: Number) {
        var number = when (value) {
            is Double -> BigDecimal(value.toString())
            is Float -> BigDecimal(value.toString())
            is BigDecimal -> value
            else -> null
        }
        var decimalPlaces = 0
        if (number != null) {
            // Dropping trailing zeros keeps the scale minimal, so 2.50 is written as 25 with one
            // decimal place.
            number = number.stripTrailingZeros()
            decimalPlaces = number.scale()
            number = number.multiply(
                BigDecimal(
                    when (decimalPlaces) {
                        0 -> 1L
                        1 -> 10L
                        2 -> 100L
                        3 -> 1000L
                        4 -> 10000L
                        5 -> 100000L
                        6 -> 1000000L
                        7 -> 10000000L
                        8 -> 100000000L
                        9 -> 1000000000L
                        10 -> 10000000000L
                        else -> throw Error("Invalid decimalPlaces $decimalPlaces")
                    }
                )
            )
        }
        var newValue: Long = number?.toLong() ?: value.toLong()
        var type = TYPE_INT
        // The magnitude is stored unsigned and the sign goes into the type: INT becomes INT_NEG
        // and, with decimals, NUMBER_NEG.
        if (newValue < 0) {
            type = TYPE_INT_NEG
            newValue = -newValue
        }
        if (decimalPlaces > 0) type = if (type == TYPE_INT) TYPE_NUMBER else TYPE_NUMBER_NEG
        writeInteger(newValue, decimalPlaces, type)
    }

    private fun writeSize(byteSize: Int) {
        // A zero in the tag's low bits means the size follows in the next byte
        if (byteSize in 1..7) {
            val sizeDelta = (byteSize) or (buffer[pos - 1].toInt() and 0xFF)
            buffer[pos - 1] = ((sizeDelta) and 0xFF).toByte()
        } else if (byteSize <= 250) {
            // Sizes 0 and 8 to 250 take one byte after the tag; 0 occurs for an empty byte array
            // and readSize reads it back as 0.
            writeByte(byteSize)
        } else if (byteSize <= 255) {
            // A marker is needed for 251 to 255 so those sizes are not mistaken for the markers
            // themselves.
            writeByte(251); writeByte(byteSize)
        } else if (byteSize <= 65535) {
            writeByte(252); writeByte(byteSize ushr 8); writeByte(byteSize)
        }
        else if (byteSize <= 16777215) {
            writeByte(253); writeByte(byteSize ushr 16); writeByte(byteSize ushr 8); writeByte(byteSize)
        } else throw Error("Error at writeSize $byteSize")
    }

    private fun writeTag(tag: Int) {
        writeByte(tag shl 3)
    }

    /**
     * Holds the entry points and the string packers; type codes must stay within 0..31 to fit the
     * upper five bits of a tag.
     */
    companion object CodecUtils {
        const val TYPE_NULL = 0
        const val TYPE_BOOL = 3
        const val TYPE_INT = 4
        const val TYPE_NUMBER = 5
        const val TYPE_INT_NEG = 6
        const val TYPE_NUMBER_NEG = 7
        const val TYPE_TEXT = 1
        const val TYPE_BITS = 15
        const val TYPE_ARRAY = 10
        const val TYPE_OBJECT = 11
        const val TYPE_BYTES = 14
        const val TYPE_TABLE = 16
        const val TYPE_DATETIME = 2
        const val TYPE_DATETIME_NEG = 17

        const val TYPE_ARRAY_EMPTY = 12
        const val TYPE_OBJECT_EMPTY = 13

        const val MULTIPLIER_BUFFER_SIZE = 1.25
        /**
         * Holds 64 characters, one per 6-bit value, with index 0 a space; alphabetIndex maps each
         * back and gives -1 for characters outside it.
         */
        private const val ALPHABET = " _,0123456789ABCDEFGHIJKLMNOPRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        private const val DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        private val alphabet = ALPHABET.toCharArray()
        /**
         * Sized 123 so every code up to 'z' can be looked up; classifyString checks the bound
         * before indexing.
         */
        private val alphabetIndex = IntArray(123) { -1 }
        private val digitIndex = IntArray(123)

        /**
         * Returns TYPE_TEXT as soon as any code point is 0 or above 127, or when strictAscii is
         * false; useTable being false rules out TYPE_TABLE.
         */
        private fun classifyString(str: String): Int =
            with(str) {
                var inTable = true
                for (i in 0 until length) {
                    val char = str.codePointAt(i)
                    if (!strictAscii || char == 0 || char > 127) return TYPE_TEXT
                    if (inTable && (!useTable || char >= alphabetIndex.size || alphabetIndex[char] == -1))
                        inTable = false
                }
                // Strings made only of table characters are stored as TYPE_TABLE (6 bits per char
                // via unpackTable); other ASCII strings become TYPE_BITS (7 bits per char via
                // unpackBits with encoding 2). A table string whose length is a multiple of four
                // and that ends in a space (table index 0) would lose that space as padding in
                // packTable, so it goes as TYPE_BITS too.
                if (inTable && !(length % 4 == 0 && endsWith(' '))) TYPE_TABLE else TYPE_BITS
        }

        /**
         * Each call builds a fresh Codec, so no buffer state is shared between encodings.
         */
        fun encode(value: Any?) = Codec().also { it.writeValue(value) }.toByteArray()

        fun encodeHex(value: Any?) = StringBuilder().apply {
            for (i in encode(value)) append("%02X".format(i))
        }.toString()

        /**
         * Reverses encodeText: the characters are unpacked with encoding 1, which keeps the exact
         * byte count, then decoded.
         */
        fun decode(str: String): Any? = decodeValue(unpackBits(str, 1))

        fun decodeValue(buf: ByteArray): Any? = Codec(buf).readValue()

        /**
         * The top-level value must decode to a map for the cast to succeed.
         */
        fun decodeMap(str: String): HashMap<String, Any> = decode(str) as HashMap<String, Any>

        fun decodeHex(str: String): Any? {
            val bytes = ByteArray(str.length / 2)
            // Each pair of hex digits becomes one byte, high digit first.
            for (i in str.indices step 2) bytes[i/2] = ((Character.digit(str[i], 16) shl 4) + Character.digit(str[i+1], 16)).toByte()
            return decodeValue(bytes)
        }
        fun encodeText(value: Any?) = encode(value).let { packBits(it, 1) }

        /**
         * Every 8 characters of 7 bits give back 7 bytes: at position p the character and the next
         * one are joined into 14 bits and shifted so the byte straddles them, and positions with p
         * % 8 == 7 are skipped because they only complete the previous byte. With encoding 1 the
         * last character only supplies low bits; with encoding 2 it is joined with 0 and a
         * resulting zero byte is dropped, matching packBits.
         */
        fun unpackBits(str: String, encoding: Int): ByteArray {
            val n = str.length
            val count = if (encoding == 1) n - 1 else n
            val output = ByteArrayOutputStream()
            for (p in 0 until count) {
                val b = p % 8
                if (b == 7) continue
                val c = if (p == n - 1) 0 else str.codePointAt(p + 1)
                val d = ((((str.codePointAt(p) shl 7) or c) shr (6 - b)) and 255)
                if (d == 0 && p == n - 1) break
                output.write(d)
            }
            return output.toByteArray()
        }

        /**
         * Inverse of packTable: 4 table characters of 6 bits give 3 bytes, and positions with p %
         * 4 == 3 are skipped because they only complete the previous byte; the last character is
         * joined with 0. Input must hold only alphabet characters, which classifyString ensures
         * for TYPE_TABLE.
         */
        fun unpackTable(str: String): ByteArray {
            val output = ByteArrayOutputStream()
            for (p in str.indices) {
                val b = p % 4
                if (b == 3) continue // skip % 4 == 3
                val c = alphabetIndex[str.codePointAt(p)]
                val d = if (p == str.length - 1) 0 else alphabetIndex[str.codePointAt(p + 1)]
                val x = (((c shl 6) or d) shr (4 - b * 2)) and 255
                output.write(x)
            }
            return output.toByteArray()
        }

        /**
         * Spreads each 7 bytes over 8 characters of 7 bits: at each group start the top 7 bits of
         * the byte are emitted, and each step then takes the next 7 bits across the byte boundary.
         * Byte 65 alone gives characters 32 and 64, and unpackBits with encoding 1 joins them back
         * as ((32 shl 7) or 64) shr 6 = 65. Encoding 2 omits a final zero character, which is why
         * unpackBits drops a trailing zero byte there.
         */
        fun packBits(bytes: ByteArray, encoding: Int) = StringBuilder().apply {
            for (p in bytes.indices) {
                val b = p % 7
                val c = bytes[p].toInt() and 255
                val d = if (p == bytes.size - 1) 0 else bytes[p + 1].toInt() and 255
                val x = ((c shl 8) or d)
                if (b == 0) append(((c shr 1) and 127).toChar())
                val z = (x shr (b + 2)) and 127
                if (encoding == 2 && z == 0 && p == bytes.size - 1) break
                append(z.toChar())
            }
        }.toString()

        /**
         * Spreads each 3 bytes over 4 alphabet characters of 6 bits; a final zero character is
         * dropped, which is the padding the comment in classifyString guards against.
         */
        fun packTable(bytes: ByteArray) = StringBuilder().apply {
            for (p in bytes.indices) {
                val b = p % 3
                val c = bytes[p].toInt() and 255
                val d = if (p == bytes.size - 1) 0 else bytes[p + 1].toInt() and 255
                val x = ((c shl 8) or d)
                if (b == 0) append(alphabet[(c shr 2) and 63])
                val z = (x shr (b * 2 + 4)) and 63
                if (z == 0 && p == bytes.size - 1) break
                append(alphabet[z])
            }
        }.toString()

        private fun decodeCodePoints(bytes: ByteArray): String {
            var pos = 0
            var x: Int
            var z: Int

            return StringBuilder().apply {
                while (pos < bytes.size) {
                    x = bytes[pos].toInt() and 255
                    when {
                        x <= 127 -> {
                            z = x
                            pos++
                        }
                        x <= 191 -> {
                            // A lead byte of 128..191 means a two-byte character whose low 6 bits
                            // hold the top bits; 192..223 means a three-byte one with 5 bits. This
                            // is the inverse of encodeCodePoints, not standard UTF-8.
                            z = ((x and 63) shl 8) or ((bytes[pos + 1].toInt() and 255))
                            pos += 2
                        }
                        x <= 223 -> {
                            z = ((x and 31) shl 16) or (((bytes[pos + 1].toInt() and 255) shl 8) or ((bytes[pos + 2].toInt() and 255)))
                            pos += 3
                        }
                        else -> throw Error("Out of range at encode $x")
                    }
                    appendCodePoint(z) // Unicode characters
                }
            }.toString()
        }

        /**
         * Both switches are read only by classifyString; turning either off steers strings away
         * from the packed forms.
         */
        private var strictAscii = true
        private var useTable = true

        init {
            for (i in 0 until DIGITS.length) digitIndex[DIGITS[i].code] = i
            for (i in alphabet.indices) alphabetIndex[alphabet[i].code] = i
        }

        /**
         * Code points up to 127 take one byte; those up to 16383 take two, a lead of 128 plus the
         * top 6 bits and then the low byte; larger ones take three, with a lead of 192 plus the
         * top 5 bits. For example, 233 becomes 128, 233, and decodeCodePoints rebuilds ((128 and
         * 63) shl 8) or 233 = 233.
         */
        private fun encodeCodePoints(str: String) = ByteArrayOutputStream().also { out ->
            var i: Int
            var y: Int
            with(str) {
                for (cp in codePoints().toArray()) {
                    i = cp
                    if (i > 127) {
                        y = i and 255
                        if (i <= 16383) i = ((i ushr 8) and 63) or 128
                        else if (i <= 2097151) {
                            out.write(((i ushr 16) and 31) or 192)
                            i = (i ushr 8) and 255
                        } else throw Error("Out of range at encode $i")
                        out.write(i)
                        // The low byte saved in y is written last by the shared write below.
                        i = y
                    }
                    out.write(i)
                }
            }
        }.toByteArray()
    }
}
