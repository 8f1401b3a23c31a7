/*
 * Applies an app update. apply downloads the APK into the cache and checks it belongs to this
 * package. It then streams the file into a PackageInstaller session whose result goes to
 * InstallResultReceiver, or it opens the system install screen through a FileProvider URI. Every
 * exception on that path is caught in apply and logged, so callers never see one.
 */
package pl.talralio.queue.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.net.URL

/**
 * Pobiera APK z URL i instaluje je przez PackageInstaller (po cichu)
 * albo przez systemowy dialog instalacji.
 */
class SelfUpdater(private val context: Context) {

    /**
     * Aplikuj aktualizacje z URL. Bledy pobierania i instalacji sa tylko logowane.
     *
     * @param apkUrl URL do pliku APK.
     * @param action NONE, SILENT albo PROMPT.
     */
    suspend fun apply(action: UpdateAction, apkUrl: String) {
        // NONE returns before any download, so no file is written.
        if (action == UpdateAction.NONE) return
        try {
            val apkFile = downloadApk(apkUrl)
            when (action) {
                UpdateAction.SILENT -> installSilent(apkFile)
                UpdateAction.PROMPT -> promptInstall(apkFile)
                UpdateAction.NONE -> Unit
            }
        } catch (e: Exception) {
            Log.w("SelfUpdater", "Self-update failed: ${e.message}", e)
        }
    }

    private suspend fun downloadApk(url: String): File {
        // A fixed file name means each download overwrites the previous one.
        val target = File(context.cacheDir, "update.apk")
        try {
            URL(url).openStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // Checked after the full copy; a rejected file is deleted by the catch below, the same
            // as a partial download.
            sprawdzPakiet(target)
            return target
        } catch (e: Exception) {
            // Niepelny plik nie moze zostac w cache
            target.delete()
            throw e
        }
    }

    /**
     * APK musi byc poprawnym archiwum tej samej aplikacji; system przy aktualizacji
     * wymaga wtedy zgodnosci podpisu z zainstalowana wersja.
     */
    private fun sprawdzPakiet(apk: File) {
        // Flags 0 ask only for basic package info; a null result means the archive could not be
        // parsed.
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: throw SecurityException("Pobrany plik nie jest poprawnym APK")
        if (info.packageName != context.packageName) {
            throw SecurityException("APK dla innego pakietu: ${info.packageName}")
        }
    }

    private fun installSilent(apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session ID also serves as the PendingIntent request code, so broadcasts for
        // different sessions stay distinct.
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            apk.inputStream().use { input ->
                session.openWrite("apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // fsync before the stream closes makes the written bytes persistent before
                    // commit.
                    session.fsync(output)
                }
            }
            val intent = Intent(context, InstallResultReceiver::class.java).putExtra(
                InstallResultReceiver.EXTRA_WERSJA,
                context.packageManager.getPackageArchiveInfo(apk.path, 0)?.versionName,
            )
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pendingIntent.intentSender)
            session.close()
        } catch (e: Exception) {
            // Abandoning drops the half-written session before the error is rethrown to apply.
            session.abandon()
            throw e
        }
    }

    private fun promptInstall(apk: File) {
        // FileProvider daje URI content:// dla intentu; uzytkownik potwierdza
        // instalacje w systemowym dialogu.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
