package com.BelvoLio.app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterHelperTest.ShadowRfcommDevice.class)
public class PrinterHelperTest {

    static final String MAC = "00:11:22:33:44:55";

    /** Hands the helper's hidden createRfcommSocket(int) Robolectric's socket, whose output a test can read. */
    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return createRfcommSocketToServiceRecord(null);
        }
    }

    /** The printer's side: a paired, named device behind an enabled adapter, with permission granted. */
    static BluetoothDevice pairPrinter(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Thermal58");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /** What has reached the printer since the last read. */
    static String printed(BluetoothDevice device) throws IOException {
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        return new String(sink.readNBytes(sink.available()), StandardCharsets.ISO_8859_1);
    }

    /** Runs the main looper until the listener has heard something, as the connect thread posts there. */
    static void idleUntil(List<String> events, int size) throws InterruptedException {
        for (int i = 0; i < 250 && events.size() < size; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final PrinterHelper.OnPrinterConnectionListener listener = new PrinterHelper.OnPrinterConnectionListener() {
        @Override public void onConnected(String deviceName) { events.add("connected " + deviceName); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onError(String message) { events.add("error " + message); }
        @Override public void onPrintSuccess() { events.add("printed"); }
        @Override public void onPrintFailed(String message) { events.add("failed " + message); }
    };
    private BluetoothDevice device;
    private PrinterHelper helper;

    @Before
    public void setUp() {
        device = pairPrinter(app);
        helper = new PrinterHelper(app);
    }

    @Test
    public void connectsByAddressAndPrintsTextNotaAndPage() throws Exception {
        assertEquals(Set.of(device), helper.getPairedPrinters());
        helper.connectToPrinter(MAC, listener);
        idleUntil(events, 1);
        assertEquals(List.of("connected Thermal58"), events);

        helper.printText("Halo");
        String out = printed(device);
        assertTrue(out.startsWith("\u001b@\u001ba\u0001\u001bE\u0001TOKO SEJAHTERA\nKasir Online\n\u001bE\u0000"));
        assertTrue(out.contains("================\nHalo\n================\n"));
        assertTrue(out.endsWith("\u001dVA\n"));

        helper.printNota(new String[][] {{"Kopi Susu Gula Aren", "2", "30000"}, {"Roti", "1", "8000"}}, "38000");
        out = printed(device);
        assertTrue(out.contains("Kopi Susu    2   30000\nRoti         1    8000\n"));
        assertTrue(out.contains("Total: 38000\n"));

        WebView webView = new WebView(app);
        helper.printWebView(webView);
        // a WebView hands the page back as a JSON string
        shadowOf(webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"\\u003Chtml>\\u003Cbody>Struk \\\"A\\\"\\u003C/body>\\u003C/html>\"");
        assertTrue(printed(device).contains("================\nStruk \"A\"\n================"));
        assertEquals(List.of("connected Thermal58", "printed", "printed", "printed"), events);

        helper.disconnect();
        assertFalse(helper.isConnected());
    }

    @Test
    public void printingNeedsConnectionBluetoothAndPermission() throws Exception {
        helper.setConnectionListener(listener);
        helper.printText("Halo");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        helper.connectToPrinter(MAC, listener);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        helper.connectToPrinter(MAC, listener);
        assertEquals(List.of("failed Printer tidak terhubung",
                "error Bluetooth tidak aktif. Silakan aktifkan Bluetooth.",
                "error Izin Bluetooth tidak diberikan"), events);
    }
}
