/*
 * Sorts network capabilities so that Wi-Fi transports come before all others. Two Wi-Fi or two
 * non-Wi-Fi entries compare equal, so a stable sort keeps their order.
 */
package pl.talralio.queue.service

import android.net.NetworkCapabilities

import java.util.Comparator

internal class WifiFirstComparator : Comparator<NetworkCapabilities> {
    override fun compare(a: NetworkCapabilities, b: NetworkCapabilities): Int = compareValues(
        if (a.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 0 else 1,
        if (b.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 0 else 1,
    )
}
