/*
 * Drives P2PPlugin's Wi-Fi Direct calls and broadcast receiver under Robolectric, with NearbyPeers
 * answering for the system's peers, services, connection info and group info. Each test runs
 * start() first, so the dart side listens on the deviceList stream before StartReceiver registers
 * the receiver. Every broadcast after that is handled on the main looper and checked through the
 * events the dart side records; the last event holds the merged state map. Discovery writes
 * p2p_devices rows keyed by the first item of a peer's service data, and StopReceiver stops the
 * events.
 */
package app.store

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.TYPE_WIFI_P2P
import android.net.NetworkInfo.DetailedState
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager.*
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.os.Looper
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import standin.NearbyPeers
import standin.NearbyPeers.Peer

class P2pPluginTest : AppTest() {
    /**
     * This device's identity, expected in the state map and used later as the group owner.
     */
    private val me = NearbyPeers.device("Me", "02:00:00:00:00:01")
    private val tabAddr = "02:00:00:00:00:02"
    /**
     * Tab's service data, sent hex-encoded; its first item "i2" becomes the p2p_devices row id
     * read by row(), and the whole list comes back decoded as hexData.
     */
    private val tabData = listOf("i2", "Tab", "Acme")

    private fun p2p(method: String, args: Map<String, Any?>? = null) = ok("P2PPlugin", method, args)
    /**
     * The second element of the newest dart event, which is the plugin's state map.
     */
    private fun last() = dart.events.last().second as Map<*, *>
    private fun row() = db.get("p2p_devices", "i2") as HashMap<String, Any?>

    /**
     * The listener must be added and heard on "P2PPlugin" plus its name before StartReceiver, or
     * the first broadcasts reach no listener.
     */
    private fun start() {
        p2p("AddListener", mapOf("name" to "deviceList"))
        dart.listen("P2PPlugindeviceList")
        p2p("StartReceiver")
    }

    private fun send(intent: Intent) {
        activity.sendBroadcast(intent)
        // Runs the queued receiver work so the next assert sees its event.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Also serves as a cheap broadcast that makes the plugin send its current state again.
     */
    private fun enabled() = send(Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED))

    /** Peers Tab (with the app's service) and Tv (without), found by DiscoverPeers and AddServiceRequest. */
    private fun discover() {
        // Only Tab carries the service type and a prcj_data record, so only Tab can yield a
        // p2p_devices row.
        NearbyPeers.peers += listOf(Peer(NearbyPeers.device("Tab", tabAddr), "_prcj", "_presence._tcp",
            mapOf("prcj_data" to Codec.encodeHex(tabData.toTypedArray()))), Peer(NearbyPeers.device("Tv", "02:00:00:00:00:03")))
        start()
        p2p("DiscoverPeers")
        // Peers must be found before the service request, which waits until the Tab row is
        // written.
        dart.idleUntil { dart.events.isNotEmpty() }
        p2p("AddServiceRequest")
        dart.idleUntil { db.exists("p2p_devices", "i2") }
    }

