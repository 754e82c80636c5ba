package com.torvanex.veldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Die app begin en antwoord op toestelInfo, soos die web-blad dit deur androidBridge vra. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static long gnssbrugDrade() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("gnssbrug") && t.isAlive()).count();
    }

    @Test
    public void beginDieBrugEnAntwoordToestelInfo() throws Exception {
        long drade = gnssbrugDrade();
        Voorbeeld v = new Voorbeeld();
        String uit = String.join("\n", v.voer("roep toestelInfo"));
        Bridge brug = v.beheer.get().getBridge();
        assertTrue(brug.getPlugin("GnssBrug").getInstance() instanceof GnssBrugPlugin);
        assertEquals("load() het sy draad begin", drade + 1, gnssbrugDrade());
        assertTrue(uit, uit.matches("toestelInfo -> \\{.*\"sdk\":35,\"rouGnssApi\":true}"));
    }
}
