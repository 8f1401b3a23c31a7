/*
 * Opens ADB for a bounded time for diagnostics and closes it again, keeping the state in
 * config.adbOtwarteDo. That field takes three kinds of value: 0 for open with no deadline,
 * ZAMKNIETE for an explicit close, and a positive deadline in epoch milliseconds. ustawOkno opens
 * or closes on request. Each time pilnuj is called, it closes an expired or out-of-range window
 * and closes ADB again if it was turned back on after an explicit close. stan reports the outcome
 * as JSON. Every path that changes the state first checks the Device Owner role and
 * WRITE_SECURE_SETTINGS through powodBraku.
 */
package pl.talralio.queue.admin

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import pl.talralio.queue.config.AppConfig

/**
 * Doraźne otwarcie ADB — do diagnostyki.
 *
 * Otwarcie zdejmuje restrykcję no_debugging_features i włącza adb_enabled;
 * zamknięcie wyłącza adb_enabled i zakłada restrykcję z powrotem.
 */
object DostepAdb {

    private const val TAG = "DostepAdb"

    /** Najdłuższe okno otwarcia ADB, w minutach. */
    const val NAJDLUZSZE_OKNO_MIN = 240

    /** Wartość adbOtwarteDo oznaczająca jawne zamknięcie. */
    const val ZAMKNIETE = -1L

    /** Wartość minut dla ustawOkno: otwarcie bez terminu, bez auto-zamykania. */
    const val PRZYWROC_DOMYSLNE = -1

    /** Co zrobić z ADB przy kontroli stanu. */
    enum class Akcja { NIC, ZAMKNIJ }

    /**
     * Czysta decyzja o stanie ADB — bez Androida, do testów.
     *
     * @param otwarteDo    termin otwarcia w ms (0 = bez terminu, ZAMKNIETE = zamknięte)
     * @param teraz        aktualny czas w ms
     * @param umieOtworzyc czy mamy rolę Device Ownera i uprawnienia
     */
    fun decyzja(otwarteDo: Long, teraz: Long, umieOtworzyc: Boolean): Akcja =
        when {
            // bez uprawnień nie ma jak działać
            !umieOtworzyc -> Akcja.NIC
            // otwarte bez terminu
            otwarteDo == 0L -> Akcja.NIC
            // jawne zamknięcie — trzymamy blokadę
            otwarteDo == ZAMKNIETE -> Akcja.NIC
            // okno otwarcia minęło — blokada wraca
            otwarteDo <= teraz -> Akcja.ZAMKNIJ
            // termin dalej niż najdłuższe okno (np. skok zegara) — też koniec
            otwarteDo - teraz > NAJDLUZSZE_OKNO_MIN * 60_000L -> Akcja.ZAMKNIJ
            // okno wciąż trwa
            else -> Akcja.NIC
        }

    /** Wykonuje decyzję dla bieżącego stanu konfiguracji. */
    fun pilnuj(ctx: Context, config: AppConfig, teraz: Long = System.currentTimeMillis()) {
        // Worked cases of decyzja: deadline 10:30 and now 10:31 gives ZAMKNIJ; a deadline 300
        // minutes ahead exceeds the 240-minute cap and also gives ZAMKNIJ; a deadline 30 minutes
        // ahead, 0 or ZAMKNIETE gives NIC.
        val akcja = decyzja(config.adbOtwarteDo, teraz, umieOtworzyc(ctx))
        when (akcja) {
            Akcja.ZAMKNIJ -> zamknij(ctx, config)
            // decyzja never reads the live setting, so this branch covers ADB turned on by other
            // means after an explicit close; ADB opened with no deadline (0) is left alone.
            Akcja.NIC -> {
                // ADB włączone mimo jawnego zamknięcia — zamknij ponownie
                if (config.adbOtwarteDo == ZAMKNIETE && umieOtworzyc(ctx) && adbWlaczone(ctx)) {
                    zamknij(ctx, config)
                }
            }
        }
    }