    @Test
    fun stateBroadcastsUntilStopReceiver() {
        start()
        send(Intent(WIFI_P2P_PEERS_CHANGED_ACTION)) // before any call has made the channel
        enabled()
        send(Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_DEVICE, me))
        send(Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI_P2P, 0, true, false)))
        // Four broadcasts give four events, so even the one sent before any channel existed
        // produces an event.
        assertEquals(4, dart.events.size)
        // Each broadcast adds its part: P2PEnabled from the state change, name and address from
        // this-device, isGroupOwner false from the disconnect, and an empty peer list.
        assertEquals(hashMapOf("P2PEnabled" to true, "deviceName" to "Me", "deviceAddress" to me.deviceAddress,
            "isGroupOwner" to false, "deviceList" to listOf<Any>()), last())
        p2p("StopReceiver")
        enabled()
        // After StopReceiver the same broadcast adds nothing, so the count stays 4.
        assertEquals(4, dart.events.size)
    }

    @Test
    fun discoveryAndLocalService() {
        // AddLocalService reads inst_id, model and brand from this settings row and encodes them
        // in that order.
        ok("DbPlugin", "put", mapOf("tname" to "settings", "id" to "instance",
            "data" to hashMapOf("inst_id" to "i1", "model" to "Pix", "brand" to "Gg")))
        p2p("AddLocalService")
        assertEquals(listOf(WifiP2pDnsSdServiceInfo.newInstance("_prcj", "_presence._tcp",
            mapOf("prcj_data" to Codec.encodeHex(arrayOf("i1", "Pix", "Gg"))))), NearbyPeers.localServices)
        discover()
        // The first event lists both peers, with or without a service.
        assertEquals(setOf("Tab", "Tv"), (dart.events[0].second as Map<*, *>)["deviceList"].let { l ->
            (l as List<*>).map { (it as Map<*, *>)["deviceName"] }.toSet() })
        assertEquals(hashMapOf("hexData" to tabData, "deviceName" to "Tab", "isGroupOwner" to false,
            "deviceAddress" to tabAddr), row())
        val tab = (last()["deviceList"] as List<*>).map { it as Map<*, *> }.single { it["deviceAddress"] == tabAddr }
        assertEquals(tabData, tab["hexData"])
    }

    @Test
    fun deviceSeenAgainWithoutDataKeepsItsHexData() {
        discover()
        // The extra "note" field shows whether a later write merges into the row or replaces it.
        db.put("p2p_devices", "i2", row().apply { put("note", "kept") })
        // Tab comes back renamed and without a service record.
        NearbyPeers.peers[0] = Peer(NearbyPeers.device("Tab 2", tabAddr))
        send(Intent(WIFI_P2P_PEERS_CHANGED_ACTION))
        dart.idleUntil { row()["deviceName"] == "Tab 2" }
        // hexData and the note both survive the update that brought only a new name.
        assertEquals(listOf(tabData, "kept"), listOf(row()["hexData"], row()["note"]))
        val tab = (last()["deviceList"] as List<*>).map { it as Map<*, *> }.single { it["deviceAddress"] == tabAddr }
        assertEquals(listOf("Tab 2", tabData), listOf(tab["deviceName"], tab["hexData"]))
    }

    @Test
    fun connectionAndGroup() {
        start()
        val wifi = Shadow.extract<NearbyPeers>(activity.getSystemService(Context.WIFI_P2P_SERVICE))
        // The same channel the plugin holds, so the connection and group info set below are the
        // ones it reads.
        val channel = (activity.flutterEngine.plugins.list.single { it is P2pPlugin } as P2pPlugin).getP2pChannel()
        assertNull(p2p("ConnectToDevice", mapOf("deviceAddress" to tabAddr)))
        wifi.setNextActionFailure(BUSY)
        // With the next action failing, the error message carries the failure code.
        assertEquals("connectToDevice failed. Code: $BUSY", call("P2PPlugin", "ConnectToDevice", mapOf("deviceAddress" to tabAddr))["msg"])
        wifi.setConnectionInfo(channel, WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = true; groupOwnerAddress = InetAddress.getByName("192.168.49.1") })
        p2p("RequestConnectionInfo")
        dart.idleUntil { dart.events.isNotEmpty() }
        assertEquals(listOf("192.168.49.1", true), listOf(last()["groupOwnerAddress"], last()["isGroupOwner"]))
        // connected, but no group: the receiver resets the owner fields
        wifi.setConnectionInfo(channel, WifiP2pInfo())
        send(Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI_P2P, 0, true, true)))
        enabled()
        // A connected state with no formed group clears the owner fields to null and false.
        assertEquals(listOf(null, false), listOf(last()["groupOwnerAddress"], last()["isGroupOwner"]))
        // No group info has been set yet, so the call returns null.
        assertNull(p2p("RequestGroupInfo"))
        wifi.setGroupInfo(channel, WifiP2pGroup().apply { owner = me; addClient(NearbyPeers.device("Tab", tabAddr)) })
        assertEquals(hashMapOf("ownerDeviceName" to "Me", "ownerDeviceAddress" to me.deviceAddress, "clientList" to
            listOf(hashMapOf("deviceName" to "Tab", "deviceAddress" to tabAddr, "status" to 3L))), p2p("RequestGroupInfo"))
        assertNull(p2p("RemoveGroup"))
        // After RemoveGroup, group info reads null again.
        assertNull(p2p("RequestGroupInfo"))
    }
}
