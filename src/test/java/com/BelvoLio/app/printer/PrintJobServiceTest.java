package com.BelvoLio.app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.BelvoLio.app.MainActivity;
import com.BelvoLio.app.printer.PrintJobService.PrintJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterHelperTest.ShadowRfcommDevice.class)
public class PrintJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothDevice device;
    private ServiceController<PrintJobService> controller;
    private PrintJobService service;

    @Before
    public void setUp() {
        device = PrinterHelperTest.pairPrinter(app);
        controller = Robolectric.buildService(PrintJobService.class).create();
        service = ((PrintJobService.LocalBinder) controller.get().onBind(new Intent())).getService();
        service.setPrintJobListener(new PrintJobService.PrintJobListener() {
            @Override public void onJobQueued(PrintJob job) { events.add("queued " + job.getType()); }
            @Override public void onJobStarted(PrintJob job) { events.add("started " + job.getType()); }
            @Override public void onJobCompleted(PrintJob job) { events.add("completed " + job.getType()); }
            @Override public void onJobFailed(PrintJob job, String error) { events.add("failed " + job.getType() + " " + error); }
            @Override public void onQueueEmpty() { events.add("empty"); }
        });
    }

    @Test
    public void runsInForegroundWithNotificationOpeningMainActivity() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TokoSejahtera Print Service", shadowOf(notification).getContentTitle().toString());
        assertEquals("PrintServiceChannel", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void queuedJobsPrintInOrderOnFirstPairedPrinter() throws Exception {
        PrintJob text = new PrintJob(PrintJob.TYPE_TEXT, "Baris teks");
        service.addPrintJob(text);
        service.addPrintJob(new PrintJob(PrintJob.TYPE_HTML, "<b>Isi</b> HTML"));
        service.addPrintJob(new PrintJob(new String[][] {{"Teh", "1", "5000"}}, "5000"));
        assertEquals(2, service.getQueueSize());
        assertSame(text, service.getCurrentJob());

        PrinterHelperTest.idleUntil(events, 10);
        assertEquals(List.of("queued 0", "started 0", "queued 1", "queued 2", "completed 0",
                "started 1", "completed 1", "started 2", "completed 2", "empty"), events);
        String out = PrinterHelperTest.printed(device);
        int textAt = out.indexOf("Baris teks");
        int htmlAt = out.indexOf("Isi HTML");
        int notaAt = out.indexOf("Teh          1    5000");
        assertTrue(0 < textAt && textAt < htmlAt && htmlAt < notaAt);

        controller.destroy();
        assertEquals(-1, shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink().read());
    }

    @Test
    public void jobFailsWithoutPairedPrinterOrWithUnknownType() {
        service.addPrintJob(new PrintJob(7, "?"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
        service.addPrintJob(new PrintJob(PrintJob.TYPE_TEXT, "Halo"));
        assertEquals(List.of("queued 7", "started 7", "failed 7 Tipe job tidak dikenal", "empty",
                "queued 0", "started 0", "failed 0 Tidak ada printer terpasang", "empty"), events);
    }
}
