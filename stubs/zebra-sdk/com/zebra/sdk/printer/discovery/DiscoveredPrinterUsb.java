// Stands in for Zebra's printer SDK, which no registry serves. This machine has no USB printer, so
// a permitted device's connection reaches the printer stand-in at the setting zebra.standin.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;

public class DiscoveredPrinterUsb extends DiscoveredPrinter {
    public final UsbDevice device;
    private final UsbManager usbManager;

    DiscoveredPrinterUsb(UsbDevice device, UsbManager usbManager) {
        super(device.getDeviceName());
        this.device = device;
        this.usbManager = usbManager;
    }

    public Connection getConnection() {
        return new TcpConnection() {
            @Override
            public void open() throws ConnectionException {
                if (!usbManager.hasPermission(device))
                    throw new ConnectionException("No permission for USB device " + device.getDeviceName());
                super.open();
            }
        };
    }
}
