package pl.talralio.queue.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Sciaga crt urzedu placowki z prywatnego adresu serwera i wgrywa go do
 * urzadzenia jako zaufany certyfikat CA kanalem Device Ownera (installCaCert).
 *
 * Gdy pobranie sie nie uda, konczy sie wpisem w logu i wynikiem false.
 */
object UrzadPlacowki {

    private const val TAG = "UrzadPlacowki"

    const val SCIEZKA = "/urzad-placowki.crt"

    /** Host z `serverUrl`, o ile to **prywatny** adres IPv4 (10/8, 172.16/12,
     *  192.168/16). Dla kazdego innego hosta zwraca null. */
    fun hostPrywatny(serverUrl: String): String? {
        val host = try { URL(serverUrl).host } catch (e: Exception) { null } ?: return null
        val o = host.split(".").map { it.toIntOrNull() ?: return null }
        if (o.size != 4 || o.any { it !in 0..255 }) return null
        // RFC 1918: 10/8, 172.16/12, 192.168/16.
        val prywatny =
            o[0] == 10 || o[0] == 172 && o[1] in 16..31 || o[0] == 192 && o[1] == 168
        return if (prywatny) host else null
    }

    /** URL crt urzedu pod prywatnym hostem serwera, zawsze po http. */
    fun adresUrzedu(serverUrl: String): String? {
        val host = hostPrywatny(serverUrl) ?: return null
        val url = URL(serverUrl)
        // Port przenosimy tylko z adresu http; inaczej zostaje domyslny.
        val port = if (url.protocol == "http" && url.port != -1) ":${url.port}" else ""
        return "http://$host$port$SCIEZKA"
    }

    /** `https://host` dla prywatnego adresu http, inaczej null. */
    fun adresHttps(serverUrl: String): String? {
        if (!serverUrl.startsWith("http://")) return null
        val host = hostPrywatny(serverUrl) ?: return null
        return "https://$host"
    }

    /** Urzad glowny (root CA) ma basicConstraints >= 0 i issuer rowny subject. */
    fun czyUrzadGlowny(cert: X509Certificate): Boolean =
        cert.basicConstraints >= 0 && cert.subjectX500Principal == cert.issuerX500Principal

    /**
     * Wgrywa urzad placowki, jesli adres serwera jest prywatny i jestesmy
     * Device Ownerem. Idempotentne – drugi przebieg pod rzad to tylko log.
     * true = urzad jest wgrany.
     */
    fun zapewnij(context: Context, serverUrl: String): Boolean {
        val adres = adresUrzedu(serverUrl) ?: return false
        // Najpierw Device Owner, dopiero potem siec.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
            as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName))
            return log("nie Device Owner, bez urzędu", false)
        val cert = try {
            pobierz(adres)
        } catch (e: Exception) {
            return log("brak urzędu pod $adres: ${e.message}", false)
        }
        if (!czyUrzadGlowny(cert))
            return log("$adres nie oddał urzędu głównego (${cert.subjectX500Principal})", false)
        val odcisk = odcisk(cert)
        val admin = QueueDeviceAdminReceiver.componentName(context)
        if (dpm.hasCaCertInstalled(admin, cert.encoded))
            return log("urząd już wgrany ($odcisk)", true)
        return if (dpm.installCaCert(admin, cert.encoded))
            log("wgrany urząd ${cert.subjectX500Principal} ($odcisk)", true)
        else
            log("Android odmówił wgrania urzędu ($odcisk)", false)
    }

    private fun pobierz(adres: String): X509Certificate {
        val conn = URL(adres).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return conn.inputStream.use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Pierwsze 8 bajtow SHA-256 jako XX:XX:… – do logu. */
    private fun odcisk(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded)
            .take(8)
            .joinToString(":") { "%02X".format(it) }

    private fun log(zdanie: String, wynik: Boolean): Boolean {
        Log.i(TAG, zdanie)
        return wynik
    }
}
