package pl.talralio.queue.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pl.talralio.queue.device.SilnikOcr
import kotlin.concurrent.thread

/**
 * Odczyt dowodu osobistego kamerą: silnik OCR ([SilnikOcr]) podaje tekst dokumentu, z którego
 * bierzemy pierwszy poprawny PESEL. Wynik: RESULT_OK z `pesel` i `raw_text`, inaczej
 * RESULT_CANCELED (z `raw_text`, jeśli coś odczytano).
 */
class IdCardOcrActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Przyłóż dowód osobisty do kamery"
            textSize = 24f
            setPadding(48, 48, 48, 48)
        })
        thread {
            val tekst = try { SilnikOcr.czytaj(this) } catch (e: Exception) { null }
            val pesel = tekst?.let(::znajdzPesel)
            runOnUiThread {
                val dane = android.content.Intent().putExtra("raw_text", tekst)
                if (pesel != null) setResult(Activity.RESULT_OK, dane.putExtra("pesel", pesel))
                else setResult(Activity.RESULT_CANCELED, dane)
                finish()
            }
        }
    }

    companion object {
        private val WAGI = intArrayOf(1, 3, 7, 9, 1, 3, 7, 9, 1, 3)
        private val KANDYDAT = Regex("""(?<!\d)\d{11}(?!\d)""")

        /** Pierwszy ciąg 11 cyfr z poprawną cyfrą kontrolną, albo null. */
        fun znajdzPesel(tekst: String): String? =
            KANDYDAT.findAll(tekst).map { it.value }.firstOrNull(::poprawnyPesel)

        fun poprawnyPesel(p: String): Boolean {
            if (p.length != 11 || !p.all(Char::isDigit)) return false
            val suma = (0 until 10).sumOf { (p[it] - '0') * WAGI[it] }
            return (10 - suma % 10) % 10 == p[10] - '0'
        }
    }
}
