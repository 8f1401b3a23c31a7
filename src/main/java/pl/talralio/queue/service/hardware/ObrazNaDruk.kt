/*
 * Turns an ARGB image into a 1-bit raster that is exactly as wide as the print field. Transparency
 * is flattened onto white, and luminance is area-averaged down to the size GeometriaWydruku gives.
 * The result is stretched to 0..255, dithered with Floyd–Steinberg and copied into a white field
 * at the alignment offset. skaluj returns a new array, rozciagnijKontrast edits that array in
 * place, and floydSteinberg dithers a private copy. separator builds a plain rule raster, and
 * probkowanieDekodowania picks a power-of-two sample size for decoding before logo runs.
 */
package pl.talralio.queue.service.hardware

/**
 * Konwersja obrazu (logo) na monochromatyczny raster pod druk — czysta logika.
 *
 * Pipeline: alfa→biel, skala skurczająca do powierzchni druku, jasność 0.299/0.587/0.114,
 * rozciągnięcie kontrastu (auto-levels), ditherowanie Floyd–Steinberg (1-bit),
 * przesunięcie w polu druku wg wyrównania bloku.
 */
object ObrazNaDruk {
    /** Pełne przetworzenie tablicy ARGB (czysta logika). */
    fun logo(
        argb: IntArray,
        szer: Int,
        wys: Int,
        poleDruku: Int,
        wysokoscZSzablonu: Int,
        align: TextAlign,
    ): Raster {
        // Fails with IllegalArgumentException before any work if the pixel count is not szer ×
        // wys, because every later index assumes that row-major layout.
        require(argb.size == szer * wys) { "rozmiar pikseli nie zgadza się z wymiarami" }
        val (w, h) = GeometriaWydruku.wymiaryLogo(szer, wys, poleDruku, wysokoscZSzablonu)
        val jasnosc = jasnoscNaBieli(argb)
        val male = skaluj(jasnosc, szer, wys, w, h)
        rozciagnijKontrast(male)
        val bity = floydSteinberg(male, w, h)
        // The output is always poleDruku wide, whatever w is, and the unused part stays white; the
        // copy below needs dx + w ≤ poleDruku or it writes into the next row or past the end.
        val px = IntArray(poleDruku * h) { Raster.BIEL }
        val dx = GeometriaWydruku.przesuniecie(w, poleDruku, align)
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (bity[y * w + x]) px[y * poleDruku + dx + x] = Raster.CZERN
            }
        }
        return Raster(poleDruku, h, px)
    }

    /** Poziomy separator: ciągła linia o grubości [grubosc] z marginesem nad i pod nią. */
    fun separator(poleDruku: Int, grubosc: Int = 3, margines: Int = 10): Raster {
        // Example: the defaults give 10 + 3 + 10 = 23 rows, with black on rows 10, 11 and 12.
        val h = margines * 2 + grubosc
        val px = IntArray(poleDruku * h) { Raster.BIEL }
        for (y in margines until margines + grubosc) {
            for (x in 0 until poleDruku) px[y * poleDruku + x] = Raster.CZERN
        }
        return Raster(poleDruku, h, px)
    }

    /** Alfa→biel + luminancja 0.299R/0.587G/0.114B. */
    fun jasnoscNaBieli(argb: IntArray): FloatArray {
        val out = FloatArray(argb.size)
        for (i in argb.indices) {
            val p = argb[i]
            // Each channel is blended toward 255 by alpha, so a fully transparent pixel (a = 0)
            // becomes 255 whatever its colour and prints as paper; the weights sum to 1, so the
            // luminance stays in 0..255.
            val a = ((p ushr 24) and 0xFF) / 255f
            val r = (((p shr 16) and 0xFF) * a + (1f - a) * 255f)
            val g = (((p shr 8) and 0xFF) * a + (1f - a) * 255f)
            val b = ((p and 0xFF) * a + (1f - a) * 255f)
            out[i] = 0.299f * r + 0.587f * g + 0.114f * b
        }
        return out
    }

    /** Skala skurczająca (średnia powierzchni źródła), dobra dla stylizowanego logo. */
    fun skaluj(src: FloatArray, sw: Int, sh: Int, dw: Int, dh: Int): FloatArray {
        val out = FloatArray(dw * dh)
        for (y in 0 until dh) {
            val y0 = (y.toLong() * sh / dh).toInt()
            // Each output cell averages the source block [x0,x1)×[y0,y1); Long keeps y·sh from
            // overflowing, and maxOf keeps at least one source row when enlarging. Example:
            // sh=100, dh=30 gives y=0 → rows 0..2 and y=1 → rows 3..5.
            val y1 = maxOf(y0 + 1, minOf(sh, ((y + 1).toLong() * sh / dh).toInt()))
            for (x in 0 until dw) {
                val x0 = (x.toLong() * sw / dw).toInt()
                val x1 = maxOf(x0 + 1, minOf(sw, ((x + 1).toLong() * sw / dw).toInt()))
                var suma = 0f
                for (yy in y0 until y1) for (xx in x0 until x1) suma += src[yy * sw + xx]
                out[y * dw + x] = suma / ((y1 - y0) * (x1 - x0))
            }
        }
        return out
    }

    /** Auto-levels (In-place): rozciąga min..max zakresu do 0..255, by kontrast
     * farby był zawsze użyty niezależnie od oryginalnego wysokiego/niskiego klucza.
     * Równomierne tło bierze wartość skrajną (czyste białe/czarne). */
    fun rozciagnijKontrast(jasnosc: FloatArray) {
        if (jasnosc.isEmpty()) return
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (v in jasnosc) {
            lo = minOf(lo, v)
            hi = maxOf(hi, v)
        }
        // A near-flat image (spread under 8) would have its noise blown up by a tiny divisor, so
        // it becomes all black when the minimum is under 128 and all white otherwise.
        if (hi - lo < MINIMALNY_ROZRZUT) {
            val wartosc = if (lo < 128f) 0f else 255f
            jasnosc.fill(wartosc)
            return
        }
        // Example: a range of 100..250 maps 175 to (175−100)·255/150 = 127.5, just under the
        // dither threshold.
        val zakres = hi - lo
        for (i in jasnosc.indices) {
            jasnosc[i] = (jasnosc[i] - lo) * 255f / zakres
        }
    }

    private const val MINIMALNY_ROZRZUT = 8f

    /** Floyd–Steinberg: próg 128, błąd 7/16,3/16,5/16,1/16. true = czarne. */
    fun floydSteinberg(jasnosc: FloatArray, w: Int, h: Int): BooleanArray {
        // Dithers a copy so the caller's array is left unchanged. Error goes only to the right and
        // lower neighbours, so the row-major scan never returns to a pixel it has already set.
        // Example: 100 becomes black with error 100, and the right neighbour gains 43.75.
        val bufor = jasnosc.copyOf()
        val out = BooleanArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val stara = bufor[i]
                val czarny = stara < 128f
                out[i] = czarny
                val blad = stara - (if (czarny) 0f else 255f)
                if (x + 1 < w) bufor[i + 1] += blad * 7f / 16f
                if (y + 1 < h) {
                    if (x > 0) bufor[i + w - 1] += blad * 3f / 16f
                    bufor[i + w] += blad * 5f / 16f
                    if (x + 1 < w) bufor[i + w + 1] += blad * 1f / 16f
                }
            }
        }
        return out
    }

    /** Największa potęga 2, przy której zmniejszony obraz wciąż nie jest mniejszy
     * od pola druku i wysokości z szablonu — dekodowanie z próbkowaniem (oszczędność pamięci). */
    fun probkowanieDekodowania(szer: Int, wys: Int, poleDruku: Int, wysokoscZSzablonu: Int): Int {
        var s = 1
        // Doubles while the halved size still covers both limits. Example: 2000×1000 with field
        // 384 and height 200 goes to s=2 (1000, 500), then to s=4 (500, 250), and stops because
        // 250 < 384, so it returns 4; an image already smaller gives 1.
        while (szer / (s * 2) >= poleDruku && wys / (s * 2) >= wysokoscZSzablonu) s *= 2
        return s
    }
}
