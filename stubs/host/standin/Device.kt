// Installs the device stand-ins (test and example side only): the media store provider, the log
// that the logcat stand-in (stubs/host/bin/logcat) prints, and gives the geocoder its addresses.
// The Wi-Fi P2P peers (NearbyPeers) are a shadow named in robolectric.properties.
package standin

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

object Device {
    fun install() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowLog.setTimeSupplier { SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        ShadowLog.stream = PrintStream(FileOutputStream("/tmp/robolectric-log-${ProcessHandle.current().pid()}", true), true)
    }

    /** The address the geocoder answers for any location. */
    fun setAddress(context: Context, lines: List<String>, locality: String?, subLocality: String?) {
        val address = Address(Locale.getDefault())
        lines.forEachIndexed { i, line -> address.setAddressLine(i, line) }
        address.locality = locality
        address.subLocality = subLocality
        shadowOf(Geocoder(context)).setFromLocation(listOf(address))
    }
}
