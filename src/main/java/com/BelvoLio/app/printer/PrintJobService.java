/*
 * Runs as a foreground service that queues print jobs and sends them, one at a time, to a
 * Bluetooth thermal printer through PrinterHelper. Bound clients reach the instance through
 * LocalBinder, add jobs with addPrintJob and follow progress with a PrintJobListener.
 * processNextJob takes the head of the queue and turns it into text according to its type, and
 * printText connects first when needed. Every outcome ends in onJobFinished, which reports the
 * result and calls processNextJob again. isProcessing and currentJob therefore describe the single
 * job in flight until the queue runs empty.
 */
package com.BelvoLio.app.printer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.BelvoLio.app.MainActivity;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class PrintJobService extends Service {

    private static final String TAG = "PrintJobService";
    private static final String CHANNEL_ID = "PrintServiceChannel";
    private static final int NOTIFICATION_ID = 123457;

    private final IBinder binder = new LocalBinder();
    /**
     * Held only in memory, so pending jobs are lost if the process dies, even though START_STICKY
     * lets the service be recreated.
     */
    private Queue<PrintJob> printQueue = new LinkedList<>();
    /**
     * True from the moment a job is taken until processNextJob finds the queue empty; it keeps
     * addPrintJob from starting a second job while one is printing.
     */
    private boolean isProcessing = false;

    private PrinterHelper printerHelper;

    /**
     * Interface untuk callback status cetak
     */
    public interface PrintJobListener {
        void onJobQueued(PrintJob job);
        void onJobStarted(PrintJob job);
        void onJobCompleted(PrintJob job);
        void onJobFailed(PrintJob job, String error);
        void onQueueEmpty();
    }

    private PrintJobListener printJobListener;
    /**
     * The job in flight; onJobFinished reports on this field, and it keeps pointing at the last
     * job after the queue drains.
     */
    private PrintJob currentJob;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Print Job Service Created");
        printerHelper = new PrinterHelper(this);
        createNotificationChannel();
        // Promotes the service to the foreground at creation; on Android 8.0 and later this needs
        // the channel created just above.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Print Job Service Started");
        // Start requests do nothing beyond logging because work arrives through the binder;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; Android 12 and later require a mutability
        // flag such as FLAG_IMMUTABLE on pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("TokoSejahtera Print Service")
                .setContentText("Layanan cetak thermal aktif")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Print Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Channel untuk service cetak thermal");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Tambahkan job cetak ke antrian
     */
    public void addPrintJob(PrintJob job) {
        // For each job the listener hears queued, then started, then completed or failed, with
        // onQueueEmpty once nothing remains.
        printQueue.add(job);

        if (printJobListener != null) {
            printJobListener.onJobQueued(job);
        }

        // The count shown is the queue size at the moment of adding, including this job.
        showToast("Job cetak ditambahkan ke antrian. Antrian: " + printQueue.size());

        // When the service is idle, processing starts on this call. With a printer already
        // connected, this job and any others queued can all finish before addPrintJob returns,
        // because success is reported synchronously and onJobFinished calls processNextJob again.
        if (!isProcessing) {
            processNextJob();
        }
    }

    /**
     * Proses job berikutnya dalam antrian
     */
    private void processNextJob() {
        // This is where the chain of onJobFinished calls ends; clearing isProcessing lets the next
        // addPrintJob restart work.
        if (printQueue.isEmpty()) {
            isProcessing = false;
            if (printJobListener != null) {
                printJobListener.onQueueEmpty();
            }
            return;
        }

        isProcessing = true;
        currentJob = printQueue.poll();

        if (printJobListener != null) {
            printJobListener.onJobStarted(currentJob);
        }

        // Each type is turned into plain text before printing; an unknown type fails at once and
        // the queue moves on.
        switch (currentJob.getType()) {
            case PrintJob.TYPE_TEXT:
                printText(currentJob, currentJob.getContent());
                break;
            case PrintJob.TYPE_HTML:
                printHtml(currentJob);
                break;
            case PrintJob.TYPE_NOTA:
                printNota(currentJob);
                break;
            default:
                currentJob.setSuccess(false);
                currentJob.setErrorMessage("Tipe job tidak dikenal");
                onJobFinished();
                break;
        }
    }

    private void printText(PrintJob job, String text) {
        // When the printer is not connected, the job goes through a connect step that calls back
        // into this method once the socket is up.
        if (!printerHelper.isConnected()) {
            // Coba konek dulu
            connectToPrinterAndPrint(job, text);
            return;
        }

        // Installed before printing so that the helper's synchronous onPrintSuccess or
        // onPrintFailed marks this job and moves the queue on; a disconnect while this listener is
        // installed also fails the job through onDisconnected.
        printerHelper.setConnectionListener(new PrinterHelper.OnPrinterConnectionListener() {
            @Override
            public void onConnected(String deviceName) {
                printerHelper.printText(text);
            }
            @Override
            public void onDisconnected() {
                job.setSuccess(false);
                job.setErrorMessage("Printer terputus");
                onJobFinished();
            }
            @Override
            public void onError(String error) {
                job.setSuccess(false);
                job.setErrorMessage(error);
                onJobFinished();
            }
            @Override
            public void onPrintSuccess() {
                job.setSuccess(true);
                onJobFinished();
            }
            @Override
            public void onPrintFailed(String error) {
                job.setSuccess(false);
                job.setErrorMessage(error);
                onJobFinished();
            }
        });

        // The helper wraps this text in its own header and footer before writing it.
        printerHelper.printText(text);
    }

    private void printHtml(PrintJob job) {
        // Convert HTML to plain text
        String plainText = Html.fromHtml(job.getContent(), Html.FROM_HTML_MODE_LEGACY).toString();
        // Legacy mode separates block elements with blank lines and drops all markup, so only the
        // visible text is printed.
        printText(job, plainText);
    }

    private void printNota(PrintJob job) {
        StringBuilder nota = new StringBuilder();
        nota.append("TOKO SEJAHTERA\n");
        nota.append("================\n");
        nota.append("Item       Qty  Harga\n");
        nota.append("================\n");

        // A nota job without items still prints the header, the total and the footer.
        if (job.getItems() != null) {
            for (String[] item : job.getItems()) {
                String nama = item[0];
                String qty  = item[1];
                String harga = item[2];
                // Each row needs at least name, quantity and price. Example: "Kopi Susu Gula",
                // "2", "15000" becomes "Kopi Susu " (cut to 10 and padded), a space, "  2", a
                // space, then "  15000".
                nota.append(String.format("%-10s %3s %7s\n", nama.length() > 10 ? nama.substring(0,10) : nama, qty, harga));
            }
        }

        nota.append("================\n");
        // The total is printed as given, with no number formatting.
        nota.append(String.format("Total: %s\n", job.getTotal()));
        nota.append("================\n");
        nota.append("Terima kasih\n");
        // Date.toString uses the device's default time zone; PrinterHelper also adds its own date
        // in the footer.
        nota.append(new Date().toString());
        nota.append("\n");

        printText(job, nota.toString());
    }

    private void connectToPrinterAndPrint(PrintJob job, String text) {
        // Cari printer pertama yang terpasang
        if (printerHelper.getPairedPrinters() == null || printerHelper.getPairedPrinters().isEmpty()) {
            // getPairedPrinters returns null when Bluetooth is off or the connect permission is
            // missing, so both cases end here with the same error.
            job.setSuccess(false);
            job.setErrorMessage("Tidak ada printer terpasang");
            onJobFinished();
            return;
        }

        // Takes the first bonded device in the set's iteration order, which may be any paired
        // device, not necessarily a printer.
        String mac = printerHelper.getPairedPrinters().iterator().next().getAddress();
        // The print callbacks are left empty because this listener only covers the connect step;
        // on success, printText installs its own listener and prints.
        printerHelper.connectToPrinter(mac, new PrinterHelper.OnPrinterConnectionListener() {
            @Override
            public void onConnected(String deviceName) {
                showToast("Terhubung ke " + deviceName);
                printText(job, text); // lanjutkan proses cetak
            }
            @Override
            public void onDisconnected() {
                job.setSuccess(false);
                job.setErrorMessage("Gagal konek ke printer");
                onJobFinished();
            }
            @Override
            public void onError(String error) {
                job.setSuccess(false);
                job.setErrorMessage(error);
                onJobFinished();
            }
            @Override public void onPrintSuccess() {}
            @Override public void onPrintFailed(String error) {}
        });
    }

    /**
     * Reports on currentJob rather than a passed-in job; with one job in flight these are the same
     * object.
     */
    private void onJobFinished() {
        if (printJobListener != null) {
            if (currentJob.isSuccess()) {
                printJobListener.onJobCompleted(currentJob);
            } else {
                printJobListener.onJobFailed(currentJob, currentJob.getErrorMessage());
            }
        }
        // Because processNextJob is called directly, consecutive synchronous prints nest on the
        // call stack.
        processNextJob(); // proses job berikutnya
    }

    public int getQueueSize() {
        return printQueue.size();
    }

    public PrintJob getCurrentJob() {
        return currentJob;
    }

    public void clearQueue() {
        // Only pending jobs are dropped; a job already printing still finishes, after which
        // onQueueEmpty fires again.
        printQueue.clear();
        if (printJobListener != null) {
            printJobListener.onQueueEmpty();
        }
    }

    public void setPrintJobListener(PrintJobListener listener) {
        this.printJobListener = listener;
    }

    private void showToast(final String message) {
        // Posting to the main looper lets this be called from any thread.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Hands out the service object itself, so callers must run in the same process.
     */
    public class LocalBinder extends Binder {
        public PrintJobService getService() {
            return PrintJobService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Print Job Service Destroyed");
        if (printerHelper != null) {
            // Closing the connection also notifies whatever listener the helper held last.
            printerHelper.disconnect();
        }
    }

    /**
     * Kelas untuk merepresentasikan job cetak
     */
    public static class PrintJob {
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_HTML = 1;
        public static final int TYPE_NOTA = 2;

        private int id;
        private int type;
        private String content; // untuk TEXT dan HTML
        /**
         * Each row must hold name, quantity and price, in that order, at indexes 0 to 2.
         */
        private String[][] items; // untuk NOTA
        private String total;     // untuk NOTA
        private long timestamp;
        private boolean isSuccess;
        private String errorMessage;

        public PrintJob(int type, String content) {
            // The id is the current time in milliseconds narrowed to int, keeping only the low 32
            // bits, so two jobs made in the same millisecond share an id.
            this.id = (int) System.currentTimeMillis();
            this.type = type;
            this.content = content;
            this.timestamp = System.currentTimeMillis();
        }

        // Constructor untuk nota
        public PrintJob(String[][] items, String total) {
            this.id = (int) System.currentTimeMillis();
            this.type = TYPE_NOTA;
            this.items = items;
            this.total = total;
            this.timestamp = System.currentTimeMillis();
        }

        public int getId() { return id; }
        public int getType() { return type; }
        public String getContent() { return content; }
        public String[][] getItems() { return items; }
        public String getTotal() { return total; }
        public long getTimestamp() { return timestamp; }
        public boolean isSuccess() { return isSuccess; }
        public void setSuccess(boolean success) { isSuccess = success; }
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    }
}
