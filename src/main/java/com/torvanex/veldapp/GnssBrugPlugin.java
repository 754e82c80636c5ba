/*
 * Bridges the device's GNSS hardware and an external Bluetooth receiver to the web side of a
 * Capacitor app. Position updates from the GPS provider become "posisie" events, enriched with the
 * fix quality parsed from internal GGA sentences and a count of satellites used in the fix. Raw
 * measurements and NMEA lines are written to a text log under the app's roulogs folder. A paired
 * receiver's byte stream is copied to a .ubx file on its own read thread, while GGA sentences
 * found in it become "btposisie" events. load() creates the shared background thread and must run
 * before any plugin method; rouSlot guards both the raw-log writer and the Bluetooth fields, a
 * generation counter decides which connect, read loop or close may touch them, and werkDiensBy
 * keeps RouLogDiens running while either log is active.
 */
package com.torvanex.veldapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * GnssBrugPlugin — GNSS-toegang vir die web-kant:
 *
 *  1) Lopende posisiestroom uit die toestel se GPS-verskaffer, met die
 *     GGA-fix-kwaliteit uit die interne NMEA-stroom en die aantal satelliete in die fix.
 *  2) Rou GNSS-metings en NMEA na 'n teksleer in GnssLogger-formaat
 *     (via registerGnssMeasurementsCallback).
 *  3) 'n Eksterne ontvanger oor Bluetooth-SPP: die rou grepe word na 'n `.ubx`-leer
 *     geskryf, en GGA-sinne uit die stroom word as posisies gestuur.
 *
 * Solank 'n log of Bluetooth-verbinding aktief is, hou die voorgrond-diens
 * (RouLogDiens) die proses lewendig.
 *
 * Toestemming-aliasse:
 *  - "ligging"       → ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION
 *  - "bluetooth"     → BLUETOOTH_CONNECT (Android 12+)
 *  - "kennisgewings" → POST_NOTIFICATIONS
 */
