// Stands in for Zebra's printer SDK, which no registry serves: reports the paired devices.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Reports every bonded device, printer or not, without a scan; Zebra's SDK instead searches for
 * nearby printers.
 */
public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            handler.discoveryError("No Bluetooth adapter");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) handler.foundPrinter(new DiscoveredPrinter(device.getAddress()));
        handler.discoveryFinished();
    }
}