    /** Otwiera ADB na podaną liczbę minut (najwyżej NAJDLUZSZE_OKNO_MIN).
     *  0 zamyka ADB, wartość ujemna (PRZYWROC_DOMYSLNE) otwiera je bez terminu,
     *  bez auto-zamykania (adbOtwarteDo = 0). */
    fun ustawOkno(ctx: Context, config: AppConfig, minuty: Int,
                  teraz: Long = System.currentTimeMillis()): JSONObject {
        // Zero is routed to zamknij before the permission check because zamknij makes the same
        // check and returns the same error JSON.
        if (minuty == 0) return zamknij(ctx, config)
        // The error field carries the code from powodBraku, "nie_device_owner" or "bez_uprawnien",
        // next to the current state.
        if (!umieOtworzyc(ctx)) {
            return stan(ctx, config).put("success", false).put("error", powodBraku(ctx))
        }
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = QueueDeviceAdminReceiver.componentName(ctx)
        return try {
            // The restriction is lifted before adb_enabled is written; zamknij does the same two
            // steps in reverse order.
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            Settings.Global.putInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 1)
            // ujemne minuty: bez terminu (0 = brak auto-zamknięcia)
            config.adbOtwarteDo = if (minuty < 0) 0L
                                  else teraz + minuty.coerceAtMost(NAJDLUZSZE_OKNO_MIN) * 60_000L
            // Deadline examples for the value stored above: 30 minutes at time T gives T + 1 800
            // 000 ms, 500 minutes is capped to 240 and gives T + 14 400 000 ms, and -1 stores 0,
            // which decyzja never closes.
            Log.i(TAG, if (minuty < 0) "ADB otwarte, domyślnie (bez zarządzania)"
                       else "ADB otwarte na $minuty min")
            stan(ctx, config).put("success", true)
        } catch (e: Exception) {
            Log.e(TAG, "Nie otworzyłem ADB: ${e.message}", e)
            // The exception message can be null, so a fixed text stands in for it in the error
            // field.
            stan(ctx, config).put("success", false).put("error", e.message ?: "błąd")
        }
    }

    /**
     * Reached from pilnuj and from ustawOkno with 0 minutes. ZAMKNIETE is stored only after both
     * system calls succeed; if either throws, adbOtwarteDo keeps its old deadline, so the next
     * pilnuj gets ZAMKNIJ again and retries.
     */
    private fun zamknij(ctx: Context, config: AppConfig): JSONObject {
        if (!umieOtworzyc(ctx)) {
            return stan(ctx, config).put("success", false).put("error", powodBraku(ctx))
        }
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = QueueDeviceAdminReceiver.componentName(ctx)
        return try {
            // najpierw wyłącz ADB, potem przywróć restrykcję
            Settings.Global.putInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0)
            // Added back only after adb_enabled is 0.
            dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            config.adbOtwarteDo = ZAMKNIETE
            Log.i(TAG, "ADB zamknięte")
            stan(ctx, config).put("success", true)
        } catch (e: Exception) {
            Log.e(TAG, "Nie zamknąłem ADB: ${e.message}", e)
            stan(ctx, config).put("success", false).put("error", e.message ?: "błąd")
        }
    }

    /** Stan ADB jako JSON: "nie_device_owner" albo "bez_uprawnien" odróżniają
     *  urządzenie, na którym nie da się otworzyć ADB, od zwykłego zamknięcia;
     *  przy otwarciu z terminem pole "do" podaje go w sekundach. */
    fun stan(ctx: Context, config: AppConfig): JSONObject =
        JSONObject().apply {
            // Cases in order: a missing role or permission reports its reason even if ADB is on;
            // then the live adb_enabled value decides; a positive deadline adds "do" in seconds,
            // e.g. 1 700 000 000 000 ms gives 1 700 000 000; 0 or ZAMKNIETE with ADB on gives
            // plain "otwarte".
            val powod = powodBraku(ctx)
            when {
                powod != null -> put("stan", powod)
                !adbWlaczone(ctx) -> put("stan", "zamkniete")
                config.adbOtwarteDo > 0 -> put("stan", "otwarte").put("do", config.adbOtwarteDo / 1000)
                else -> put("stan", "otwarte")
            }
        }

    /**
     * The role is checked before the permission, so a device lacking both reports
     * "nie_device_owner"; null lets every changing path go ahead.
     */
    private fun powodBraku(ctx: Context): String? {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return when {
            dpm.isDeviceOwnerApp(ctx.packageName).not() -> "nie_device_owner"
            ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED ->
                // bez WRITE_SECURE_SETTINGS nie zapiszemy adb_enabled
                "bez_uprawnien"
            else -> null
        }
    }

    private fun umieOtworzyc(ctx: Context): Boolean = powodBraku(ctx) == null

    /**
     * A missing adb_enabled setting counts as 0, so ADB is then treated as closed.
     */
    private fun adbWlaczone(ctx: Context): Boolean =
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
}