@CapacitorPlugin(
    name = "GnssBrug",
    permissions = {
        @Permission(alias = "ligging", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "bluetooth", strings = {
            Manifest.permission.BLUETOOTH_CONNECT
        }),
        // Kennisgewings vir die voorgrond-diens se kennisgewing.
        @Permission(alias = "kennisgewings", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class GnssBrugPlugin extends Plugin {

    // Obtained once in load(); every listener registration and removal in this class goes through
    // this one manager.
    private LocationManager locMan;
    // Started in load() and ended with quitSafely in handleOnDestroy; NMEA, satellite-status and
    // measurement callbacks and Bluetooth connect attempts all run on its looper, so they run one
    // after another rather than concurrently.
    private HandlerThread agtergrondDraad;
    private Handler agtergrondHandler;
    // A method reference makes execute(r) become agtergrondHandler.post(r), so the Executor
    // overload used on API 30+ delivers on the same thread as the Handler overload used on older
    // versions.
    private Executor agtergrondUitvoerder;   // Android 11+ GnssMeasurements-callback-hardloper

    // ── Posisiestroom ────────────────────────────────────────────────────────
    private boolean posisieAktief = false;
    private LocationListener locLuisteraar;
    private OnNmeaMessageListener nmeaLuisteraar;   // GGA-fix-kwaliteit uit die interne NMEA-stroom
    private GnssStatus.Callback statusLuisteraar;   // satelliete in die fix
    // Written on the background thread by verwerkInterneNmea and read on the main thread by
    // stootPosisie; volatile makes each single write visible without a lock.
    private volatile int fixKwaliteit = 0;          // GGA-fix-kwaliteit (0 = geen)
    // Zero means no GGA has been seen since the stream started or stopped; stootPosisie treats it
    // as "no fresh quality".
    private volatile long fixKwaliteitTydMs = 0;    // elapsedRealtime van mees resente GGA
    // Overwritten whole by each status callback, so it always reflects the latest satellite
    // snapshot rather than an accumulation.
    private volatile int satsInFix = 0;             // satelliete in die fix

    /** Maksimum ouderdom van die interne GGA-fix-kwaliteit (ms) voordat dit nie meer saamgestuur word nie. */
    private static final long FIX_VARS_MS = 5000;

    // ── Rou GNSS-logging (GnssLogger-formaat) ────────────────────────────────
    private GnssMeasurementsEvent.Callback rouLuisteraar;
    // Registered next to the measurement callback so NMEA lines interleave with Raw lines in the
    // same file in arrival order.
    private OnNmeaMessageListener rouNmeaLuisteraar;
    // Null means no raw log is active; every reader tests it under rouSlot, and setting it to null
    // is what ends a log in each stop path.
    private BufferedWriter rouSkrywer;
    // Its on-disk length is reported as the byte count in status events and listings; it is
    // cleared on stop and after a write failure.
    private File rouLeer;
    // rouMetings counts Raw lines written and rouEpogte counts measurement events; both are reset
    // when a log starts and when it is stopped.
    private long rouMetings = 0, rouEpogte = 0;
    private final Object rouSlot = new Object();   // bewaak start/stop/skryf/sluit

    // ── Eksterne ontvanger oor Bluetooth ─────────────────────────────────────
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Socket of the published connection; only the newest connect sets it, under rouSlot, and
    // btMaakToe closes and clears it.
    private BluetoothSocket btSok;
    // Receives every byte read from the receiver unchanged; writes happen under rouSlot so a close
    // cannot interleave with a write.
    private FileOutputStream btRouUit;
    private File btRouLeer;
    // Cleared by btOntkoppel, btMaakToe and handleOnDestroy; the read loop checks it before each
    // blocking read.
    private volatile boolean btLoop = false;   // leeslus nog aktief
    private volatile boolean btBesig = false;  // koppel tans aan die gang
    private int btGeslag = 0;                  // generasie — elke koppel neem 'n nuwe nommer; net die jongste mag die verbinding bewaar
    // Reset to 0 on each successful connect and left in place after disconnect, so status calls
    // can still report the last session's size.
    private long btGrepe = 0;                  // grepe tot dusver na die .ubx-leer geskryf
    // Holds a partial NMEA sentence between reads, so a sentence split across two 4096-byte reads
    // is still assembled whole.
    private final StringBuilder btNmeaBuffer = new StringBuilder();

    // ── Lewensiklus ──────────────────────────────────────────────────────────

    @Override
    public void load() {
        locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // The thread must be started before getLooper() is called, otherwise no looper exists yet
        // for the Handler.
        agtergrondDraad = new HandlerThread("gnssbrug");
        agtergrondDraad.start();
        agtergrondHandler = new Handler(agtergrondDraad.getLooper());
        // Built after the handler because the method reference captures agtergrondHandler's post
        // method.
        agtergrondUitvoerder = agtergrondHandler::post;
    }

    // ── Posisiestroom ────────────────────────────────────────────────────────

    private boolean fineToegestaan() {
        // Only FINE counts as sufficient; a grant of COARSE alone still returns false here.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Used only to choose the rejection message when the permission dialog returns without FINE.
    private boolean coarseToegestaan() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    // Asks for the "ligging" alias when FINE is missing; Capacitor keeps the call and hands it to
    // liggingToegestaan once the user answers, otherwise the stream starts at once.
    @PluginMethod
    public void beginPosisie(PluginCall oproep) {
        // Net presiese (FINE) ligging is goed genoeg vir opmeting.
        if (!fineToegestaan()) {
            // The third argument names the callback method, so renaming liggingToegestaan requires
            // changing this string too.
            requestPermissionForAlias("ligging", oproep, "liggingToegestaan");
            return;
        }
        beginPosisieIntern(oproep);
    }

    // Three outcomes after the dialog: FINE granted starts the stream, COARSE only rejects with
    // instructions for enabling precise location, nothing granted rejects outright.
    @PermissionCallback
    private void liggingToegestaan(PluginCall oproep) {
        if (fineToegestaan()) {
            beginPosisieIntern(oproep);
        } else if (coarseToegestaan()) {
            // Slegs benaderde ligging toegestaan: die gebruiker moet presiese ligging aanskakel.
            oproep.reject(
                "Kies 'Presiese ligging' — benaderde ligging werk nie vir opmeting nie. " +
                "Instellings → Apps → Veldapp → Toestemmings → Ligging → 'Gebruik presiese ligging' AAN."
            );
        } else {
            oproep.reject(
                "Liggingtoestemming geweier — skakel Ligging vir die Veldapp aan by Instellings."
            );
        }
    }

    // Registers location updates on the main looper and the NMEA and satellite-status listeners on
    // the background handler; a call while already active resolves without registering anything a
    // second time.
    private void beginPosisieIntern(PluginCall oproep) {
        if (posisieAktief) {
            oproep.resolve();
            return;
        }
        // A failing registration such as a SecurityException rejects the call; posisieAktief is
        // set only after all three registrations have returned.
        try {
            // Begin met skoon waardes sodat 'n vorige sessie se fix-kwaliteit nie oorloop nie.
            fixKwaliteit = 0;
            fixKwaliteitTydMs = 0;
            satsInFix = 0;
            locLuisteraar = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    stootPosisie(loc);
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {
                    JSObject d = new JSObject();
                    d.put("fout", "GPS-verskaffer is afgeskakel — skakel Ligging aan");
                    notifyListeners("posisieFout", d);
                }
            };
            // GPS provider only, with a minimum interval of 1000 ms and no minimum distance, so
            // updates are not suppressed when the device stands still during a survey.
            locMan.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0, locLuisteraar, Looper.getMainLooper());

            // Interne NMEA-stroom vir die GGA-fix-kwaliteit:
            // 0 geen, 1 GPS outonoom, 2 DGPS, 4 RTK vas, 5 RTK dryf.
            nmeaLuisteraar = (sin, tydStempelMs) -> verwerkInterneNmea(sin);
            // The Handler overload runs the listener on the background thread, keeping NMEA
            // parsing off the main thread.
            locMan.addNmeaListener(nmeaLuisteraar, agtergrondHandler);

            // Tel die satelliete wat in die fix gebruik word.
            statusLuisteraar = new GnssStatus.Callback() {
                // Counts satellites flagged usedInFix across every satellite in the snapshot; e.g.
                // 30 visible with 14 used gives 14.
                @Override public void onSatelliteStatusChanged(GnssStatus status) {
                    int inFix = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) inFix++;
                    }
                    // Assigned once after the loop so stootPosisie never sees a half-counted
                    // value.
                    satsInFix = inFix;
                }
            };
            locMan.registerGnssStatusCallback(statusLuisteraar, agtergrondHandler);

            posisieAktief = true;
            oproep.resolve();
        } catch (Exception e) {
            oproep.reject("Kon nie posisie-stroom begin nie: " + e.getMessage());
        }
    }

    // Builds one "posisie" event from a Location: missing altitude becomes JSON null, missing
    // accuracy the value 99.0, and speed, bearing and vertical accuracy are omitted when absent so
    // the web side can tell absence from zero.
    private void stootPosisie(Location loc) {
        JSObject d = new JSObject();
        d.put("lat", loc.getLatitude());
        d.put("lon", loc.getLongitude());
        if (loc.hasAltitude()) d.put("alt", loc.getAltitude());
        else d.put("alt", JSObject.NULL);
        d.put("akk", loc.hasAccuracy() ? loc.getAccuracy() : 99.0);
        // API 26+: vertikale akkuraatheid in meter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) {
            d.put("altAkk", loc.getVerticalAccuracyMeters());
        }
        if (loc.hasSpeed()) d.put("spoed", loc.getSpeed());
        if (loc.hasBearing()) d.put("rigting", loc.getBearing());
        // GNSS-tyd, toestel se wandklok en die monotone elapsedRealtimeNanos.
        d.put("gnssTyd", loc.getTime());
        // Wall-clock time is sent beside the GNSS time so the web side can compare the two clocks.
        d.put("toestelTyd", System.currentTimeMillis());
        d.put("elapsedRealtimeNanos", loc.getElapsedRealtimeNanos());
        // isMock bestaan eers vanaf API 31; ouer toestelle gebruik isFromMockProvider.
        boolean mock;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mock = loc.isMock();
        } else {
            mock = loc.isFromMockProvider();
        }
        d.put("isMock", mock);
        // GGA-fix-kwaliteit net as dit vars genoeg is.
        long ouderdom = SystemClock.elapsedRealtime() - fixKwaliteitTydMs;
        // The >0 test also omits the key before any GGA has arrived, since ouderdom would
        // otherwise be the whole time since boot.
        if (fixKwaliteitTydMs > 0 && ouderdom <= FIX_VARS_MS) {
            d.put("fixKwaliteit", fixKwaliteit);
        }
        // Sent on every event, including 0 before the first status callback.
        d.put("satsInFix", satsInFix);
        notifyListeners("posisie", d);
    }

    /** Ontleed die interne NMEA-stroom vir die GGA-fix-kwaliteit-veld. */
    private void verwerkInterneNmea(String sin) {
        // Cheap checks run before the checksum; the 10-character minimum also makes substring(3)
        // safe.
        if (sin == null || sin.length() < 10 || !sin.startsWith("$")) return;
        // Skips '$' and the two-letter talker, so "$GPGGA" and "$GNGGA" both yield "GGA...", and a
        // GGA from any constellation counts.
        String id = sin.substring(3);
        if (!id.startsWith("GGA")) return;
        if (!nmeaGeldig(sin)) return;
        // Field 6 after splitting on commas is the fix quality, e.g.
        // "$GNGGA,123519,4807.038,N,01131.000,E,4,..." gives 4.
        String[] velde = sin.split(",");
        // $GPGGA,tyd,lat,N/S,lon,E/W,FIX,sats,hdop,alt,M,geoïed,M,...
        if (velde.length > 6 && !velde[6].isEmpty()) {
            try {
                fixKwaliteit = Integer.parseInt(velde[6].trim());
                fixKwaliteitTydMs = SystemClock.elapsedRealtime();
            } catch (NumberFormatException ignore) {
                /* onleesbare fix-veld — ignoreer */
            }
        }
    }

    // Removes all three listeners and clears the fix state; it resolves even when no stream was
    // active, so repeated calls succeed.
    @PluginMethod
    public void stopPosisie(PluginCall oproep) {
        if (posisieAktief) {
            try {
                if (locLuisteraar != null) locMan.removeUpdates(locLuisteraar);
                if (nmeaLuisteraar != null) locMan.removeNmeaListener(nmeaLuisteraar);
                if (statusLuisteraar != null) locMan.unregisterGnssStatusCallback(statusLuisteraar);
            } catch (Exception ignore) {}
            posisieAktief = false;
            fixKwaliteit = 0;
            fixKwaliteitTydMs = 0;
            satsInFix = 0;
        }
        oproep.resolve();
    }

    // ── Rou GNSS-logging (GnssLogger-formaat) ────────────────────────────────

    @PluginMethod
    public void beginRouLog(PluginCall oproep) {
        // Rou metings vereis presiese (FINE) ligging.
        if (!fineToegestaan()) {
            // The callback name must match rouLogToegestaan; the same "ligging" alias is reused as
            // for the position stream.
            requestPermissionForAlias("ligging", oproep, "rouLogToegestaan");
            return;
        }
        beginRouLogIntern(oproep);
    }

    // Unlike liggingToegestaan there is no separate message for COARSE-only grants; anything short
    // of FINE is rejected.
    @PermissionCallback
    private void rouLogToegestaan(PluginCall oproep) {
        if (fineToegestaan()) {
            beginRouLogIntern(oproep);
        } else {
            oproep.reject("Presiese liggingtoestemming is nodig vir rou GNSS-logging.");
        }
    }

    // Opens a timestamped log, writes the header, registers the measurement callback and then the
    // NMEA listener, and only then publishes the writer under rouSlot; until publication the
    // callbacks see rouSkrywer null and drop their data.
    private void beginRouLogIntern(PluginCall oproep) {
        synchronized (rouSlot) {
            // A second start returns the existing file with reedsAktief true instead of opening
            // another log.
            if (rouSkrywer != null) {   // reeds aktief — idempotent
                JSObject d = new JSObject();
                d.put("leer", rouLeer.getName());
                d.put("pad", rouLeer.getAbsolutePath());
                d.put("reedsAktief", true);
                oproep.resolve(d);
                return;
            }
        }
        BufferedWriter skrywer = null;
        File leer = null;
        try {
            // veiligeNaam turns the session into a file-name-friendly part, e.g. "Plot 7/A"
            // becomes "Plot_7_A".
            String sessie = oproep.getString("sessie", "sessie");
            String stempel = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The same app-specific external folder holds Bluetooth .ubx files and is what
            // lysRouLogs lists and deelLeer restricts sharing to.
            File gids = new File(getContext().getExternalFilesDir(null), "roulogs");
            if (!gids.exists() && !gids.mkdirs()) {
                throw new IOException("Kon nie roulogs-gids skep nie");
            }
            leer = new File(gids, "gnss_" + veiligeNaam(sessie) + "_" + stempel + ".txt");

            skrywer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(leer), StandardCharsets.UTF_8));
            // Header lines start with "#"; the Raw line lists the column order that skryfMetings
            // and klokKern must keep matching.
            skrywer.write("# "); skrywer.newLine();
            skrywer.write("# Header Description:"); skrywer.newLine();
            skrywer.write("# Meerkat Veldapp rou GNSS-log (GnssLogger-formaat)"); skrywer.newLine();
            skrywer.write("# Toestel: " + Build.MANUFACTURER + " " + Build.MODEL
                + " Android " + Build.VERSION.RELEASE); skrywer.newLine();
            skrywer.write("# Sessie: " + sessie); skrywer.newLine();
            skrywer.write("# "); skrywer.newLine();
            skrywer.write("# Raw,ElapsedRealtimeMillis,TimeNanos,LeapSecond,TimeUncertaintyNanos,"
                + "FullBiasNanos,BiasNanos,BiasUncertaintyNanos,DriftNanosPerSecond,"
                + "DriftUncertaintyNanosPerSecond,HardwareClockDiscontinuityCount,Svid,"
                + "TimeOffsetNanos,State,ReceivedSvTimeNanos,ReceivedSvTimeUncertaintyNanos,"
                + "Cn0DbHz,PseudorangeRateMetersPerSecond,PseudorangeRateUncertaintyMetersPerSecond,"
                + "AccumulatedDeltaRangeState,AccumulatedDeltaRangeMeters,"
                + "AccumulatedDeltaRangeUncertaintyMeters,CarrierFrequencyHz,CarrierCycles,"
                + "CarrierPhase,CarrierPhaseUncertainty,MultipathIndicator,SnrInDb,"
                + "ConstellationType,AgcDb,CodeType"); skrywer.newLine();
            skrywer.write("# Fix,Provider,Latitude,Longitude,Altitude,Speed,Accuracy,(UTC)TimeInMs");
            skrywer.newLine();
            // Matches the format skryfNmea writes: the sentence, then the listener's timestamp in
            // ms.
            skrywer.write("# NMEA,Sentence,(UTC)TimeInMs"); skrywer.newLine();
            skrywer.write("# "); skrywer.newLine();

            rouLuisteraar = new GnssMeasurementsEvent.Callback() {
                @Override public void onGnssMeasurementsReceived(GnssMeasurementsEvent gebeurtenis) {
                    skryfMetings(gebeurtenis);
                }
            };
            boolean ok;
            // API 30+ uses the Executor overload and older versions the Handler overload; both
            // deliver on the background thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ok = locMan.registerGnssMeasurementsCallback(agtergrondUitvoerder, rouLuisteraar);
            } else {
                ok = locMan.registerGnssMeasurementsCallback(rouLuisteraar, agtergrondHandler);
            }
            // A false return means the platform refused the callback; the header-only file is
            // closed and deleted so no empty log appears in the list.
            if (!ok) {
                skrywer.close();
                leer.delete();
                oproep.reject("Hierdie toestel weier rou GNSS-metings "
                    + "(registerGnssMeasurementsCallback het misluk)");
                return;
            }
            // Rou NMEA saam met die metings in dieselfde leer.
            rouNmeaLuisteraar = (sin, tydStempelMs) -> skryfNmea(sin, tydStempelMs);
            // Registered only after measurements were accepted, so a refused device never leaves a
            // stray NMEA listener behind.
            locMan.addNmeaListener(rouNmeaLuisteraar, agtergrondHandler);

            // Publication and counter reset happen together under the lock, so a callback sees
            // either no log or a fully initialised one.
            synchronized (rouSlot) {
                rouSkrywer = skrywer;
                rouLeer = leer;
                rouMetings = 0;
                rouEpogte = 0;
            }
            // Runs after publication because werkDiensBy reads rouSkrywer to decide whether the
            // service is needed.
            werkDiensBy();
            // The request is not awaited; logging runs whether or not the notification permission
            // is granted.
            vraKennisgewingToestemming();

            JSObject d = new JSObject();
            d.put("leer", leer.getName());
            d.put("pad", leer.getAbsolutePath());
            oproep.resolve(d);
        } catch (Exception e) {
            // A failure before the writer is published closes it, removes the registrations and
            // deletes the header-only file.
            if (skrywer != null && rouSkrywer != skrywer) {
                try { skrywer.close(); } catch (IOException ignore) {}
                try { locMan.unregisterGnssMeasurementsCallback(rouLuisteraar); } catch (Exception ignore) {}
                try { locMan.removeNmeaListener(rouNmeaLuisteraar); } catch (Exception ignore) {}
                leer.delete();
            }
            oproep.reject("Kon nie rou-log begin nie: " + e.getMessage());
        }
    }

    /** Vra op Android 13+ vir POST_NOTIFICATIONS sodat die voorgrond-diens se kennisgewing kan wys. */
    private void vraKennisgewingToestemming() {
        // Below API 33 posting notifications needs no runtime grant, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (getActivity() == null) return;  // geen aktiwiteit om die dialoog te wys nie
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // The result of this request is never read here; the request only shows the system
                // dialog.
                ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4242);
            } catch (Exception ignore) {}
        }
    }

    /** Skryf een rou NMEA-reël as `NMEA,<sin>,<tyd>`; 'n skryffout stop die log. */
    private void skryfNmea(String sin, long tydStempelMs) {
        // trim removes the sentence's trailing CR LF so each entry stays on one line, e.g.
        // "$GPGGA,...*hh\r\n" becomes "NMEA,$GPGGA,...*hh,<ms>".
        if (sin == null) return;
        synchronized (rouSlot) {
            // Events still queued after a stop arrive here with rouSkrywer null and are dropped.
            if (rouSkrywer == null) return;
            try {
                rouSkrywer.write("NMEA," + sin.trim() + "," + tydStempelMs);
                rouSkrywer.newLine();
            } catch (IOException e) {
                rouLogFouthantering(e);
            }
        }
    }

    // Writes one Raw line per satellite measurement in the event, all sharing the event's clock
    // columns and one elapsedRealtime stamp, then flushes once per event.
    private void skryfMetings(GnssMeasurementsEvent gebeurtenis) {
        synchronized (rouSlot) {
            if (rouSkrywer == null) return;
            try {
                GnssClock klok = gebeurtenis.getClock();
                // Clock columns are identical for every measurement of one event, so they are
                // built once and reused.
                String kern = klokKern(klok);

                // Taken when the event is written rather than from the measurement, so it reflects
                // delivery time on this device.
                long tydStempelMs = SystemClock.elapsedRealtime();
                for (GnssMeasurement m : gebeurtenis.getMeasurements()) {
                    StringBuilder r = new StringBuilder("Raw,");
                    r.append(tydStempelMs).append(',');     // ElapsedRealtimeMillis
                    r.append(kern);
                    r.append(m.getSvid()).append(',');
                    r.append(m.getTimeOffsetNanos()).append(',');
                    r.append(m.getState()).append(',');
                    r.append(m.getReceivedSvTimeNanos()).append(',');
                    r.append(m.getReceivedSvTimeUncertaintyNanos()).append(',');
                    r.append(m.getCn0DbHz()).append(',');
                    r.append(m.getPseudorangeRateMetersPerSecond()).append(',');
                    r.append(m.getPseudorangeRateUncertaintyMetersPerSecond()).append(',');
                    r.append(m.getAccumulatedDeltaRangeState()).append(',');
                    r.append(m.getAccumulatedDeltaRangeMeters()).append(',');
                    r.append(m.getAccumulatedDeltaRangeUncertaintyMeters()).append(',');
                    // Optional values become empty fields, giving ",," so that later columns keep
                    // their positions.
                    r.append(m.hasCarrierFrequencyHz() ? m.getCarrierFrequencyHz() : "").append(',');
                    r.append(m.hasCarrierCycles() ? m.getCarrierCycles() : "").append(',');
                    r.append(m.hasCarrierPhase() ? m.getCarrierPhase() : "").append(',');
                    r.append(m.hasCarrierPhaseUncertainty() ? m.getCarrierPhaseUncertainty() : "").append(',');
                    r.append(m.getMultipathIndicator()).append(',');
                    r.append(m.hasSnrInDb() ? m.getSnrInDb() : "").append(',');
                    r.append(m.getConstellationType()).append(',');
                    // AGC is read only from API 26 and code type only from API 29; below those the
                    // column stays empty so the column count never changes.
                    r.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m.hasAutomaticGainControlLevelDb()
                        ? m.getAutomaticGainControlLevelDb() : "").append(',');
                    r.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && m.hasCodeType()
                        ? m.getCodeType() : "");
                    rouSkrywer.write(r.toString());
                    rouSkrywer.newLine();
                    rouMetings++;
                }
                rouEpogte++;
                rouSkrywer.flush();   // sodat die leer op skyf reeds bruikbaar is

                // With rouEpogte counting from 1, a "roustat" event goes out after events 5, 10,
                // 15 and so on.
                if (rouEpogte % 5 == 0) {   // stuur elke vyfde epog 'n status
                    JSObject d = new JSObject();
                    d.put("metings", rouMetings);
                    // Read after the flush above, so it counts every byte written so far.
                    d.put("grepe", rouLeer.length());
                    d.put("leer", rouLeer.getName());
                    notifyListeners("roustat", d);
                }
            } catch (Throwable t) {   // vang ook RuntimeException en Error, nie net IOException nie
                // Any failure stops the whole log instead of continuing with a file that may be
                // missing lines.
                rouLogFouthantering(t);
            }
        }
    }

    /** Stop die rou-log ná 'n fout en laat die web-kant weet. Word binne rouSlot geroep. */
    private void rouLogFouthantering(Throwable t) {
        // Each step sits in its own try so a failing unregister cannot stop the writer from being
        // closed and nulled; counters are left for the next start to reset.
        try { if (rouLuisteraar != null) locMan.unregisterGnssMeasurementsCallback(rouLuisteraar); }
        catch (Exception ignore) {}
        try { if (rouNmeaLuisteraar != null) locMan.removeNmeaListener(rouNmeaLuisteraar); }
        catch (Exception ignore) {}
        try { if (rouSkrywer != null) rouSkrywer.close(); }
        catch (Exception ignore) {}
        rouSkrywer = null;

        JSObject d = new JSObject();
        d.put("fout", "Rou-log het gefaal en is gestop: " + t.getMessage());
        if (rouLeer != null) d.put("leer", rouLeer.getName());
        rouLeer = null;
        notifyListeners("rouFout", d);
        // werkDiensBy enters rouSlot again while the caller holds it; Java monitors are reentrant,
        // so this does not block.
        werkDiensBy();
    }

    /** Begin of stop die voorgrond-diens na gelang van of 'n log of Bluetooth-verbinding aktief is. */
    private void werkDiensBy() {
        // The service is needed while a raw log or the Bluetooth read loop is active; starting is
        // repeated on each call and stopping happens only when neither remains.
        boolean nodig;
        synchronized (rouSlot) {
            nodig = rouSkrywer != null || btLoop;
        }
        Intent i = new Intent(getContext(), RouLogDiens.class);
        try {
            if (nodig) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 an app running in the background must use startForegroundService
                    // to start a service that stays in the foreground.
                    getContext().startForegroundService(i);
                } else {
                    getContext().startService(i);
                }
            } else {
                getContext().stopService(i);
            }
        } catch (Exception ignore) {
        }
    }

    /** Die klok-kolomme van 'n Raw-reël, elk gevolg deur 'n komma. */
    private String klokKern(GnssClock klok) {
        // Values follow the header order from TimeNanos to HardwareClockDiscontinuityCount; the
        // trailing comma lets skryfMetings append Svid directly.
        StringBuilder s = new StringBuilder();
        s.append(klok.getTimeNanos()).append(',');
        s.append(klok.hasLeapSecond() ? klok.getLeapSecond() : "").append(',');
        s.append(klok.hasTimeUncertaintyNanos() ? klok.getTimeUncertaintyNanos() : "").append(',');
        s.append(klok.hasFullBiasNanos() ? klok.getFullBiasNanos() : "").append(',');
        s.append(klok.hasBiasNanos() ? klok.getBiasNanos() : "").append(',');
        s.append(klok.hasBiasUncertaintyNanos() ? klok.getBiasUncertaintyNanos() : "").append(',');
        s.append(klok.hasDriftNanosPerSecond() ? klok.getDriftNanosPerSecond() : "").append(',');
        s.append(klok.hasDriftUncertaintyNanosPerSecond() ? klok.getDriftUncertaintyNanosPerSecond() : "")
            .append(',');
        s.append(klok.getHardwareClockDiscontinuityCount()).append(',');
        return s.toString();
    }

    // Unregisters, flushes and closes under rouSlot, captures file name, path, size and count,
    // then clears state; the service update happens after the lock is released.
    @PluginMethod
    public void stopRouLog(PluginCall oproep) {
        JSObject d = new JSObject();
        String fout = null;
        synchronized (rouSlot) {
            // Stopping when nothing runs resolves with aktief false rather than rejecting.
            if (rouSkrywer == null) {
                d.put("aktief", false);
                oproep.resolve(d);
                return;
            }
            try {
                if (rouLuisteraar != null) locMan.unregisterGnssMeasurementsCallback(rouLuisteraar);
                if (rouNmeaLuisteraar != null) locMan.removeNmeaListener(rouNmeaLuisteraar);
                rouSkrywer.flush();
                rouSkrywer.close();
            } catch (Exception e) {
                // The file is closed all the same, and the failure is reported instead of success.
                fout = e.getMessage();
                // close is attempted a second time so a failed flush does not leave the file
                // handle open.
                try { rouSkrywer.close(); } catch (IOException ignore) {}
            }
            d.put("leer", rouLeer.getName());
            d.put("pad", rouLeer.getAbsolutePath());
            // Read after close, so the size includes every buffered byte.
            d.put("grepe", rouLeer.length());
            d.put("metings", rouMetings);
            rouSkrywer = null;
            rouLeer = null;
            rouMetings = 0;
            rouEpogte = 0;
        }
        werkDiensBy();
        // The state is already cleared, so the log counts as stopped even though the call is
        // rejected.
        if (fout != null) {
            oproep.reject("Kon nie rou-log stoor nie: " + fout);
            return;
        }
        oproep.resolve(d);
    }

    // Takes one snapshot of both logs under the lock; btRouLeer survives a disconnect, so btLeer
    // and btGrepe describe the last Bluetooth session.
    @PluginMethod
    public void rouLogStatus(PluginCall oproep) {
        JSObject d = new JSObject();
        synchronized (rouSlot) {
            d.put("aktief", rouSkrywer != null);
            if (rouLeer != null) {
                d.put("leer", rouLeer.getName());
                d.put("pad", rouLeer.getAbsolutePath());
                d.put("grepe", rouLeer.length());
                d.put("metings", rouMetings);
            }
            d.put("btAktief", btLoop);
            if (btRouLeer != null) {
                d.put("btLeer", btRouLeer.getName());
                d.put("btGrepe", btGrepe);
            }
        }
        oproep.resolve(d);
    }

    // Lists every file in roulogs, .txt and .ubx alike, with size, modification time and an aktief
    // flag for the open raw log or the Bluetooth file while its loop runs.
    @PluginMethod
    public void lysRouLogs(PluginCall oproep) {
        String aktieweBt = null;
        File gids = new File(getContext().getExternalFilesDir(null), "roulogs");
        JSArray lys = new JSArray();
        // listFiles returns null when the folder does not exist yet, which yields an empty list
        // below.
        File[] leers = gids.listFiles();
        String aktieweRou;
        synchronized (rouSlot) {
            aktieweRou = rouLeer != null ? rouLeer.getName() : null;
            // btLoop is checked because btRouLeer stays set after disconnect and would otherwise
            // mark a finished file as active.
            if (btRouLeer != null && btLoop) {
                aktieweBt = btRouLeer.getName();
            }
        }
        if (leers != null) {
            for (File f : leers) {
                JSObject d = new JSObject();
                d.put("leer", f.getName());
                d.put("pad", f.getAbsolutePath());
                d.put("grepe", f.length());
                d.put("gewysig", f.lastModified());
                d.put("aktief", f.getName().equals(aktieweRou) || f.getName().equals(aktieweBt));
                lys.put(d);
            }
        }
        JSObject uit = new JSObject();
        uit.put("logs", lys);
        oproep.resolve(uit);
    }

    @PluginMethod
    public void deelLeer(PluginCall oproep) {
        String pad = oproep.getString("pad");
        if (pad == null) {
            oproep.reject("Geen pad nie");
            return;
        }
        File leer = new File(pad);
        File gids = new File(getContext().getExternalFilesDir(null), "roulogs");
        try {
            // Net leers binne die roulogs-gids mag gedeel word.
            String basis = gids.getCanonicalPath() + File.separator;
            if (!leer.getCanonicalPath().startsWith(basis)) {
                oproep.reject("Slegs rou-logs kan gedeel word");
                return;
            }
        } catch (IOException e) {
            oproep.reject("Ongeldige pad");
            return;
        }
        synchronized (rouSlot) {
            // Files are matched by name, so an open raw or Bluetooth log is refused until stopped.
            boolean aktief = (rouLeer != null && leer.getName().equals(rouLeer.getName()))
                || (btLoop && btRouLeer != null && leer.getName().equals(btRouLeer.getName()));
            if (aktief) {
                oproep.reject("Hierdie log is nog aktief — stop dit eers, anders kry die kantoor 'n afgekapte lêer.");
                return;
            }
        }
        if (!leer.exists()) {
            oproep.reject("Lêer bestaan nie");
            return;
        }
        try {
            // FileProvider needs a provider declared with exactly this authority; a null activity
            // throws below and ends in the rejection.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", leer);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A generic binary type is used so the same share path serves both .txt and .ubx
            // files.
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(intent, "Deel rou-log"));
            oproep.resolve();
        } catch (Exception e) {
            oproep.reject("Kon nie deel nie: " + e.getMessage());
        }
    }

    // ── Eksterne ontvanger oor Bluetooth ─────────────────────────────────────

    @PluginMethod
    public void btLys(PluginCall oproep) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; older versions go straight
        // to the listing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetooth", oproep, "btToegestaan");
            return;
        }
        btLysIntern(oproep);
    }

    // Re-checks the same condition after the dialog, so a denial rejects and a grant lists
    // devices.
    @PermissionCallback
    private void btToegestaan(PluginCall oproep) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            oproep.reject("Bluetooth-toestemming geweier");
        } else {
            btLysIntern(oproep);
        }
    }

    // Returns null when the Bluetooth service or adapter is absent; callers treat that as "no
    // Bluetooth".
    private BluetoothAdapter kryAdapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    // Lists only already bonded devices; no discovery scan is started, so a receiver must be
    // paired in system settings first.
    private void btLysIntern(PluginCall oproep) {
        BluetoothAdapter adapter = kryAdapter();
        if (adapter == null) {
            oproep.reject("Geen Bluetooth op hierdie toestel nie");
            return;
        }
        if (!adapter.isEnabled()) {
            oproep.reject("Bluetooth is af — skakel dit aan");
            return;
        }
        JSArray lys = new JSArray();
        Set<BluetoothDevice> gepaar = adapter.getBondedDevices();
        for (BluetoothDevice toestel : gepaar) {
            JSObject d = new JSObject();
            d.put("naam", toestel.getName() != null ? toestel.getName() : "(naamloos)");
            d.put("adres", toestel.getAddress());
            lys.put(d);
        }
        JSObject uit = new JSObject();
        uit.put("toestelle", lys);
        oproep.resolve(uit);
    }

    // Reserves the slot with btBesig under the lock, takes a new generation number and connects on
    // the background thread because connect() blocks; the session defaults to "f9p".
    @PluginMethod
    public void btKoppel(PluginCall oproep) {
        String adres = oproep.getString("adres");
        String sessie = oproep.getString("sessie", "f9p");
        if (adres == null) {
            oproep.reject("Geen adres nie");
            return;
        }
        synchronized (rouSlot) {
            // Only one connection or connection attempt may exist at a time.
            if (btLoop || btBesig) {
                oproep.reject("Reeds gekoppel of besig om te koppel — ontkoppel eers");
                return;
            }
            btBesig = true;
        }
        BluetoothAdapter adapter = kryAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            btBesig = false;
            oproep.reject("Bluetooth is af");
            return;
        }
        int geslag;
        synchronized (rouSlot) {
            // Example: with btGeslag at 3 this connect takes 4; if btOntkoppel runs during
            // connect() it makes 5, so 4 ≠ 5 and this connect discards its socket.
            geslag = btGeslag + 1;
            btGeslag = geslag;
        }
        // Koppel op die agtergronddraad; connect() blokkeer.
        agtergrondHandler.post(() -> {
            BluetoothSocket sok = null;
            FileOutputStream uitStroom = null;
            try {
                BluetoothDevice toestel = adapter.getRemoteDevice(adres);
                sok = toestel.createRfcommSocketToServiceRecord(SPP_UUID);
                // Discovery is cancelled first because an active scan slows the RFCOMM connection.
                adapter.cancelDiscovery();
                sok.connect();
                String stempel = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                File gids = new File(getContext().getExternalFilesDir(null), "roulogs");
                if (!gids.exists() && !gids.mkdirs()) {
                    throw new IOException("Kon nie roulogs-gids skep nie");
                }
                // The file is created only after connect() succeeds, so a failed connection leaves
                // no empty .ubx behind.
                File leer = new File(gids, "f9p_" + veiligeNaam(sessie) + "_" + stempel + ".ubx");
                uitStroom = new FileOutputStream(leer);
                synchronized (rouSlot) {
                    // If btOntkoppel, another btKoppel or handleOnDestroy bumped btGeslag while
                    // connect() blocked, this connection is discarded and its stream and socket are
                    // closed. Only the newest request publishes state.
                    if (geslag != btGeslag) {   // 'n nuwer versoek het intussen oorgeneem
                        try { uitStroom.close(); } catch (IOException ignore) {}
                        try { sok.close(); } catch (IOException ignore) {}
                        btBesig = false;
                        oproep.reject("Verbinding is deur 'n nuwer versoek vervang");
                        return;
                    }
                    btSok = sok;
                    btRouUit = uitStroom;
                    btRouLeer = leer;
                    btGrepe = 0;
                    btLoop = true;
                    btBesig = false;
                }
                // Runs after btLoop is set, so werkDiensBy sees the connection and starts the
                // service.
                werkDiensBy();
                BluetoothSocket leesSok = sok;
                // Reading runs on a dedicated thread so the blocking loop never occupies the
                // background handler that also delivers NMEA and measurement callbacks.
                new Thread(() -> btLees(leesSok, geslag), "f9p-lees").start();
                JSObject d = new JSObject();
                d.put("gekoppel", true);
                d.put("rouLeer", leer.getName());
                oproep.resolve(d);
                JSObject s = new JSObject();
                s.put("status", "gekoppel");
                s.put("naam", toestel.getName());
                notifyListeners("btstatus", s);
            } catch (Exception e) {
                // On failure only the resources opened so far are closed, and btBesig is released
                // so a new attempt can start.
                if (uitStroom != null) {
                    try { uitStroom.close(); } catch (IOException ignore) {}
                }
                if (sok != null) {
                    try { sok.close(); } catch (IOException ignore) {}
                }
                synchronized (rouSlot) {
                    btBesig = false;
                }
                oproep.reject("Kon nie koppel nie: " + e.getMessage());
            }
        });
    }

    /** Leeslus: skryf die rou grepe na die .ubx-leer en ontleed NMEA daaruit. */
    private void btLees(BluetoothSocket sok, int geslag) {
        // Runs until the stream ends, an I/O error occurs, btLoop is cleared or a newer generation
        // takes over; the finally block always calls btMaakToe with this loop's generation.
        byte[] buffer = new byte[4096];
        try {
            InputStream in = sok.getInputStream();
            // The read blocks, so a disconnect usually ends the loop by closing the socket, which
            // makes the pending read throw, not by these flags alone.
            while (btLoop && geslag == btGeslag) {
                int n = in.read(buffer);
                if (n < 0) return;
                synchronized (rouSlot) {
                    // Re-checked under the lock so a superseded loop never writes into a newer
                    // connection's file.
                    if (geslag != btGeslag) return;
                    if (btRouUit != null) {
                        btRouUit.write(buffer, 0, n);
                        btGrepe += n;
                    }
                }
                // Parsing happens outside the lock so notifying the web side does not hold up
                // other users of rouSlot.
                verwerkBtGrepe(buffer, n);
            }
        } catch (IOException e) {
            // No loss event after a deliberate disconnect, since btLoop is then false or the
            // generation has moved on.
            if (btLoop && geslag == btGeslag) {
                JSObject d = new JSObject();
                d.put("status", "verbinding_verloor");
                d.put("fout", e.getMessage());
                notifyListeners("btstatus", d);
            }
        } finally {
            btMaakToe(geslag);
        }
    }

    /** Haal NMEA-sinne (van '$' tot '\n') uit die grepe-stroom. */
    private void verwerkBtGrepe(byte[] buffer, int n) {
        // Each byte is read as a Latin-1 char; binary data between sentences is skipped because
        // only bytes following a '$' are collected, and a new '$' always restarts the buffer.
        for (int i = 0; i < n; i++) {
            char c = (char) (buffer[i] & 0xff);
            if (c == '$') btNmeaBuffer.setLength(0);
            if (btNmeaBuffer.length() > 0 || c == '$') {
                // Standard NMEA sentences are at most 82 characters, so 120 leaves room; beyond
                // that the buffer stops growing until a newline or '$'.
                if (btNmeaBuffer.length() < 120) btNmeaBuffer.append(c);
                // The newline ends the sentence and trim removes the CR before it.
                if (c == '\n') {
                    String sin = btNmeaBuffer.toString().trim();
                    btNmeaBuffer.setLength(0);
                    if (sin.startsWith("$") && nmeaGeldig(sin)) {
                        verwerkBtNmea(sin);
                    }
                }
            }
        }
    }

    /** Stuur 'n GGA-sin van die eksterne ontvanger as "btposisie" na die web-kant. */
    private void verwerkBtNmea(String sin) {
        // Skips '$' and the talker, so GPGGA, GNGGA and others are all accepted.
        String kern = sin.length() > 3 ? sin.substring(3) : "";
        if (!kern.startsWith("GGA")) return;
        String[] v = sin.split(",");
        // At least 10 fields are required so that v[9], the altitude, exists.
        if (v.length < 10) return;
        try {
            // Empty time, latitude, longitude or quality fields mean there is no usable fix, so
            // the sentence is ignored.
            if (v[1].isEmpty() || v[2].isEmpty() || v[4].isEmpty() || v[6].isEmpty()) return;
            // Example: "3352.1234" with "S" gives 33 + 52.1234/60 = 33.868723, then -33.868723.
            double lat = nmeaGraad(v[2]);
            if (v[3].equals("S")) lat = -lat;
            double lon = nmeaGraad(v[4]);
            if (v[5].equals("W")) lon = -lon;
            int kwaliteit = Integer.parseInt(v[6].trim());
            // Quality 0 marks an invalid fix and is never sent, unlike the internal stream, which
            // records it.
            if (kwaliteit == 0) return;
            double hoogte = v[9].isEmpty() ? Double.NaN : Double.parseDouble(v[9]);
            JSObject d = new JSObject();
            d.put("lat", lat);
            d.put("lon", lon);
            if (!Double.isNaN(hoogte)) d.put("alt", hoogte);
            else d.put("alt", JSObject.NULL);
            d.put("fixKwaliteit", kwaliteit);
            d.put("gnssTyd", ggaNaEpog(v[1]));
            d.put("gnssTydBron", "gga-utc+toesteldatum");
            d.put("toestelTyd", System.currentTimeMillis());
            d.put("bron", "BT-F9P");
            // A missing HDOP falls back to 99.0, which makes the estimate large rather than
            // falsely precise.
            double hdop = (v.length > 8 && !v[8].isEmpty()) ? Double.parseDouble(v[8]) : 99.0;
            // Geskatte akkuraatheid: HDOP maal 'n basiswaarde volgens fix-kwaliteit.
            double basis;
            // Example: RTK fixed with HDOP 0.8 gives 0.016 m; HDOP 0.4 gives 0.008, which Math.max
            // raises to 0.01; DGPS with HDOP 1.2 gives 1.2 m.
            if (kwaliteit == 4) basis = 0.02;       // RTK vas
            else if (kwaliteit == 5) basis = 0.3;   // RTK dryf
            else if (kwaliteit == 2) basis = 1.0;   // DGPS
            else basis = 2.5;
            d.put("akk", Math.max(0.01, hdop * basis));
            d.put("akkGeskat", true);
            notifyListeners("btposisie", d);
        } catch (Exception ignore) {}
    }

    /** Sit 'n GGA-UTC-tyd (hhmmss.ss) om na epog-ms met die toestel se datum, binne 12 uur van nou. */
    private static long ggaNaEpog(String hhmmss) {
        // Places hhmmss.ss on the current UTC date, then shifts by one day when the result lies
        // more than 12 hours from now.
        long nou;
        long epog;
        try {
            double t = Double.parseDouble(hhmmss);
            // Example: "123456.78" gives h = 12, m = 34, s = 56.78, and the millisecond field
            // becomes 780.
            int h = (int) (t / 10000.0);
            int m = (int) (t % 10000.0 / 100.0);
            double s = t % 100.0;
            Calendar kal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            nou = System.currentTimeMillis();
            kal.setTimeInMillis(nou);
            kal.set(Calendar.HOUR_OF_DAY, h);
            kal.set(Calendar.MINUTE, m);
            kal.set(Calendar.SECOND, (int) s);
            kal.set(Calendar.MILLISECOND, (int) Math.round((s - (int) s) * 1000.0));
            epog = kal.getTimeInMillis();
        } catch (Exception e) {
            // An unparseable time falls back to the device clock, so the event still carries a
            // timestamp.
            return System.currentTimeMillis();
        }
        // Example: now 23:59:50 UTC and GGA 000001.00; the same-day result is almost 24 h behind,
        // so a day is added, landing 11 s ahead of now.
        if (epog - nou > 43200000L) {
            epog -= 86400000L;
        } else if (nou - epog > 43200000L) {
            epog += 86400000L;
        }
        return epog;
    }

    /** Kontroleer die NMEA-kontrolesom (XOR van die karakters tussen '$' en '*'). */
    private static boolean nmeaGeldig(String sin) {
        // Needs two characters after the last '*'; e.g. "$AB*03" XORs 'A' (0x41) and 'B' (0x42) to
        // 0x03 and passes.
        int ster = sin.lastIndexOf('*');
        if (ster < 1 || ster + 3 > sin.length()) return false;
        int som = 0;
        // Starts at 1 so the leading '$' is excluded from the XOR.
        for (int i = 1; i < ster; i++) {
            som ^= sin.charAt(i);
        }
        try {
            return som == Integer.parseInt(sin.substring(ster + 1, ster + 3).trim(), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** NMEA (d)ddmm.mmmm na desimale grade. */
    private static double nmeaGraad(String ddmm) {
        // Example: "01823.4560" gives 18 + 23.456/60 = 18.390933 degrees.
        double v = Double.parseDouble(ddmm);
        int grade = (int) (v / 100.0);
        return grade + (v - grade * 100) / 60.0;
    }

    // Resolves even when nothing was connected, then with an empty object; otherwise it reports
    // the last file name and byte count.
    @PluginMethod
    public void btOntkoppel(PluginCall oproep) {
        int geslag;
        synchronized (rouSlot) {
            // Bumping the generation makes a connect that is still blocking discard its socket
            // instead of publishing it after this disconnect.
            geslag = ++btGeslag;
        }
        // Cleared after the generation bump, so the read loop stops on either test.
        btLoop = false;
        JSObject d = new JSObject();
        synchronized (rouSlot) {
            if (btRouLeer != null) {
                d.put("rouLeer", btRouLeer.getName());
                d.put("grepe", btGrepe);
            }
        }
        // Passes the new generation, which equals btGeslag, so btMaakToe does not return early.
        btMaakToe(geslag);
        oproep.resolve(d);
    }

    /** Sluit die Bluetooth-verbinding en .ubx-leer, tensy 'n nuwer verbinding reeds loop. */
    private void btMaakToe(int geslag) {
        // Returns early only when the caller's generation is stale while a loop runs, so an old
        // read thread finishing late cannot close a newer connection; btRouLeer and btGrepe are
        // kept for status reports.
        synchronized (rouSlot) {
            if (geslag != btGeslag && btLoop) return;
            btLoop = false;
            try { if (btRouUit != null) btRouUit.close(); } catch (IOException ignore) {}
            try { if (btSok != null) btSok.close(); } catch (IOException ignore) {}
            btRouUit = null;
            btSok = null;
        }
        // Called after the lock is released; with btLoop now false the service stops unless a raw
        // log is still running.
        werkDiensBy();
    }

    // Every run of characters outside letters, digits, '_' and '-' becomes a single '_'; null
    // becomes "sessie".
    private static String veiligeNaam(String s) {
        return s == null ? "sessie" : s.replaceAll("[^A-Za-z0-9_-]+", "_");
    }

    @PluginMethod
    public void toestelInfo(PluginCall oproep) {
        JSObject d = new JSObject();
        d.put("vervaardiger", Build.MANUFACTURER);
        d.put("model", Build.MODEL);
        d.put("android", Build.VERSION.RELEASE);
        d.put("sdk", Build.VERSION.SDK_INT);
        // Reported as true on every device; whether measurements really work is only known when
        // beginRouLog registers them.
        d.put("rouGnssApi", true);
        oproep.resolve(d);
    }

    // Tears down Bluetooth, the raw log, the position listeners, the service and finally the
    // background thread, each guarded so one failure does not skip the rest.
    @Override
    protected void handleOnDestroy() {
        btLoop = false;
        int geslag;
        synchronized (rouSlot) {
            // The bump makes any connect still blocking in connect() discard its socket instead of
            // publishing it after teardown.
            geslag = btGeslag + 1;
            btGeslag = geslag;
        }
        btMaakToe(geslag);
        synchronized (rouSlot) {
            try { if (rouLuisteraar != null) locMan.unregisterGnssMeasurementsCallback(rouLuisteraar); }
            catch (Exception ignore) {}
            try { if (rouNmeaLuisteraar != null) locMan.removeNmeaListener(rouNmeaLuisteraar); }
            catch (Exception ignore) {}
            try {
                if (rouSkrywer != null) {
                    rouSkrywer.flush();
                    rouSkrywer.close();
                }
            } catch (Exception e) {
                // The second close keeps the file handle from staying open when flush fails.
                try { rouSkrywer.close(); } catch (IOException ignore) {}
            }
            rouSkrywer = null;
        }
        try {
            if (posisieAktief) {
                if (locLuisteraar != null) locMan.removeUpdates(locLuisteraar);
                if (nmeaLuisteraar != null) locMan.removeNmeaListener(nmeaLuisteraar);
                if (statusLuisteraar != null) locMan.unregisterGnssStatusCallback(statusLuisteraar);
                posisieAktief = false;
            }
        } catch (Exception ignore) {}
        try {
            // Stopped directly instead of through werkDiensBy, since the plugin is going away
            // regardless of state.
            getContext().stopService(new Intent(getContext(), RouLogDiens.class));
        } catch (Exception ignore) {}
        if (agtergrondDraad != null) {
            // quitSafely lets messages already due run before the looper ends, so callbacks queued
            // before teardown still complete.
            agtergrondDraad.quitSafely();
        }
    }
}
