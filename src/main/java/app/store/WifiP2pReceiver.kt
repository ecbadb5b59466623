/*
 * Listens for Wi-Fi Direct broadcasts and copies their values into the plugin's state fields.
 * register subscribes the receiver on the plugin's activity to the state, peers, discovery,
 * connection and this-device actions. onReceive writes each broadcast's values onto plug and calls
 * sendState. Peer lists and connection details are fetched through asynchronous WifiP2pManager
 * callbacks.
 */
package app.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

class WifiP2pReceiver(private var plug: P2pPlugin)
    : BroadcastReceiver()
{
    /**
     * Uses the plugin's activity as the registering context, so that activity must exist before
     * this runs.
     */
    fun register(): Result {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        plug.activity.registerReceiver(this, intentFilter)
        return Result.success()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = plug.getManager()
        val channel = plug.getP2pChannel()
        when(intent.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra reads as -1, which counts as disabled.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                plug.p2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                plug.sendState()
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                // The intent does not carry the peer list, so it is requested here and passed to
                // updateDevices when the callback runs.
                manager.requestPeers(channel) { peers ->
                    plug.updateDevices(peers.deviceList)
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                // The !! throws if the broadcast has no network info.
                val networkInfo = intent.getParcelableExtra<NetworkInfo?>(WifiP2pManager.EXTRA_NETWORK_INFO)!!
                if (networkInfo.isConnected) {
                    // Connection details arrive in an async callback, so the sendState below can
                    // run before the group owner fields are updated; the callback sends them again.
                    manager.requestConnectionInfo(channel) { wifiP2pInfo ->
                        if (wifiP2pInfo.groupFormed) {
                            plug.groupOwnerAddress = wifiP2pInfo.groupOwnerAddress.hostAddress
                            plug.isGroupOwner = wifiP2pInfo.isGroupOwner
                        }
                        else {
                            plug.groupOwnerAddress = null
                            plug.isGroupOwner = false
                        }
                        plug.sendState()
                    }
                }
                else {
                    // A lost connection clears the group owner fields at once, before the
                    // sendState below.
                    plug.groupOwnerAddress = null
                    plug.isGroupOwner = false
                }
                plug.sendState()
            }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                val wifiP2pDevice = intent.getParcelableExtra<WifiP2pDevice?>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)!!
                plug.deviceName = wifiP2pDevice.deviceName
                plug.deviceAddress = wifiP2pDevice.deviceAddress
                // isGroupOwner is also set here from the device, so whichever broadcast arrives
                // last decides its value.
                plug.isGroupOwner = wifiP2pDevice.isGroupOwner
                plug.sendState()
            }
            WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                // A missing extra gives 10000, which is logged as Stopped, like any value other
                // than DISCOVERY_STARTED. Discovery changes are only logged and are never sent to
                // plug.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000)
                AppUtils.logError("DiscoveryState " + (if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) "Started" else "Stopped"))
            }
        }
    }
}
