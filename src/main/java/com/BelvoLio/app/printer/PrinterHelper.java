/*
 * Manages one Bluetooth serial connection to a thermal printer and writes text to it.
 * connectToPrinter opens the socket on a background thread and posts the outcome to the main
 * thread. printNota and printWebView both end in printText, which wraps the body with
 * formatThermalText and writes it synchronously. Results and disconnects go to the single
 * connectionListener; connectToPrinter and setConnectionListener both replace it, so whoever set
 * it last receives the next result. isConnected and outputStream together gate every print.
 */
package com.BelvoLio.app.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class PrinterHelper {

    private static final String TAG = "PrinterHelper";
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    private Context context;
    /**
     * Null on devices without Bluetooth; each check that uses it goes through a null test first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice printerDevice;
    private OutputStream outputStream;
    /**
     * Set by the connect thread and read on the thread that prints.
     */
    private boolean isConnected = false;
    private OnPrinterConnectionListener connectionListener;

    public interface OnPrinterConnectionListener {
        void onConnected(String deviceName);
        void onDisconnected();
        void onError(String message);
        void onPrintSuccess();
        void onPrintFailed(String message);
    }

    public PrinterHelper(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Cek apakah Bluetooth tersedia
     */
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    /**
     * Cek apakah Bluetooth aktif
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Dapatkan daftar printer Bluetooth yang sudah dipairing
     */
    public Set<BluetoothDevice> getPairedPrinters() {
        // Null means Bluetooth is off or, on Android 12 and later, BLUETOOTH_CONNECT has not been
        // granted; an empty set means nothing is paired.
        if (!isBluetoothEnabled()) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "BLUETOOTH_CONNECT permission not granted");
                return null;
            }
        }

        // Every bonded device is returned, not only printers.
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Koneksi ke printer Bluetooth
     */
    public void connectToPrinter(String macAddress, OnPrinterConnectionListener listener) {
        // Stored before the checks, so the listener is replaced even when connecting fails early.
        this.connectionListener = listener;

        if (!isBluetoothEnabled()) {
            if (listener != null) {
                listener.onError("Bluetooth tidak aktif. Silakan aktifkan Bluetooth.");
            }
            return;
        }

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    listener.onError("Izin Bluetooth tidak diberikan");
                }
                return;
            }
        }

        printerDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        
        if (printerDevice == null) {
            if (listener != null) {
                listener.onError("Printer tidak ditemukan dengan alamat: " + macAddress);
            }
            return;
        }

        // Koneksi di thread terpisah
        new Thread(() -> {
            // Connecting blocks, so it runs off the calling thread; success and failure are both
            // posted back to the main looper.
            BluetoothSocket socket = null;
            try {
                // Gunakan reflection untuk socket connection
                Method m = printerDevice.getClass().getMethod("createRfcommSocket", int.class);
                // createRfcommSocket is looked up by reflection and invoked with 1 as its int
                // argument.
                socket = (BluetoothSocket) m.invoke(printerDevice, 1);
                
                // connect blocks until the link is up, or throws and lands in the catch below.
                socket.connect();
                outputStream = socket.getOutputStream();
                // The stream and the flag are set only after a successful connect, and printText
                // needs both.
                isConnected = true;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onConnected(printerDevice.getName());
                    }
                });

            } catch (Exception e) {
                // Any failure, including a reflection error, is reported through onError together
                // with the exception message.
                Log.e(TAG, "Error connecting to printer: " + e.getMessage());
                isConnected = false;
                try {
                    // Closes the half-open socket; errors from closing it are ignored.
                    if (socket != null) socket.close();
                } catch (IOException ignored) {
                }
                
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError("Gagal konek ke printer: " + e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Cetak teks sederhana
     */
    public void printText(String text) {
        // Fails through onPrintFailed instead of throwing, so the caller's listener decides what
        // happens next.
        if (!isConnected || outputStream == null) {
            if (connectionListener != null) {
                connectionListener.onPrintFailed("Printer tidak terhubung");
            }
            return;
        }

        try {
            // Format untuk thermal printer
            String printData = formatThermalText(text);
            // getBytes encodes with the platform default charset.
            outputStream.write(printData.getBytes());
            outputStream.flush();
            
            if (connectionListener != null) {
                // Success is reported on the calling thread before printText returns.
                connectionListener.onPrintSuccess();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error printing: " + e.getMessage());
            if (connectionListener != null) {
                connectionListener.onPrintFailed("Gagal mencetak: " + e.getMessage());
            }
        }
    }

    /**
     * Cetak dari WebView (HTML)
     */
    public void printWebView(WebView webView) {
        // Dapatkan content dari WebView sebagai text
        webView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();", (String html) -> {
            // Nilai dari evaluateJavascript berupa string JSON: buka dulu, lalu ubah HTML ke teks biasa
            try {
                // For a returned string, nextValue gives the text unescaped; for example, the
                // quoted JSON "<p>Hi</p>" becomes <p>Hi</p>.
                html = new JSONTokener(html).nextValue().toString();
            } catch (JSONException ignored) {
                // bukan string JSON: cetak apa adanya
            }
            // The callback runs on the main thread, and the print result goes to whichever
            // listener is current.
            printText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString());
        });
    }

    /**
     * Format text untuk thermal printer (header, footer, formatting)
     */
    private String formatThermalText(String text) {
        // The control bytes are appended as chars below 128, so the default encoding writes each
        // one as a single byte.
        StringBuilder sb = new StringBuilder();
        
        // Reset printer ke default
        sb.append((char) 27).append("@"); // ESC @
        
        // Header
        sb.append((char) 27).append("a").append((char) 1); // Center align
        sb.append((char) 27).append("E").append((char) 1); // Bold on
        sb.append("TOKO SEJAHTERA\n");
        sb.append("Kasir Online\n");
        sb.append((char) 27).append("E").append((char) 0); // Bold off
        sb.append("================\n");
        
        // Body
        sb.append(text);
        
        // Footer
        sb.append("\n================\n");
        sb.append(new Date().toString());
        sb.append("\n");
        sb.append("\n\n\n");
        
        // Cut paper (untuk printer yang support)
        sb.append((char) 29).append("V").append((char) 65).append("\n");
        
        return sb.toString();
    }

    /**
     * Cetak nota transaksi
     */
    public void printNota(String[][] items, String total) {
        StringBuilder nota = new StringBuilder();
        
        nota.append("TOKO SEJAHTERA\n");
        nota.append("Jl. Contoh No. 123\n");
        nota.append("Telp: 08123456789\n");
        nota.append("================\n");
        nota.append("Item       Qty  Harga\n");
        nota.append("================\n");
        
        // items must not be null, and each row needs at least three strings; names longer than 10
        // characters are cut to 10.
        for (String[] item : items) {
            String nama = item[0];
            String qty = item[1];
            String harga = item[2];
            nota.append(String.format("%-10s %3s %7s\n", 
                nama.length() > 10 ? nama.substring(0, 10) : nama,
                qty, harga));
        }
        
        nota.append("================\n");
        nota.append(String.format("Total: %s\n", total));
        nota.append("================\n");
        nota.append("Terima kasih\n");
        nota.append(new Date().toString());
        nota.append("\n");
        
        printText(nota.toString());
    }

    /**
     * Putus koneksi printer
     */
    public void disconnect() {
        // The flag drops first, so printText fails from here on even if closing the stream throws.
        isConnected = false;
        
        try {
            if (outputStream != null) {
                outputStream.close();
                // Only the stream is closed and released here; printerDevice still holds the last
                // device.
                outputStream = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting: " + e.getMessage());
        }
        
        if (connectionListener != null) {
            // The listener is told even when no connection existed.
            connectionListener.onDisconnected();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnectionListener(OnPrinterConnectionListener listener) {
        this.connectionListener = listener;
    }
}
