package com.torvanex.veldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Die voorgronddiens hou die proses wakker solank 'n log of skakel loop; afsluit maak alles toe. */
@RunWith(RobolectricTestRunner.class)
public class DiensTest {
    @Test
    public void diensLoopSolankLogOfSkakelLoop() throws Exception {
        Voorbeeld v = new Voorbeeld();
        assertEquals("diens begin RouLogDiens", v.voer("roep beginRouLog\ntoestemming ja\ntoestemming ja").get(1));
        PowerManager.WakeLock slot = ShadowPowerManager.getLatestWakeLock();
        assertTrue(slot.isHeld());
        assertEquals(v.diens.get().getApplicationInfo().icon,
            shadowOf(v.diens.get()).getLastForegroundNotification().getSmallIcon().getResId());
        v.voer(BluetoothTest.GEPAAR + BluetoothTest.KOPPEL);
        assertFalse("skakel loop nog", v.voer("roep stopRouLog").contains("diens stop RouLogDiens"));
        assertTrue(slot.isHeld());
        assertEquals("diens stop RouLogDiens", v.voer("roep btOntkoppel").get(0));
        assertFalse(slot.isHeld());
    }

    @Test
    public void afsluitMaakAllesToe() throws Exception {
        long drade = MainActivityTest.gnssbrugDrade();
        Voorbeeld v = new Voorbeeld();
        v.voer("roep beginRouLog\ntoestemming ja\ntoestemming ja\nmetings 2\nnmea " + RouLogTest.GGA + "\n"
            + BluetoothTest.GEPAAR + BluetoothTest.KOPPEL);
        File log = new File(v.waardes.get("pad"));
        assertTrue(Voorbeeld.sok().isConnected());
        assertEquals("[diens stop RouLogDiens]", v.voer("sluit").toString());
        List<String> reëls = Files.readAllLines(log.toPath());
        assertEquals(2, reëls.stream().filter(r -> r.startsWith("Raw,")).count());
        assertTrue("die laaste reël is ook op skyf", reëls.get(reëls.size() - 1).startsWith("NMEA,"));
        assertFalse(Voorbeeld.sok().isConnected());
        assertEquals(drade, MainActivityTest.gnssbrugDrade());
    }
}
