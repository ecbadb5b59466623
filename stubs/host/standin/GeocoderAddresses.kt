// Stand-in for the device's geocoder (test and example side only): answers a location with the
// addresses that a run gives for it, none for another (Robolectric's own shadow keeps them per
// Geocoder, and the app makes a new Geocoder for each lookup). Named in robolectric.properties.
package standin

import android.location.Address
import android.location.Geocoder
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
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses[latitude to longitude]?.take(maxResults) ?: emptyList()
}
