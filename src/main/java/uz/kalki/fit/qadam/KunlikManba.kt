package uz.kalki.fit.qadam

// Kunlar bo'yicha qiymat beradigan manba.
interface KunlikManba : QadamManba {
    // n kun uchun sana bo'yicha qiymatlar.
    fun kunlar(n: Int): Map<String, Long>
}
