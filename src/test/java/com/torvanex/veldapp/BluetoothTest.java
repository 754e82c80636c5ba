package com.torvanex.veldapp;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Gepaarde ontvangers en die eksterne ontvanger oor Bluetooth-SPP. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    static final String GEPAAR = "bt aan\nbt-gepaar 00:11:22:33:AA:BB F9P-rover\nroep btLys\ntoestemming ja\n";
    static final String KOPPEL = "roep btKoppel {\"adres\":\"00:11:22:33:AA:BB\",\"sessie\":\"plaas 3\"}\n";

    static String grepe(byte[] data) throws Exception {
        File f = File.createTempFile("f9p", ".ubx");
        Files.write(f.toPath(), data);
        return "bt-grepe " + f.getAbsolutePath() + "\n";
    }

    static byte[] gga(String kwaliteit, String hdop, String ns, String ew) {
        return (Voorbeeld.nmea("GNGGA,092725.00,3355.4940," + ns + ",01825.4460," + ew + "," + kwaliteit + ",12," + hdop
            + ",12.3,M,32.1,M,,") + "\r\n").getBytes(US_ASCII);
    }

    @Test
    public void lysKoppelEnStuurGgaAsPosisie() throws Exception {
        Voorbeeld v = new Voorbeeld();
        byte[] data = gga("4", "0.8", "N", "E");
        List<String> uit = v.voer(GEPAAR + KOPPEL + grepe(data) + "roep btOntkoppel");
        assertEquals("toestemming gevra android.permission.BLUETOOTH_CONNECT", uit.get(0));
        assertEquals("btLys -> {\"toestelle\":[{\"naam\":\"F9P-rover\",\"adres\":\"00:11:22:33:AA:BB\"}]}", uit.get(1));
        assertTrue(uit.toString(), uit.get(3).matches("btKoppel -> \\{\"gekoppel\":true,\"rouLeer\":\"f9p_plaas_3_\\d{8}_\\d{6}\\.ubx\"}"));
        assertTrue(uit.get(5), uit.get(5).matches("gebeurtenis btposisie \\{\"lat\":33.924\\d*,\"lon\":18.424\\d*,\"alt\":12.3,"
            + "\"fixKwaliteit\":4,.*\"akk\":0.016,\"akkGeskat\":true}"));
        assertEquals("btOntkoppel -> {\"rouLeer\":\"" + v.waardes.get("rouLeer") + "\",\"grepe\":" + data.length + "}", uit.get(7));
        assertArrayEquals(data, Files.readAllBytes(new File(Voorbeeld.roulogs(), v.waardes.get("rouLeer")).toPath()));
    }

    @Test
    public void ontleedNetGeldigeGgaUitDieStroom() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {'G', 'G', 'A', (byte) 0xb5, 0x62, 1, 7, '\n'});
        byte[] sleg = gga("4", "0.8", "N", "E");
        sleg[sleg.length - 3] ^= 1;
        b.write(sleg);
        b.write(gga("0", "0.8", "N", "E"));
        b.write(new byte[] {'$', (byte) 0xb5, 0x62, 0, '\n'});
        b.write(gga("4", "0.4", "S", "W"));
        b.write(gga("5", "2.0", "N", "E"));
        b.write(gga("2", "1.5", "N", "E"));
        b.write(gga("1", "", "N", "E"));
        Voorbeeld v = new Voorbeeld();
        v.voer(GEPAAR + KOPPEL);
        List<String> uit = v.voer(grepe(b.toByteArray()) + "roep btOntkoppel");
        assertEquals(uit.toString(), 6, uit.size());
        assertTrue(uit.get(0), uit.get(0).matches(".*\"lat\":-33.924\\d*,\"lon\":-18.424.*\"fixKwaliteit\":4,.*\"akk\":0.01,.*"));
        assertTrue(uit.get(1), uit.get(1).contains("\"akk\":0.6"));
        assertTrue(uit.get(2), uit.get(2).contains("\"akk\":1.5"));
        assertTrue(uit.get(3), uit.get(3).contains("\"akk\":247.5"));
        assertTrue(uit.get(5), uit.get(5).endsWith("\"grepe\":" + b.size() + "}"));
    }

    @Test
    public void foutpaaie() throws Exception {
        Voorbeeld v = new Voorbeeld();
        assertEquals("[toestemming gevra android.permission.BLUETOOTH_CONNECT, btLys -> fout: Bluetooth-toestemming geweier]",
            v.voer("roep btLys\ntoestemming nee").toString());
        v.voer(GEPAAR);
        assertEquals("[btLys -> fout: Bluetooth is af — skakel dit aan]", v.voer("bt af\nroep btLys").toString());
        assertEquals("[btKoppel -> fout: Bluetooth is af]", v.voer("roep btKoppel {\"adres\":\"00:11:22:33:AA:BB\"}").toString());
        assertEquals("[btKoppel -> fout: Geen adres nie]", v.voer("roep btKoppel").toString());
        v.voer("bt aan\n" + KOPPEL);
        assertEquals("[btKoppel -> fout: Reeds gekoppel of besig om te koppel — ontkoppel eers]",
            v.voer("roep btKoppel {\"adres\":\"00:11:22:33:AA:BB\"}").toString());
        assertEquals("[diens stop RouLogDiens, gebeurtenis btstatus {\"status\":\"verbinding_verloor\"}]",
            v.voer("bt-sluit").toString());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("[btLys -> fout: Geen Bluetooth op hierdie toestel nie]", v.voer("roep btLys").toString());
    }
}
