package uz.kalki.fit.qadam

/** Qadam hisoblagich snapshoti: vaqt (t), qiymat (v) va yuklash soni (boot). */
data class Snapshot(val t: Long, val v: Long, val boot: Int = -1)
