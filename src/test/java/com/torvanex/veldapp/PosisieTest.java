package com.torvanex.veldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Posisiestroom: toestemming, GGA-fix-kwaliteit, satelliete in die fix, verskaffer af, stop. */
@RunWith(RobolectricTestRunner.class)
public class PosisieTest {
    static final String GGA4 = Voorbeeld.nmea("GPGGA,123519,4807.038,N,01131.000,E,4,08,0.9,545.4,M,46.9,M,,");

    @Test
    public void stuurElkeFixMetKwaliteitEnSatelliete() throws Exception {
        String uit = String.join("\n", Voorbeeld.speel("roep beginPosisie\ntoestemming ja\nnmea " + GGA4
            + "\nsatelliete 10 7\nligging -33.5 18.25 12.5 3\nverskaffer af\nroep stopPosisie\nligging 1 2"));
        assertTrue(uit, uit.contains("toestemming gevra android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(uit, uit.contains("gebeurtenis posisie {\"lat\":-33.5,\"lon\":18.25,\"alt\":12.5,\"akk\":3,"));
        assertTrue(uit, uit.contains("\"fixKwaliteit\":4,\"satsInFix\":7}"));
        assertTrue(uit, uit.contains("gebeurtenis posisieFout {\"fout\":\"GPS-verskaffer is afgeskakel"));
        assertFalse("geen posisie ná stopPosisie nie", uit.contains("\"lat\":1"));
    }

    @Test
    public void grofOfGeweierWysElkSyTeks() throws Exception {
        Voorbeeld v = new Voorbeeld();
        assertTrue(v.voer("roep beginPosisie\ntoestemming nee").contains(
            "beginPosisie -> fout: Liggingtoestemming geweier — skakel Ligging vir die Veldapp aan by Instellings."));
        List<String> uit = v.voer("roep beginPosisie\ntoestemming grof");
        assertTrue(uit.toString(), uit.get(uit.size() - 1).startsWith("beginPosisie -> fout: Kies 'Presiese ligging'"));
    }

    @Test
    public void fixKwaliteitNetUitVarsGeldigeGga() throws Exception {
        Voorbeeld v = new Voorbeeld();
        v.voer("roep beginPosisie\ntoestemming ja\nroep beginPosisie");
        assertFalse("geen GGA nie", v.voer("ligging 1 1").toString().contains("fixKwaliteit"));
        String sleg = GGA4.substring(0, GGA4.length() - 2) + "00";
        assertFalse("slegte kontrolesom", v.voer("nmea " + sleg + "\nligging 1 1").toString().contains("fixKwaliteit"));
        List<String> uit = v.voer("nmea " + GGA4 + "\nligging 1 1");
        assertEquals("een luisteraar, een gebeurtenis", 1, uit.size());
        assertTrue(uit.toString(), uit.get(0).contains("\"fixKwaliteit\":4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertFalse("verouderd", v.voer("ligging 1 1").toString().contains("fixKwaliteit"));
    }
}
