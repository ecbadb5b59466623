// Stand-in for the device's geocoder (test and example side only): answers a location with the
// addresses that a run gives for it, none for another (Robolectric's own shadow keeps them per
// Geocoder, and the app makes a new Geocoder for each lookup). Like a device's geocoder it needs the
// network: with no connection the lookup fails with an IOException. Named in robolectric.properties.
package standin

import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import java.io.IOException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderAddresses {
    companion object {
        val addresses = HashMap<Pair<Double, Double>, ArrayList<Address>>()

        @Implementation
        @JvmStatic
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        if (network?.isConnected != true) throw IOException("Service not Available")
        // No latitude/longitude range check; Android's Geocoder throws IllegalArgumentException.
        return addresses[latitude to longitude]?.take(maxResults) ?: emptyList()
    }
}
