package com.torvanex.veldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Rou GNSS-log, die lys van logs en deel. */
@RunWith(RobolectricTestRunner.class)
public class RouLogTest {
    static final String GGA = Voorbeeld.nmea("GPGGA,123520,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");

    @Test
    public void skryfGnssLoggerLeer() throws Exception {
        Voorbeeld v = new Voorbeeld();
        String uit = String.join("\n", v.voer("roep beginRouLog {\"sessie\":\"Plaas 3/B\"}\ntoestemming ja\nnmea " + GGA
            + "\nmetings 2\nmetings 2\nmetings 2\nmetings 2"));
        assertTrue(uit, uit.matches("(?s).*beginRouLog -> \\{\"leer\":\"gnss_Plaas_3_B_\\d{8}_\\d{6}\\.txt\",\"pad\".*"));
        assertFalse("nie voor die vyfde epog nie", uit.contains("roustat"));
        assertTrue(v.voer("metings 2").get(0).startsWith("gebeurtenis roustat {\"metings\":10,\"grepe\":"));
        assertTrue(v.voer("roep beginRouLog").get(0).contains("\"reedsAktief\":true"));
        assertTrue(v.voer("roep rouLogStatus").get(0).contains("\"aktief\":true"));
        String stop = v.voer("roep stopRouLog").get(1);
        assertTrue(stop, stop.endsWith("\"grepe\":" + new File(v.waardes.get("pad")).length() + ",\"metings\":10}"));
        int velde = -1, raw = 0;
        List<String> reëls = v.voer("wys {leer}");
        for (String r : reëls) {
            if (r.startsWith("# Raw,")) velde = r.split(",", -1).length;
            if (r.startsWith("Raw,")) {
                assertEquals(r, velde, r.split(",", -1).length);
                raw++;
            }
        }
        assertEquals(10, raw);
        assertTrue(reëls.stream().anyMatch(r -> r.matches("NMEA,\\Q" + GGA + "\\E,\\d+")));
        assertEquals("[stopRouLog -> {\"aktief\":false}]", v.voer("roep stopRouLog").toString());
        assertTrue(v.voer("roep rouLogStatus").get(0).startsWith("rouLogStatus -> {\"aktief\":false"));
    }

    @Test
    public void sonderPresieseLiggingGeenLog() throws Exception {
        assertTrue(Voorbeeld.speel("roep beginRouLog\ntoestemming grof").contains(
            "beginRouLog -> fout: Presiese liggingtoestemming is nodig vir rou GNSS-logging."));
    }

    @Test
    public void lysEnDeelNetKlaarLogsBinneRoulogs() throws Exception {
        Voorbeeld v = new Voorbeeld();
        v.voer("roep beginRouLog {\"sessie\":\"een\"}\ntoestemming ja\nroep stopRouLog");
        String klaar = v.waardes.get("pad");
        v.voer("roep beginRouLog {\"sessie\":\"twee\"}");
        String lys = v.voer("roep lysRouLogs").get(0);
        assertTrue(lys, lys.matches("lysRouLogs -> \\{\"logs\":\\[(\\{\"leer\":\"gnss_(een_.*\"aktief\":false|twee_.*\"aktief\":true)},?){2}]}"));
        assertEquals("[deelLeer -> fout: Geen pad nie]", v.voer("roep deelLeer {}").toString());
        assertEquals("[deelLeer -> fout: Slegs rou-logs kan gedeel word]", v.voer("roep deelLeer {\"pad\":\"{roulogs}/../x.txt\"}").toString());
        assertEquals("[deelLeer -> fout: Slegs rou-logs kan gedeel word]", v.voer("roep deelLeer {\"pad\":\"{roulogs}2/x.txt\"}").toString());
        assertTrue(v.voer("roep deelLeer {\"pad\":\"{pad}\"}").get(0).startsWith("deelLeer -> fout: Hierdie log is nog aktief"));
        assertEquals("[deelLeer -> fout: Lêer bestaan nie]", v.voer("roep deelLeer {\"pad\":\"{roulogs}/nie.txt\"}").toString());
        assertEquals("[aktiwiteit android.intent.action.SEND content://com.torvanex.veldapp.fileprovider/roulogs/"
            + new File(klaar).getName() + ", deelLeer -> {}]", v.voer("roep deelLeer {\"pad\":\"" + klaar + "\"}").toString());
    }
}
