package uz.kalki.fit.qadam

// Jami qadamlarni o'qiydigan manba; kutishMs — javobni kutish vaqti.
interface JamiManba : QadamManba {
    /**
     * kutishMs defaults to 3000 ms; a null Snapshot may be returned.
     */
    fun oqi(kutishMs: Long = 3000): Snapshot?
}
