// Stand-in for the phone's Health Connect service (Android 14+): the "healthconnect" service is
// published through ShadowServiceManager, and android.health.connect.HealthConnectManager is
// shadowed (named in robolectric.properties), so that the real androidx connect-client runs against
// it. It holds the records put in (steps, total and active calories, each with its time span, data
// origin package and device type) and answers what the library calls: reading the records of a type
// in a time range by page, and the step totals per period, computed from those records. Which
// health permissions are granted is the app's own permission state, which the library reads.
package uz.kalki.fit.stubs;

import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsGroupedByPeriodResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.Binder;
import android.os.OutcomeReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HcXizmati {
    private static final List<IntervalRecord> yozuvlar = new ArrayList<>();
    private static Object telefon;

    /** Health Connect is on the phone; call it before the app starts. */
    public static void ornat() {
        yangi();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                IHealthConnectService.Stub.asInterface(new Binder()));
        ShadowServiceManager.setServiceAvailability("healthconnect", true);
    }

    /** Health Connect is not on the phone, as Robolectric first has it. */
    public static void yoq() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
    }

    /** A record from another app: tur "qadam" (steps), "jami" or "faol" (total or active kcal). */
    public static void qosh(String tur, Instant bosh, Instant oxir, double qiymat, String paket, int qurilma) {
        yangi();
        Metadata m = new Metadata.Builder().setId(UUID.randomUUID().toString())
                .setDataOrigin(new DataOrigin.Builder().setPackageName(paket).build())
                .setDevice(new Device.Builder().setType(qurilma).build()).build();
        IntervalRecord r;
        switch (tur) {
            case "qadam": r = new StepsRecord.Builder(m, bosh, oxir, (long) qiymat).build(); break;
            case "jami": r = new TotalCaloriesBurnedRecord.Builder(m, bosh, oxir, Energy.fromCalories(qiymat * 1000)).build(); break;
            case "faol": r = new ActiveCaloriesBurnedRecord.Builder(m, bosh, oxir, Energy.fromCalories(qiymat * 1000)).build(); break;
            default: throw new IllegalArgumentException(tur);
        }
        synchronized (yozuvlar) {
            yozuvlar.add(r);
        }
    }

    /**
     * A record in the launcher's form: {tur, kun (days back, 0 today), bosh and oxir ("HH:mm", an end
     * before the start is on the next day), qiymat, paket, qurilma}. A record lies in the past, so one
     * that would end later ends now.
     */
    public static void qosh(JSONObject h) throws JSONException {
        ZoneId z = ZoneId.systemDefault();
        LocalDate kun = LocalDate.now().minusDays(h.optInt("kun"));
        LocalTime bosh = LocalTime.parse(h.getString("bosh")), oxir = LocalTime.parse(h.getString("oxir"));
        Instant b = Collections.min(List.of(Instant.now(), kun.plusDays(oxir.isAfter(bosh) ? 0 : 1).atTime(oxir).atZone(z).toInstant()));
        Instant a = Collections.min(List.of(b.minusSeconds(60), kun.atTime(bosh).atZone(z).toInstant()));
        qosh(h.getString("tur"), a, b, h.getDouble("qiymat"), h.getString("paket"), h.optInt("qurilma"));
    }

    /** Each run's application is a new phone, with no records. */
    private static synchronized void yangi() {
        if (telefon != RuntimeEnvironment.getApplication()) {
            telefon = RuntimeEnvironment.getApplication();
            synchronized (yozuvlar) {
                yozuvlar.clear();
            }
        }
    }

    private static Instant[] oraliq(TimeRangeFilter f) {
        if (f instanceof TimeInstantRangeFilter) {
            TimeInstantRangeFilter t = (TimeInstantRangeFilter) f;
            return new Instant[] {t.getStartTime(), t.getEndTime()};
        }
        LocalTimeRangeFilter l = (LocalTimeRangeFilter) f;
        ZoneId z = ZoneId.systemDefault();
        return new Instant[] {l.getStartTime().atZone(z).toInstant(), l.getEndTime().atZone(z).toInstant()};
    }

    /** The records of a type that overlap [a, b), oldest first. */
    private static List<IntervalRecord> ichida(Class<?> tur, Instant a, Instant b) {
        yangi();
        List<IntervalRecord> l = new ArrayList<>();
        synchronized (yozuvlar) {
            for (IntervalRecord r : yozuvlar) {
                if (tur.isInstance(r) && r.getStartTime().isBefore(b) && r.getEndTime().isAfter(a)) l.add(r);
            }
        }
        l.sort(Comparator.comparing(IntervalRecord::getStartTime));
        return l;
    }

    /** Reading a type needs its health permission, granted to the app. */
    private static boolean ruxsat(Class<?> tur, OutcomeReceiver<?, HealthConnectException> callback) {
        String r = tur == StepsRecord.class ? HealthPermissions.READ_STEPS
                : tur == TotalCaloriesBurnedRecord.class ? HealthPermissions.READ_TOTAL_CALORIES_BURNED
                : HealthPermissions.READ_ACTIVE_CALORIES_BURNED;
        if (RuntimeEnvironment.getApplication().checkSelfPermission(r) == PackageManager.PERMISSION_GRANTED) return true;
        callback.onError(new HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have " + r));
        return false;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        ReadRecordsRequestUsingFilters<T> f = (ReadRecordsRequestUsingFilters<T>) request;
        if (!ruxsat(f.getRecordType(), callback)) return;
        Instant[] o = oraliq(f.getTimeRangeFilter());
        List<IntervalRecord> l = ichida(f.getRecordType(), o[0], o[1]);
        int dan = (int) Math.max(0, f.getPageToken());
        int gacha = Math.min(l.size(), dan + f.getPageSize());
        List<T> sahifa = new ArrayList<>();
        for (IntervalRecord r : l.subList(Math.min(dan, gacha), gacha)) sahifa.add((T) r);
        ReadRecordsResponse<T> javob = new ReadRecordsResponse<>(sahifa, gacha < l.size() ? gacha : -1);
        executor.execute(() -> callback.onResult(javob));
    }

    /** Step totals per period: each record counts by the share of its span inside the period. */
    @Implementation
    protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period, Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> callback) {
        if (!ruxsat(StepsRecord.class, callback)) return;
        LocalTimeRangeFilter f = (LocalTimeRangeFilter) request.getTimeRangeFilter();
        ZoneId z = ZoneId.systemDefault();
        List<AggregateRecordsGroupedByPeriodResponse<T>> javob = new ArrayList<>();
        for (LocalDateTime a = f.getStartTime(); a.isBefore(f.getEndTime()); a = a.plus(period)) {
            LocalDateTime b = a.plus(period).isAfter(f.getEndTime()) ? f.getEndTime() : a.plus(period);
            Instant ia = a.atZone(z).toInstant(), ib = b.atZone(z).toInstant();
            Map<Integer, AggregateResult<?>> natija = new HashMap<>();
            for (AggregationType<T> t : request.getAggregationTypes()) {
                if (!t.equals(StepsRecord.STEPS_COUNT_TOTAL)) continue;
                double jami = 0;
                TreeSet<String> manbalar = new TreeSet<>();
                for (IntervalRecord r : ichida(StepsRecord.class, ia, ib)) {
                    long s = r.getEndTime().toEpochMilli() - r.getStartTime().toEpochMilli();
                    long ichi = Math.min(ib.toEpochMilli(), r.getEndTime().toEpochMilli())
                            - Math.max(ia.toEpochMilli(), r.getStartTime().toEpochMilli());
                    jami += ((StepsRecord) r).getCount() * (s <= 0 ? 1.0 : (double) ichi / s);
                    manbalar.add(r.getMetadata().getDataOrigin().getPackageName());
                }
                if (manbalar.isEmpty()) continue;
                natija.put(t.getAggregationTypeIdentifier(), new AggregateResult<>(Math.round(jami))
                        .setZoneOffset(z.getRules().getOffset(ia)).setDataOrigins(new ArrayList<>(manbalar)));
            }
            javob.add(new AggregateRecordsGroupedByPeriodResponse<>(a, b, natija));
        }
        executor.execute(() -> callback.onResult(javob));
    }
}
