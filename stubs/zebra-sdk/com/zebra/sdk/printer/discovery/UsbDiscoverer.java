// Stands in for Zebra's printer SDK, which no registry serves.
package com.zebra.sdk.printer.discovery;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {
    private static final int ZEBRA_VENDOR_ID = 0x0A5F;

    /** Reports each attached device of Zebra's vendor id, then finishes. */
    public static void findPrinters(Context context, DiscoveryHandler handler) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == ZEBRA_VENDOR_ID) handler.foundPrinter(new DiscoveredPrinterUsb(device, usbManager));
        }
        handler.discoveryFinished();
    }
}
