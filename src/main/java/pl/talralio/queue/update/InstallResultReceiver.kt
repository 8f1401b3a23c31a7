/*
 * Receives the status broadcast a PackageInstaller session sends after commit and turns it into a
 * stored result. Success and every other status except a pending user action are logged and saved
 * through zapiszWynik. A pending user action instead launches the confirmation activity supplied
 * in the intent and saves nothing at that point.
 */
package pl.talralio.queue.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Wynik self-update.
 *
 * PackageInstaller po commit sesji wysyla wynik do podanego IntentSender,
 * czyli do tego BroadcastReceivera.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to failure, so such an intent is stored as unsuccessful.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        // Version of the installed APK, put in the intent by SelfUpdater; empty when unknown.
        val wersja = intent.getStringExtra(EXTRA_WERSJA) ?: ""
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Self-update: instalacja zakonczona sukcesem")
                zapiszWynik(context, udana = true, status = status, komunikat = message, wersja = wersja)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // System wymaga potwierdzenia uzytkownika - uruchamiamy przekazana activity.
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver has no activity of its own, so starting an activity from its context
                // needs a new task.
                confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (confirmIntent != null) {
                    Log.w(TAG, "Self-update: wymaga potwierdzenia usera mimo trybu managed")
                    context.startActivity(confirmIntent)
                }
            }
            else -> {
                Log.w(TAG, "Self-update: instalacja nieudana status=$status message=$message")
                zapiszWynik(context, udana = false, status = status, komunikat = message, wersja = wersja)
            }
        }
    }

    /**
     * Zapisuje wynik instalacji; blad zapisu jest tylko logowany.
     */
    private fun zapiszWynik(
        context: Context,
        udana: Boolean,
        status: Int,
        komunikat: String,
        wersja: String,
    ) {
        // Catching every Throwable keeps a storage problem from escaping onReceive.
        try {
            WynikInstalacji.zapisz(
                context,
                udana,
                status,
                komunikat,
                wersja,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "Nie udalo sie zapisac wyniku instalacji: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "InstallResultReceiver"
        const val EXTRA_WERSJA = "wersja_docelowa"
    }
}
