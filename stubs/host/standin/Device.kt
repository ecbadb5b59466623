// Installs the device stand-ins (test and example side only): the media store provider, the
// external storage volume that holds the app's media folder, and the log that the logcat stand-in
// (stubs/host/bin/logcat) prints; gives the geocoder its addresses. The Wi-Fi P2P peers
// (NearbyPeers) and the geocoder (GeocoderAddresses) are shadows named in robolectric.properties.
package standin

import android.location.Address
import androidx.core.content.FileProvider
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

object Device {
    /** Installs the stand-ins for a new application, with no peers and no addresses. */
    fun install() {
        NearbyPeers.peers.clear(); NearbyPeers.localServices.clear(); NearbyPeers.serviceRequests.clear()
        GeocoderAddresses.addresses.clear()
        // A new application: FileProvider's static cache still holds the folders of the last one
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.addExternalDir("storage")
        // Data that is no image decodes to null, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        ShadowLog.setTimeSupplier { SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        ShadowLog.stream = PrintStream(FileOutputStream("/tmp/robolectric-log-${ProcessHandle.current().pid()}", true), true)
    }

    /** An address the geocoder answers for the location. */
    fun setAddress(latitude: Double, longitude: Double, lines: List<String>, locality: String?, subLocality: String?) {
        val address = Address(Locale.getDefault())
        lines.forEachIndexed { i, line -> address.setAddressLine(i, line) }
        address.locality = locality
        address.subLocality = subLocality
        GeocoderAddresses.addresses.getOrPut(latitude to longitude) { ArrayList() }.add(address)
    }
}
