// Stand-in for the device's Wi-Fi P2P service (test and example side only): nearby peers and their
// DNS-SD service records that a run sets, answering discovery, the service listeners and the
// local-service calls as the platform does, and dropping a removed group. Robolectric's own shadow
// keeps the calls it answers.
package standin

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class NearbyPeers : ShadowWifiP2pManager() {
    /** A peer, and its DNS-SD service when instanceName is set. */
    class Peer(val device: WifiP2pDevice, val instanceName: String? = null,
               val registrationType: String? = null, val txtRecord: Map<String, String> = mapOf())

    companion object {
        val peers = ArrayList<Peer>()
        val localServices = ArrayList<WifiP2pServiceInfo>()
        val serviceRequests = ArrayList<WifiP2pServiceRequest>()

        fun device(name: String, address: String, status: Int = WifiP2pDevice.AVAILABLE) = WifiP2pDevice().apply {
            deviceName = name
            deviceAddress = address
            this.status = status
        }
    }

    private var serviceListener: WifiP2pManager.DnsSdServiceResponseListener? = null
    private var txtListener: WifiP2pManager.DnsSdTxtRecordListener? = null

    private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = post { listener?.onSuccess() }

    @Implementation
    protected fun requestPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) =
        post { listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(peers.map { it.device }))) }

    @Implementation
    protected fun setDnsSdResponseListeners(c: WifiP2pManager.Channel, servListener: WifiP2pManager.DnsSdServiceResponseListener?,
                                            txtRecordListener: WifiP2pManager.DnsSdTxtRecordListener?) {
        serviceListener = servListener
        txtListener = txtRecordListener
    }

    @Implementation
    protected fun discoverServices(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = post {
        // Success is reported even with no service request added, unlike the platform, which fails
        // with NO_SERVICE_REQUESTS; every named peer then answers at once, whatever was requested.
        listener?.onSuccess()
        if (serviceRequests.isNotEmpty()) for (peer in peers) {
            val name = peer.instanceName ?: continue
            serviceListener?.onDnsSdServiceAvailable(name, "${peer.registrationType}.local.", peer.device)
            txtListener?.onDnsSdTxtRecordAvailable("$name.${peer.registrationType}.local.", peer.txtRecord, peer.device)
        }
    }

    @Implementation
    protected fun addServiceRequest(c: WifiP2pManager.Channel, req: WifiP2pServiceRequest, listener: WifiP2pManager.ActionListener?) =
        post { serviceRequests.add(req); listener?.onSuccess() }

    @Implementation
    protected fun clearLocalServices(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) =
        post { localServices.clear(); listener?.onSuccess() }

    @Implementation
    protected fun addLocalService(c: WifiP2pManager.Channel, info: WifiP2pServiceInfo, listener: WifiP2pManager.ActionListener?) =
        post { localServices.add(info); listener?.onSuccess() }

    /** As the platform does, a removed group leaves the channel with no group and no connection. */
    @Implementation
    override fun removeGroup(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        setGroupInfo(c, null)
        setConnectionInfo(c, WifiP2pInfo())
        super.removeGroup(c, listener)
    }
}
