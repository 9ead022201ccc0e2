/*
 * Reads step and calorie data from Health Connect; the code here only reads records and never
 * writes any. Every data function first calls client(), which yields a client only when holat
 * reports "ok", then blocks the calling thread with runBlocking under a timeout. runCatching turns
 * any failure into null, false or "none". Step functions return per-day totals or today's records
 * from other apps. The energy path pages through calorie records, drops this app's own entries and
 * hands the rest to EnergiyaHisob for per-day bucketing.
 */
package uz.kalki.fit.qadam

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Health Connect orqali tashqi qadam MANBALARINI ko‘rish — faqat KO‘RISH (o‘qish) ruxsati.
 * Hech qachon yozmaydi.
 */
object HcManba {
    const val PROVIDER = "com.google.android.apps.healthdata"
    const val FIT = "com.google.android.apps.fitness"

    /**
     * Holds only the steps read permission; ruxsatBor needs the whole set granted.
     */
    val RUXSAT = setOf(HealthPermission.getReadPermission(StepsRecord::class))

    /** @return none | install | ok */
    fun holat(ctx: Context): String = runCatching {
        // Below API 28 the status is "none" without asking the SDK at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "none"
        when (HealthConnectClient.getSdkStatus(ctx, PROVIDER)) {
            HealthConnectClient.SDK_AVAILABLE -> "ok"
            // An outdated provider maps to "install"; any other non-available status maps to
            // "install" below API 34 and to "none" from 34 up.
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "install"
            else -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) "install" else "none"
        }
    }.getOrDefault("none")

    /**
     * Re-runs holat on every call, so each data function checks the SDK status again before it
     * touches the client.
     */
    fun client(ctx: Context): HealthConnectClient? =
        if (holat(ctx) == "ok") runCatching { HealthConnectClient.getOrCreate(ctx) }.getOrNull() else null

    fun ruxsatBor(ctx: Context): Boolean = runCatching {
        val c = client(ctx) ?: return@runCatching false
        // Blocks the caller for up to 5 seconds; a timeout throws, and runCatching turns it into
        // false.
        runBlocking { withTimeout(5_000) { c.permissionController.getGrantedPermissions().containsAll(RUXSAT) } }
    }.getOrDefault(false)

    /** Ruxsat so‘rash shartnomasi — shu PROVIDER ga bog‘laydi. */
    fun ruxsatShartnoma(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract(PROVIDER)

    /** aggregateGroupByPeriod: TO‘LIQ kun bo‘yicha (bo‘sh kun 0). */
    fun kunlar(ctx: Context, n: Int): Map<String, Long>? = runCatching {
        val c = client(ctx) ?: return@runCatching null
        val bugun = LocalDate.now()
        // The window runs from midnight n-1 days ago to the next midnight after today. With n = 3
        // it covers the day before yesterday, yesterday and today.
        val bosh = bugun.minusDays((n - 1).toLong()).atStartOfDay()
        val oxir = bugun.plusDays(1).atStartOfDay()
        runBlocking {
            withTimeout(8_000) {
                val res = c.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(bosh, oxir),
                        timeRangeSlicer = Period.ofDays(1),
                    )
                )
                // Pre-fills every day with 0, oldest first, so days with no data still appear;
                // keys are ISO dates from LocalDate.toString().
                val m = linkedMapOf<String, Long>()
                var d = bugun.minusDays((n - 1).toLong())
                while (!d.isAfter(bugun)) { m[d.toString()] = 0L; d = d.plusDays(1) }
                for (r in res) {
                    // Each slice is keyed by the local date of its start; the result overwrites
                    // the prefilled 0, and a missing metric stays 0.
                    val key = r.startTime.toLocalDate().toString()
                    m[key] = r.result[StepsRecord.COUNT_TOTAL] ?: 0L
                }
                m
            }
        }
    }.getOrNull()

    data class Yozuvlar(val soni: Int, val manbalar: List<String>, val jami: Long)
    fun bugunYozuvlar(ctx: Context): Yozuvlar? = runCatching {
        val c = client(ctx) ?: return@runCatching null
        val bosh = LocalDate.now().atStartOfDay()
        val oxir = LocalDate.now().plusDays(1).atStartOfDay()
        runBlocking {
            withTimeout(8_000) {
                // Reads a single page of up to 1000 records, so later pages are not counted.
                // Records whose origin is this app's own package are dropped.
                val res = c.readRecords(
                    ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.between(bosh, oxir), pageSize = 1000)
                ).records.filter { it.metadata.dataOrigin.packageName != ctx.packageName }
                // soni is the number of kept records, manbalar their distinct source packages, and
                // jami the sum of their step counts.
                Yozuvlar(res.size, res.map { it.metadata.dataOrigin.packageName }.distinct(), res.sumOf { it.count })
            }
        }
    }.getOrNull()

    // ── KALORIYA — FAQAT KO‘RISH (o‘qish), yozmaymiz. Qadamdan alohida ruxsat. ──
    val RUXSAT_E: Set<String> = setOf(
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
    )

    fun energiyaRuxsatBor(ctx: Context): Boolean = runCatching {
        val c = client(ctx) ?: return@runCatching false
        // Uses any rather than containsAll, so one of the two calorie permissions is enough.
        runBlocking { withTimeout(5_000) { c.permissionController.getGrantedPermissions().any { it in RUXSAT_E } } }
    }.getOrDefault(false)

    // Energiya yozuvlarini sahifalab o‘qiydi (ko‘pi bilan 10 sahifa, har birida 1000 tagacha).
    private suspend fun <T : Record> oqi(
        c: HealthConnectClient, k: KClass<T>, f: TimeRangeFilter, map: (T) -> EnergiyaHisob.Yoz
    ): List<EnergiyaHisob.Yoz> {
        val out = mutableListOf<EnergiyaHisob.Yoz>()
        // pt is null for the first page; the loop stops when no token comes back or after 10
        // pages, which caps the read at 10,000 records per type.
        var pt: String? = null; var sah = 0
        do {
            val r = c.readRecords(ReadRecordsRequest(recordType = k, timeRangeFilter = f, pageSize = 1000, pageToken = pt))
            r.records.forEach { out.add(map(it)) }
            pt = r.pageToken; sah++
        } while (!pt.isNullOrEmpty() && sah < 10)
        return out
    }

    /**
     * Kunlik energiya: ruxsati berilgan kaloriya turlarini (Total / Active) o‘qiydi,
     * ilovaning o‘z yozuvlarini chiqarib tashlab, {@link EnergiyaHisob} orqali kunlarga ajratadi.
     * Qaytadi: kun -> {tot, act, totH, actH, src}.
     */
    fun energiya(ctx: Context, n: Int): Map<String, Map<String, Any>>? = runCatching {
        val c = client(ctx) ?: return@runCatching null
        val zona = ZoneId.systemDefault()
        val bugun = LocalDate.now()
        // Oldest day first: with n = 3 the list is [today-2, today-1, today]. The window start is
        // taken from its first element.
        val kunlarRoyxati = (n - 1 downTo 0).map { bugun.minusDays(it.toLong()) }
        val bosh = kunlarRoyxati.first().atStartOfDay()
        val oxir = bugun.plusDays(1).atStartOfDay()
        val filtr = TimeRangeFilter.between(bosh, oxir)
        // Berilgan ruxsatlar — faqat ruxsati bor kaloriya turi o‘qiladi.
        val ber = runBlocking {
            // The granted set is fetched once and reused to decide which record types to read.
            withTimeout(5_000) { c.permissionController.getGrantedPermissions() }
        }

        runBlocking {
            withTimeout(10_000) {
                // A type is read only when its own read permission is granted; otherwise an empty
                // list stands in, so that type adds nothing to any day.
                val tot = if (ber.contains(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)))
                    oqi(c, TotalCaloriesBurnedRecord::class, filtr) { r ->
                        EnergiyaHisob.Yoz(r.metadata.dataOrigin.packageName, r.metadata.device?.type ?: 0,
                            r.startTime.toEpochMilli(), r.endTime.toEpochMilli(), r.energy.inKilocalories)
                    } else emptyList()
                val akt = if (ber.contains(HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)))
                    oqi(c, ActiveCaloriesBurnedRecord::class, filtr) { r ->
                        EnergiyaHisob.Yoz(r.metadata.dataOrigin.packageName, r.metadata.device?.type ?: 0,
                            r.startTime.toEpochMilli(), r.endTime.toEpochMilli(), r.energy.inKilocalories)
                    } else emptyList()
                // This app's own records are removed before bucketing, so its own entries never
                // reach the per-day totals.
                val totKun = EnergiyaHisob.kunlar(tot.filter { it.paket != ctx.packageName }, kunlarRoyxati, zona)
                val aktKun = EnergiyaHisob.kunlar(akt.filter { it.paket != ctx.packageName }, kunlarRoyxati, zona)
                val out = linkedMapOf<String, Map<String, Any>>()
                for (ks in kunlarRoyxati.map { it.toString() }) {
                    val t = totKun[ks]; val a = aktKun[ks]
                    // Days with neither total nor active data are left out, unlike kunlar, which
                    // keeps zero days.
                    if (t == null && a == null) continue
                    out[ks] = buildMap {
                        t?.let { put("tot", it.kkal); put("totH", it.soat); put("src", it.manba) }
                        // src comes from the total-energy bucket when there is one; otherwise the
                        // active bucket's source is used.
                        a?.let { put("act", it.kkal); put("actH", it.soat); if (!containsKey("src")) put("src", it.manba) }
                    }
                }
                out
            }
        }
    }.getOrNull()

    /** Google Fit sahifasini Play do‘konida ochadi. */
    fun fitIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$FIT"))
        .setPackage("com.android.vending")

    fun fitOrnatilgan(ctx: Context): Boolean = runCatching {
        // getPackageInfo throws when the package is missing, and getOrDefault turns that into
        // false.
        ctx.packageManager.getPackageInfo(FIT, 0); true
    }.getOrDefault(false)

    /**
     * Health Connect mavjud bo‘lsa: 34+ — uning bosh sozlamalari, aks holda eski sozlamalar amali.
     * Mavjud bo‘lmasa — Play do‘konidagi Health Connect sahifasi (overlay).
     */
    fun ochishIntent(ctx: Context): Intent {
        // An available provider opens its settings screen, and the action string depends on
        // whether the device runs API 34 or higher.
        if (holat(ctx) == "ok") return Intent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                "android.health.connect.action.HEALTH_HOME_SETTINGS"
            else "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS",
        )
        // Otherwise the Play Store listing for the provider opens with an onboarding url
        // parameter, the overlay flag and this app's package as callerId.
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PROVIDER&url=healthconnect%3A%2F%2Fonboarding"))
            .setPackage("com.android.vending")
            .putExtra("overlay", true)
            .putExtra("callerId", ctx.packageName)
    }
}
