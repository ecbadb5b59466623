/*
 * Holds one device's name, address, flags, status and optional hex payload, and flattens them into
 * a string-keyed map.
 */
package app.store

import java.util.HashMap

data class Device(
    private val deviceName: String,
    private val deviceAddress: String,
    private val isGroupOwner: Boolean,
    private val isServiceDiscoveryCapable: Boolean,
    private val status: Int,
    val hexData: String?
) {

    fun toMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map["deviceName"] = deviceName
        map["deviceAddress"] = deviceAddress
        map["isGroupOwner"] = isGroupOwner
        map["isServiceDiscoveryCapable"] = isServiceDiscoveryCapable
        map["status"] = status
        // The hexData key is added only when hexData is non-null, and its value is the decoded
        // payload; a null result from Codec.decodeHex throws here.
        hexData?.let { map["hexData"] = Codec.decodeHex(it)!! }
        return map
    }
}
