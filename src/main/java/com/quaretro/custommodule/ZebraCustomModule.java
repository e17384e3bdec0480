/*
 * Connects JavaScript calls from a React Native app to Zebra printers over USB, TCP or Bluetooth.
 * USB use keeps state: discoverAndConnect, also started by the device-attached broadcast, picks
 * the first USB printer found and asks for permission if needed. It then caches the device, an
 * open connection and a printer instance, which printWithUSB and checkPrinterStatus reuse. The
 * system's permission answer reaches a broadcast receiver, which settles whatever promise
 * pendingPrintPromise holds at that moment. Network and Bluetooth calls instead open a fresh
 * connection per call and close it when done. Helpers turn an image file into a ZPL graphic label
 * and append lines to a private log file.
 */
package com.quaretro.custommodule;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ZebraCustomModule extends ReactContextBaseJavaModule {

    /**
     * Private action for the USB permission PendingIntent; the constructor's receiver filters on
     * this same string, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.quaretro.USB_PERMISSION";
    /**
     * First USB printer found by the last discovery, null until one is found; openConnection and
     * the permission receiver require it to be set.
     */
    private  DiscoveredPrinterUsb discoveredPrinterUsb;
    /**
     * Built once in the constructor and passed to every USB permission request.
     */
    private final PendingIntent permissionIntent;
    private final UsbManager usbManager;
    /**
     * Shared USB connection, reused while isConnected is true; discoverAndConnect closes and
     * clears it before searching again.
     */
    private Connection printerConnection;
    /**
     * Promise the USB permission receiver settles; discoverAndConnect and printWithUSB store it
     * before a permission request is answered.
     */
    private Promise pendingPrintPromise;
    private static final int REQUEST_CODE_BLUETOOTH = 101;
    /**
     * Printer bound to printerConnection; it is cleared or replaced together with the connection,
     * and sendImageToPrinter prefers it when not null.
     */
    private ZebraPrinter zebraprinterUSB;
    /**
     * Last known readiness: -1 unknown or failed, 0 not ready, 1 ready. Written by
     * checkPrinterStatus and sendImageToPrinter.
     */
    private int isReadyToPrint=-1;

    ZebraCustomModule(ReactApplicationContext context) {
        super(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The system's answer to requestPermission settles the promise that waits for it.
                Promise promise = pendingPrintPromise;
                // With no stored promise the answer is dropped and no connection is opened.
                if (promise == null) return;
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    promise.reject("PERMISSION_DENIED", "USB permission denied.");
                    return;
                }
                // Opening a USB connection blocks, and runtime receivers registered this way run
                // on the main thread, so the open moves to a worker.
                new Thread(() -> {
                    try {
                        openConnection();
                        // Android may report a null product name, in which case the promise
                        // resolves with null.
                        promise.resolve(discoveredPrinterUsb.device.getProductName());
                    } catch (Exception e) {
                        promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
                    }
                }).start();
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Android 13 and later require runtime receivers to declare whether they are exported; a
        // not-exported receiver still gets this app's own PendingIntent broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }

        // Android 12 and later require a mutability flag on every PendingIntent.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reconnect automatically whenever a USB device is plugged in
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    // The promise's callbacks discard the outcome, so a reconnect started by
                    // plugging in a device reports nothing to JavaScript; it only refreshes the
                    // cached device, connection and printer.
                    discoverAndConnect(new PromiseImpl(res -> {}, err -> {}));
                }
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));

    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules.
        return "ZebraCustomModule";
    }

    private void openConnection() throws ConnectionException, ZebraPrinterLanguageUnknownException {
        // An open connection is reused as is. A new connection gets a new printer instance, so the
        // cached printer never writes to a connection that has closed.
        if (printerConnection != null && printerConnection.isConnected()) return;
        // Requires discoveredPrinterUsb to be set; each caller either checks it first or catches
        // any Exception.
        printerConnection = discoveredPrinterUsb.getConnection();
        printerConnection.open();
        // The factory queries the printer to choose its command language, so it needs the open
        // connection and can throw the language-unknown exception.
        zebraprinterUSB=ZebraPrinterFactory.getInstance(printerConnection);
    }

    /**
     * Prints one image file on a new thread, settling the promise once: readiness check, size
     * calculation, then printImage. The passed connection is used only when no cached printer
     * exists.
     */
    private void sendImageToPrinter(Connection connection, String filePath, int X, int Y, boolean lineItem, int rotation, Promise promise) {
            new Thread(() -> {
                try {
                    ZebraPrinter printer = this.zebraprinterUSB;
                    if(printer==null){
                        printer = ZebraPrinterFactory.getInstance(connection);
                    }

                    // The status is asked before each print: 0 not ready, 1 ready
                    PrinterStatus printerStatus = printer.getCurrentStatus();
                    isReadyToPrint= printerStatus.isReadyToPrint?1:0;
                    if (isReadyToPrint<1) {
                        promise.reject("PRINTER_NOT_READY","Error - Printer is not ready");
                        return;
                    }


                    // Example with X=400, Y=200: a line item prints 400x400, rotation 90 or -90
                    // prints 200x400, and any other rotation keeps 400x200.
                    int printWidth = X, printHeight = Y;
                    if (lineItem) printHeight *= 2;
                    else if (rotation == -90 || rotation == 90) {
                        printWidth = Y;
                        printHeight = X;
                    }

                    try {
                        // Placed at the origin; false sends the image as a standalone label rather
                        // than inside an open label format.
                        printer.printImage(filePath, 0, 0, printWidth, printHeight, false);
                        promise.resolve("YES");
                    } catch (Exception e) {
                        promise.reject("PRINT_ERROR", "Error during printing: " + e.getMessage());
                    }

                } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
                    // Reached when creating the printer or reading its status fails, before
                    // anything is printed.
                    promise.reject("PRINT_ERROR", e.getMessage());
                }
            }).start();
    }

    @ReactMethod
    public void discoverAndConnect(Promise promise) {
        // The cached connection is closed and dropped with the printer before discovery so the next
        // open targets the newly found device.
        try { if (printerConnection != null) printerConnection.close(); } catch (ConnectionException ignored) {}
        printerConnection = null;
        zebraprinterUSB = null;

       new Thread(() -> {
           // Discovery reports back on another thread; the handler's volatile flag is polled every
           // 100 ms until discovery finishes or fails.
           UsbDiscoveryHandler handler = new UsbDiscoveryHandler();
           UsbDiscoverer.findPrinters(getReactApplicationContext(), handler);
           try {
               while (!handler.discoveryComplete) Thread.sleep(100);
               if (!handler.printers.isEmpty()) {
                   // Only the first device is used when several printers are attached.
                   this.discoveredPrinterUsb = handler.printers.get(0);
                   if (!usbManager.hasPermission(discoveredPrinterUsb.device)) {

                       // The promise is stored before the request so the receiver finds it when
                       // the answer arrives; any promise stored earlier is replaced.
                       synchronized (this) {
                           pendingPrintPromise = promise;
                           usbManager.requestPermission(discoveredPrinterUsb.device, permissionIntent);
                       }
                   } else {
                       try {
                           openConnection();
                           promise.resolve(discoveredPrinterUsb.device.getProductName());
                       } catch (Exception e) {
                           promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
                       }
                   }
               } else {
                   promise.reject("NO_PRINTER", "No Zebra USB printer found.");
               }
           } catch (Exception e) {
               // Covers an interrupted sleep as well as any failure in the discovery or permission
               // steps above.
               promise.reject("DISCOVERY_ERROR", e.getMessage());
           }
       }).start();
    }

    @ReactMethod
    public void checkPrinterStatus(Promise promise) {
        // Reports readiness as "YES" or "NO"; only a missing device, a failed open or a failed
        // status query rejects, and each outcome also updates isReadyToPrint.
        new Thread(() -> {
            if (discoveredPrinterUsb != null) {
                if (printerConnection == null || !printerConnection.isConnected()) {
                    try {
                        // Opens directly instead of through openConnection, so the printer
                        // instance is created and cached in the status step below.
                        printerConnection = discoveredPrinterUsb.getConnection();
                        printerConnection.open();

                    } catch (Exception e) {
                        isReadyToPrint=-1;
                        promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
                        return;
                    }
                }
                try {
                    // A new printer instance is built on every call and cached, replacing any
                    // earlier one.
                    ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);
                    zebraprinterUSB=printer;
                    PrinterStatus printerStatus = printer.getCurrentStatus();
                    if(printerStatus.isReadyToPrint) {
                        isReadyToPrint= 1;
                        promise.resolve("YES");
                    }
                    else{
                        isReadyToPrint=0;
                        promise.resolve("NO");
                    }
                } catch (Exception e) {
                    isReadyToPrint=-1;
                    promise.reject("CONNECTION_ERROR", "Error - Unable to fetch printer status.");
                }

            } else {
                isReadyToPrint=-1;
                promise.reject("NO_PRINTER", "No Zebra USB printer found.");
            }
        }).start();
    }

    /**
     * There are four paths. A live connection prints directly. A permitted device reopens on a
     * worker thread first. A known device without permission only triggers a permission request
     * whose answer settles the promise. No device rejects at once.
     */
    @ReactMethod
    public void printWithUSB(String filePath, int X, int Y, boolean lineItem, int rotation, Promise promise) throws ConnectionException {
        // Stored so that, on the permission path below, the receiver can settle this promise.
        this.pendingPrintPromise = promise;
            if (printerConnection != null && printerConnection.isConnected())
                sendImageToPrinter(printerConnection, filePath, X, Y, lineItem, rotation, promise);
            else if (discoveredPrinterUsb != null && usbManager.hasPermission(discoveredPrinterUsb.device)) {
                new Thread(() -> {
                    try {
                        openConnection();
                        // sendImageToPrinter starts its own thread, so this worker only waits for
                        // the connection to open.
                        sendImageToPrinter(printerConnection, filePath, X, Y, lineItem, rotation, promise);
                    } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
                        promise.reject("RECONNECT_FAILED", e.getMessage());
                    }
                }).start();
            } else if (discoveredPrinterUsb != null) {
                // On this path the permission receiver settles the promise: it opens the
                // connection and resolves with the device's product name.
                usbManager.requestPermission(discoveredPrinterUsb.device, permissionIntent);
            } else promise.reject("NO_CONNECTION", "No printer connected or permission denied.");

    }


    @ReactMethod
    public void printWithIP(String ipAddress, int port, String filePath, int X, int Y, boolean lineItem, int rotation, Promise promise) {
        // Opens, uses and closes its own connection per call, so nothing is cached between network
        // or Bluetooth prints.
        new Thread(() -> {
            Connection connection;

            // Anything that is not an IPv4 address is treated as a Bluetooth MAC address
            if (isValidIPv4Address(ipAddress)) {
                // The caller's port is used only for TCP; the Bluetooth branch ignores it.
                connection = new TcpConnection(ipAddress, port);
            } else {
                connection = new BluetoothConnectionInsecure(ipAddress);
            }
            try {
                connection.open();
                ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);

                PrinterStatus printerStatus = printer.getCurrentStatus();

                // A not-ready printer rejects with the code "Error", unlike the USB path's
                // PRINTER_NOT_READY.
                if(!printerStatus.isReadyToPrint){
                    promise.reject("Error","Error - Printer is not ready");
                    return;
                }

                int width = X, height = Y;

                // Same sizing rule as sendImageToPrinter: doubled height for line items, swapped
                // sides for a quarter turn.
                if (lineItem)
                    height *= 2;
                else if (rotation == -90 || rotation == 90) {
                    width = Y;
                    height = X;
                }
                printer.printImage(filePath, 0, 0, width,height, false);
                promise.resolve("YES");
            } catch (ConnectionException | ZebraPrinterLanguageUnknownException | IOException e) {
                e.printStackTrace();
                promise.reject("PRINT_ERROR", e.getMessage());
            } finally {
                // The finally block also runs after the not-ready return, so the connection is
                // closed on that path too.
                try { connection.close(); } catch (Exception ignored) {}
            }
        }).start();
    }

    @ReactMethod
    public void calibrate(String ipAddress, int port, Promise promise) {
        // TCP only, and it runs on the calling thread rather than a new worker, so the call blocks
        // until the printer answers or the open fails.
        Connection connection = new TcpConnection(ipAddress, port);
        try {
            connection.open();
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);
            PrinterStatus printerStatus = printer.getCurrentStatus();
            if (printerStatus.isReadyToPrint) {
                // Calibration is sent only to a ready printer; otherwise the promise rejects and
                // nothing is sent.
                printer.calibrate();
                promise.resolve("YES");
            } else promise.reject("PRINTER_NOT_READY", "Error - Printer is not ready");


        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("CALIBRATE_ERROR", e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }


    @ReactMethod
    public void findBLEPrinters(Promise promise) {
        discoverPrinters("bluetooth", promise);
    }

    @ReactMethod
    public void findPrinters(Promise promise) {
        discoverPrinters("network", promise);
    }

    /**
     * Runs a network or Bluetooth discovery and resolves with one "friendlyName|address" string
     * per printer that answered a name query.
     */
    public void discoverPrinters(String discoveryMode, Promise promise) {
        new Thread(() -> {
            DiscoveryHandler discoveryHandler = new DiscoveryHandler() {
                // Filled by the discovery callbacks and read once discoveryFinished runs.
                List<DiscoveredPrinter> printers = new ArrayList<>();

                @Override
                public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
                    printers.add(discoveredPrinter);
                }

                @Override
                public void discoveryFinished() {
                    List<String> printerDetails = new ArrayList<>();

                    // Each entry is "friendlyName|address"
                    for (DiscoveredPrinter printer : printers) {
                        Connection connection = null;

                        // A printer that fails to connect or to answer is logged and left out, so
                        // the result can be shorter than the number found.
                        try {
                            if ("bluetooth".equalsIgnoreCase(discoveryMode)) {
                                connection = new BluetoothConnectionInsecure(printer.address);
                            } else if ("network".equalsIgnoreCase(discoveryMode)) {
                                // Port 9100 is the usual raw printing port on network printers.
                                connection = new TcpConnection(printer.address, 9100);
                            } else {
                                promise.reject("INVALID_MODE", "Unknown printer discovery mode: " + discoveryMode);
                                return;
                            }

                            connection.open();
                            // SGD.GET reads a printer setting by name, here the printer's
                            // configured friendly name.
                            String friendlyName = SGD.GET("device.friendly_name", connection);
                            printerDetails.add(friendlyName + "|" + printer.address);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (connection != null && connection.isConnected()) {
                                    connection.close();
                                }
                            } catch (ConnectionException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Converted to a JavaScript array; it is empty when no printer was found or
                    // none answered.
                    promise.resolve(Arguments.fromList(printerDetails));
                }

                @Override
                public void discoveryError(String error) {
                    promise.reject("DISCOVERY_ERROR", error);
                }
            };

            try {
                if ("bluetooth".equalsIgnoreCase(discoveryMode)) {
                    BluetoothDiscoverer.findPrinters(getReactApplicationContext(), discoveryHandler);
                } else if ("network".equalsIgnoreCase(discoveryMode)) {
                    NetworkDiscoverer.findPrinters(discoveryHandler);
                } else {
                    // Unknown modes reject here without starting discovery.
                    promise.reject("INVALID_MODE", "Unsupported mode: " + discoveryMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject("DISCOVERY_EXCEPTION", e);
            }
        }).start();
    }

    @SuppressLint("NewApi")
    @ReactMethod
    public void requestBluetoothPermissionsIfNeeded() {
        // Without a current activity nothing is requested and no error is raised.
        if (getCurrentActivity() != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The user's answer goes to the activity's permission callback under request code
                // 101; this method returns nothing to JavaScript.
                ActivityCompat.requestPermissions(
                        Objects.requireNonNull(getCurrentActivity()),
                        new String[]{
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                        },
                        REQUEST_CODE_BLUETOOTH);

            } else {
                ActivityCompat.requestPermissions(
                        Objects.requireNonNull(getCurrentActivity()),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_BLUETOOTH);
            }
    }

    /**
     * Collects USB discovery results for discoverAndConnect, which polls discoveryComplete instead
     * of being called back.
     */
    private static class UsbDiscoveryHandler implements DiscoveryHandler {
        public final List<DiscoveredPrinterUsb> printers = new LinkedList<>();
        /**
         * Volatile so the polling thread sees the flag set by the discovery thread, and with it
         * the list entries added before that write.
         */
        public volatile boolean discoveryComplete = false;

        @Override
        public void foundPrinter(DiscoveredPrinter printer) {
            // The cast holds because this handler is only passed to UsbDiscoverer.
            printers.add((DiscoveredPrinterUsb) printer);
        }

        @Override
        public void discoveryFinished() {
            discoveryComplete = true;
        }

        @Override
        public void discoveryError(String message) {
            // An error also ends the wait; the message is dropped and discoverAndConnect uses
            // whatever was found before it, possibly nothing.
            discoveryComplete = true;
        }
    }


    public boolean isValidIPv4Address(String ipAddress) {
        String regex = "^(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\."
                + "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\."
                + "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\."
                + "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})$";

        return ipAddress != null && ipAddress.matches(regex);
    }

    /**
     * Returns a complete ZPL label holding the image as one ^GFA graphic, or null for bad
     * arguments, an undecodable file, a timeout or any exception.
     */
    public String convertBitmapToZplGFA(String imagePath, int desiredWidth, int desiredHeight) {
        if (imagePath == null || desiredWidth <= 0 || desiredHeight <= 0) return null;

        Bitmap originalBitmap = null, bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            originalBitmap = BitmapFactory.decodeFile(imagePath, options);
            if (originalBitmap == null) return null;

            // Filtered scaling smooths the resized image before each pixel is thresholded to black
            // or white.
            bitmap = Bitmap.createScaledBitmap(originalBitmap, desiredWidth, desiredHeight, true);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // The source is no longer needed once scaled, unless createScaledBitmap returned the
            // source itself for an unchanged size. The finally block checks isRecycled so neither
            // bitmap is recycled twice.
            if (bitmap != originalBitmap) originalBitmap.recycle();

            // Example: width 203 gives ceil(25.375) = 26 bytes per row, the last byte holding 3
            // pixels and 5 zero padding bits; with height 100 that is 2600 bytes, or 5200 hex
            // characters.
            int bytesPerRow = (int) Math.ceil(width / 8.0);
            int totalBytes = bytesPerRow * height;

            // Rows are split into bands, each converted to hex on its own worker and joined in band order
            ConcurrentHashMap<Integer, StringBuilder> parallelResults = new ConcurrentHashMap<>();
            // At most four workers. Example: height 100 with 4 workers gives bands 0-25, 25-50,
            // 50-75 and 75-100; height 10 gives 2 rows per band, and the last band takes rows
            // 6-10.
            int cores = Math.min(4, Runtime.getRuntime().availableProcessors());
            int rowsPerChunk = height / cores;
            // Each band counts down once in its finally block, even if it throws, so the timed
            // wait below is not left waiting on it.
            CountDownLatch latch = new CountDownLatch(cores);
            ExecutorService pool = Executors.newFixedThreadPool(cores);

            // All pixels are copied once before the workers start; the workers only read this
            // array.
            final int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int chunk = 0; chunk < cores; chunk++) {
                final int startRow = chunk * rowsPerChunk;
                final int endRow = (chunk == cores - 1) ? height : (chunk + 1) * rowsPerChunk;
                final int finalChunk = chunk;
                pool.submit(() -> {
                    int chunkRows = endRow - startRow;
                    try {
                        StringBuilder chunkBuilder = new StringBuilder(chunkRows * bytesPerRow * 2);

                        for (int y = startRow; y < endRow; y++) {
                            int rowOffset = y * width;
                            for (int xOuter = 0; xOuter < bytesPerRow; xOuter++) {
                                int byteValue = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    // Bit 0 is the leftmost pixel and goes into the byte's most
                                    // significant bit (128 >> 0 = 0x80), so pixels keep their
                                    // left-to-right order.
                                    int x = xOuter * 8 + bit;
                                    if (x >= width) break;
                                    int p = pixels[x + rowOffset];
                                    // Weighted luminance 0.3 R + 0.59 G + 0.11 B with alpha
                                    // ignored; example: 0xFF404040 gives 64, below 128, so it
                                    // prints, while white gives 255 and stays blank.
                                    int lum = (int) (((p >> 16) & 0xFF) * 0.3 + ((p >> 8) & 0xFF) * 0.59 + (p & 0xFF) * 0.11);
                                    // Dark pixels become set (printed) bits
                                    if (lum < 128) byteValue |= (128 >> bit);
                                }
                                // Two uppercase hex digits per byte, so each row adds 2 *
                                // bytesPerRow characters.
                                chunkBuilder.append(String.format("%02X", byteValue & 0xFF));
                            }
                        }
                        parallelResults.put(finalChunk, chunkBuilder);
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // After 30 seconds the workers are interrupted and null is returned instead of a
            // partial image.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                return null;
            }
            pool.shutdown();

            StringBuilder finalHex = new StringBuilder(totalBytes * 2);
            // Bands are appended by index, which keeps the rows in order whichever worker finished
            // first.
            for (int i = 0; i < cores; i++) finalHex.append(parallelResults.get(i));

            // ^GFA takes format A (ASCII hex), total byte count, field byte count, bytes per row,
            // then the data; ^FO0,0 places it top-left, and ^XA and ^XZ open and close the label.
            return "^XA\n^FO0,0\n^GFA," + totalBytes + "," + totalBytes + "," + bytesPerRow + "," + finalHex + "\n^XZ";

        } catch (Exception e) {
            return null;
        } finally {
            if (originalBitmap != null && !originalBitmap.isRecycled()) originalBitmap.recycle();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /**
     * Appends one timestamped line to log.txt in the app's private files directory, creating the
     * file if absent; I/O errors are printed and otherwise ignored.
     */
    public static void writeLog(Context context, String message) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String logMessage = timestamp + " - " + message + "\n";
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("log.txt", Context.MODE_APPEND);
            // getBytes encodes with the platform default charset.
            fos.write(logMessage.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



}
