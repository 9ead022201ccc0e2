package uz.kalki.fit.qadam

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Fon ishi: sensor qiymatini o‘qib saqlaydi.
 */
class QadamWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        // o‘chirilgan bo‘lsa hech narsa qilinmaydi
        if (!QadamOmbor.yoqilgan(applicationContext)) return Result.success()
        // Diagnostika maydoni HAR urinishda ("ish") yoziladi — hatto sensor
        // javobsiz bo'lsa ham natija ko'rinib tursin.
        val now = System.currentTimeMillis()
        // Any exception is caught and recorded, so the run always reports success and the
        // diagnostic is always written.
        val ish = try {
            val m = QadamOmbor.manba(applicationContext)
            val s = if (m.mavjud() && m.ruxsatBor()) m.oqi() else null
            if (s != null) {
                QadamOmbor.qayd(applicationContext, s, saqla = false)
                "ok ${s.v}"
            } else {
                "sensor javob bermadi"
            }
        } catch (e: Exception) { "xato: ${e.javaClass.simpleName}" }
        QadamOmbor.belgi(applicationContext, "ish", "$now $ish")
        return Result.success()
    }
}
