package uz.kalki.fit.qadam

/**
 * Qadam o'qishning manbasi.
 */
interface QadamManba {
    val nom: String
    /**
     * Availability and permission are separate checks; a source may exist without permission.
     */
    fun mavjud(): Boolean
    fun ruxsatBor(): Boolean
}
