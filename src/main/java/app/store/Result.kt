/*
 * Carries an outcome code with an optional message and payload, and turns it into a map keyed rc,
 * msg and data, or into bytes via Codec.encode; the factory uses codes 0, 1, -1 and -2.
 */
package app.store

import java.util.HashMap

class Result @JvmOverloads constructor(
    val code: Int, val message: String?, val data: Any? = null
) {

    fun toMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map["rc"] = code
        // Null message or data is omitted from the map, not stored.
        if (message != null) {
            map["msg"] = message
        }
        if (data != null) {
            map["data"] = data
        }
        return map
    }

    fun toBytes(): ByteArray {
        return Codec.encode(toMap())
    }

    /**
     * Only code 0 counts, so a warning (1) is not a success.
     */
    fun isSuccess(): Boolean {
        return code == 0
    }

    companion object Factory {
        fun success(): Result {
            return Result(0, null, null)
        }

        fun successWithData(data: Any?): Result {
            return Result(0, null, data)
        }

        fun warning(message: String?): Result {
            return Result(1, message, null)
        }

        fun error(message: String?): Result {
            return Result(-1, message, null)
        }

        fun fromThrowable(e: Throwable): Result {
            return Result(-2, AppUtils.stackTraceToString(e))
        }
    }
}
