/*
 * Exposes Wi-Fi Direct operations to Flutter through the method handlers registered in initialize,
 * and pushes peer state back through the "deviceList" event sink. All handlers share one framework
 * channel, created lazily by getP2pChannel. Most handlers reply to Flutter at once, while the
 * framework callbacks finish later. Peers found by peer discovery or by DNS-SD service discovery
 * go to updateDevices, which merges them into peerMap, writes decoded TXT data into p2p_devices
 * and calls sendState. discoverServices is started only after AddServiceRequest's request is
 * accepted.
 */
package app.store

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class P2pPlugin : BasePlugin("P2PPlugin"){

    /**
     * Non-null only between StartReceiver and StopReceiver; the null checks in both keep one
     * receiver from being registered twice.
     */
    var receiver: WifiP2pReceiver? = null
    @JvmField
    var p2pChannel: WifiP2pManager.Channel? = null
    /**
     * Cached so that repeated AddServiceRequest calls reuse one request object.
     */
    var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    /**
     * Set only when clearLocalServices and then addLocalService both succeed. If clearing fails,
     * the fallback add leaves it false, so a later AddLocalService runs again.
     */
    var localServiceAdded = false

    /**
     * Read by sendState. Within this class, only RequestConnectionInfo writes isGroupOwner and
     * groupOwnerAddress.
     */
    var p2pEnabled = false
    var deviceName: String? = null
    var deviceAddress: String? = null
    var isGroupOwner = false
    var groupOwnerAddress: String? = null
    /**
     * Rows are keyed by the first decoded value of a peer's TXT data, not by device address. Two
     * addresses with the same first value therefore share a row.
     */
    lateinit var p2p_devices: TableHandle
    /**
     * Advertised as the instance name by createServiceInfo and matched by the service listener in
     * discoverServices.
     */
    private val serviceName = "_prcj"

    override fun initialize() {
        registerMethod(::StartReceiver)
        registerMethod(::StopReceiver)
        registerMethod(::DiscoverPeers)
        registerMethod(::RequestConnectionInfo)
        registerMethod(::RemoveGroup)
        registerMethod(::AddLocalService)
        registerMethod(::RequestGroupInfo)
        registerMethod(::AddServiceRequest)
        registerMethod(::ConnectToDevice)
    }

    fun AddServiceRequest(call: MethodCall, result: MethodChannel.Result){
        val manager = getManager()
        val channel = getP2pChannel()
        // A fresh request is built only when no stored request exists, and is stored for the next
        // call.
        val serviceRequest = serviceRequest ?: WifiP2pDnsSdServiceRequest.newInstance().also { this.serviceRequest = it }
        // Service discovery starts only from this success callback. The reply below is sent before
        // either callback runs, so Flutter learns neither outcome.
        manager.addServiceRequest(channel, serviceRequest, object : ActionListener {
            override fun onSuccess() {
                AppUtils.logError( "addServiceRequest - success")
                discoverServices()
            }

            override fun onFailure(reason: Int) {
                AppUtils.logError( "addServiceRequest - fail. Code: $reason")

            }
        })
        rsltMain(result)
    }
    /**
     * The service listener accepts only the instance name serviceName and passes no data, so
     * updateDevices keeps any hexData already stored. The TXT listener does not check the instance
     * name. The success result is returned whatever the async outcome.
     */
    fun discoverServices(): Result{
        val manager = getManager()
        val channel = getP2pChannel()
        val serviceListener =  WifiP2pManager.DnsSdServiceResponseListener { instanceName, registrationType, device ->
            if(instanceName == serviceName){
                updateDevices(listOf(device))
            }
        }
        val txtListener = WifiP2pManager.DnsSdTxtRecordListener { fullDomain, txtRecord, device ->
            val data = txtRecord["prcj_data"] as String?
            updateDevices(listOf(device), data)
        }
        manager.setDnsSdResponseListeners(channel, serviceListener, txtListener)
        manager.discoverServices(channel, object : ActionListener {
            override fun onSuccess() {
                AppUtils.logError("discoverServices success");
            }

            override fun onFailure(reason: Int) {
                AppUtils.logError("discoverServices failed. Code: $reason");
            }
        })
        return Result.success()
    }
    fun getP2pChannel(): WifiP2pManager.Channel{
        val manager = getManager()
        // The first call creates the channel on the activity's main looper; later calls return the
        // cached one.
        return p2pChannel ?: manager.initialize(activity, activity.mainLooper, null).also {p2pChannel = it}
    }

    fun getManager() = activity.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager

    private fun StartReceiver(call: MethodCall, result: MethodChannel.Result){
        if(receiver == null){
            receiver = WifiP2pReceiver(this)
            receiver!!.register()
        }
        rsltMain(result)
    }

    private fun StopReceiver(call: MethodCall, result: MethodChannel.Result){
        if(receiver != null){
            activity.unregisterReceiver(receiver)
            // Cleared so that a later StartReceiver creates and registers a new receiver.
            receiver = null
        }
        rsltMain(result)
    }
    /**
     * Unlike most handlers, this replies only when the framework callback fires. A missing
     * deviceAddress argument throws at the !! before any reply.
     */
    fun ConnectToDevice(call: MethodCall, result: MethodChannel.Result){
        val channel = getP2pChannel()
        val deviceAddress: String = call.argument("deviceAddress")!!
        val config = WifiP2pConfig()
        config.deviceAddress = deviceAddress
        getManager().connect(channel, config, object : ActionListener {
            override fun onSuccess() {
                rsltMain(result)
            }
            override fun onFailure(reason: Int) {
                replyErrorMsg(result, "connectToDevice failed. Code: $reason")
            }
        })
    }
    private fun DiscoverPeers(call: MethodCall, result: MethodChannel.Result){
        val manager = getManager()
        val channel = getP2pChannel()
        manager.discoverPeers(channel, object : ActionListener {
            override fun onSuccess() {
                // The peer list is fetched only after discovery starts successfully.
                manager.requestPeers(channel) {
                    updateDevices(it.deviceList)
                }
            }
            override fun onFailure(reason: Int) {
                AppUtils.logError( "discoverPeers failed. ReasonCode:$reason")
            }
        })
        rsltMain(result)
    }
    private fun RequestConnectionInfo(call: MethodCall, result: MethodChannel.Result){
        getManager().requestConnectionInfo(getP2pChannel()) {
            // When no group is formed, the fields are cleared but sendState is not called. Flutter
            // keeps the old group values until the next push.
            if (it.groupFormed) {
                groupOwnerAddress = it.groupOwnerAddress.hostAddress
                isGroupOwner = it.isGroupOwner
                sendState()
            } else {
                groupOwnerAddress = null
                isGroupOwner = false
            }
        }
        rsltMain(result)
    }


    private fun RemoveGroup(call: MethodCall, result: MethodChannel.Result){
        // With no listener, the outcome is never reported; success is sent at once.
        getManager().removeGroup(getP2pChannel(), null)
        rsltMain(result)
    }

    private fun AddLocalService(call: MethodCall, result: MethodChannel.Result){
        // Once the service has been added, this replies success without calling the framework.
        if (localServiceAdded) return rsltMain(result)
        val channel = getP2pChannel()
        val manager = getManager()
        val info = createServiceInfo()
        // Clearing first keeps earlier registrations from piling up. If clearing fails, the
        // service is still added, but the flag stays unset.
        manager.clearLocalServices(channel, object : ActionListener {
            override fun onSuccess() {
                manager.addLocalService(channel, info, object : ActionListener {
                    override fun onSuccess() {
                        localServiceAdded = true
                        rsltMain(result)
                    }
                    override fun onFailure(reason: Int) {
                        replyErrorMsg(result, "addLocalService failed. Code: $reason")
                    }
                })
            }

            override fun onFailure(reason: Int) {
                manager.addLocalService(channel, info, object : ActionListener {
                    override fun onSuccess() {
                        rsltMain(result)
                    }
                    override fun onFailure(reason: Int) {
                        replyErrorMsg(result, "addLocalService failed. Code: $reason")
                    }
                })
            }
        })
    }

    /**
     * The TXT record has one key, prcj_data: inst_id, model and brand from the "instance" settings
     * map, hex-encoded. updateDevices decodes it and uses the first element as the p2p_devices
     * key. If the map is absent, the !! throws.
     */
    private fun createServiceInfo(): WifiP2pDnsSdServiceInfo{
        val hexData = HashMap<String, String>()
        val instance = database.settings().getMap("instance")!!
        hexData["prcj_data"] = Codec.encodeHex(arrayOf(instance["inst_id"],  instance["model"], instance["brand"]))
        return WifiP2pDnsSdServiceInfo.newInstance(serviceName, "_presence._tcp", hexData)
    }

    private fun RequestGroupInfo(call: MethodCall, result: MethodChannel.Result){
        getManager().requestGroupInfo(getP2pChannel()) {
            // No group formed: reply success with no value.
            if(it == null) return@requestGroupInfo rsltMain(result)
            val clientList = ArrayList<Map<String, Any?>>()
            for(device in it.clientList){
                clientList.add(hashMapOf(
                    "deviceName" to device.deviceName,
                    "deviceAddress" to device.deviceAddress,
                    "status" to device.status,
                ))
            }
            replyValue(result, hashMapOf(
                "ownerDeviceName" to it.owner.deviceName,
                "ownerDeviceAddress" to it.owner.deviceAddress,
                "clientList" to clientList
            ))
        }
    }

    /**
     * A null hexData falls back to the stored device's value. For example, address A first arrives
     * from requestPeers without data, then from the TXT listener with "X". It stores X, and a
     * later requestPeers keeps X. An existing row keeps its other columns, and four are
     * overwritten. Any exception, including one from p2p_devices before attachment, is logged. It
     * also skips the remaining devices and sendState.
     */
    fun updateDevices(list: Collection<WifiP2pDevice>, hexData: String? = null){
        try {
            for(e in list){
                val device = peerMap[e.deviceAddress]
                val newDevice = Device(
                    deviceName = e.deviceName,
                    deviceAddress=e.deviceAddress,
                    isGroupOwner=e.isGroupOwner,
                    isServiceDiscoveryCapable=e.isServiceDiscoveryCapable,
                    status=e.status,
                    hexData=hexData ?: device?.hexData
                )
                peerMap[e.deviceAddress] = newDevice
                if(newDevice.hexData != null){
                    val hexDataList = (Codec.decodeHex(newDevice.hexData!!) as List<Any>)
                    val key = hexDataList[0].toString()
                    val table = p2p_devices.getRow(key) ?: HashMap()
                    table["hexData"] = hexDataList
                    table["deviceName"] = e.deviceName
                    table["isGroupOwner"] = e.isGroupOwner
                    table["deviceAddress"] = e.deviceAddress
                    p2p_devices.put(key, table)
                }
            }

            sendState()
        }catch (ex: Throwable){
            AppUtils.logException(ex)
        }
    }

    /**
     * Keyed by deviceAddress. This class replaces entries but does not remove them, so a vanished
     * peer stays in deviceList.
     */
    val peerMap = HashMap<String, Device>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(binding)
        // p2p_devices becomes usable only from here; updates carrying data before this throw.
        p2p_devices = TableHandle(AppHelper.getDatabase(context), "p2p_devices")
    }

    /**
     * Null deviceName, deviceAddress and groupOwnerAddress are left out rather than sent as null.
     * P2PEnabled, isGroupOwner and deviceList are always sent, with deviceList built from every
     * peerMap entry. If no sink is registered under "deviceList", nothing is sent.
     */
    fun sendState(){
        try {
            val args = hashMapOf<String, Any?>(
                "P2PEnabled" to p2pEnabled
            )
            if(deviceName != null) args["deviceName"] = deviceName
            if(deviceAddress != null) args["deviceAddress"] = deviceAddress
            args["isGroupOwner"] = isGroupOwner
            if(groupOwnerAddress != null) args["groupOwnerAddress"] = groupOwnerAddress
            val devices = ArrayList<Map<String, Any?>>()
            for (e in peerMap.entries){
                devices.add(e.value.toMap())
            }
            args["deviceList"] = devices
            eventSinks["deviceList"]?.success(args)
        }catch (e: Throwable){
            AppUtils.logException(e)
        }
    }
}
