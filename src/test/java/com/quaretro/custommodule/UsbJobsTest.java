/*
 * Covers the module's USB paths with a mocked device registered in Robolectric's UsbManager
 * shadow: discovery, waiting for the permission broadcast, status checks and printing. The tests
 * expect USB jobs to reach the printer on localhost:9100, so its ready flag decides the status and
 * print results.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;

import java.util.List;

public class UsbJobsTest extends ModuleTestBase {
    /**
     * One mock serves each test. attach may be called twice, which re-stubs the same device and
     * updates only its permission.
     */
    private final UsbDevice device = mock(UsbDevice.class);

    /** Plugs in a Zebra printer, as Android announces it. */
    private void attach(boolean permitted) {
        when(device.getVendorId()).thenReturn(0x0A5F);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getProductName()).thenReturn("ZD421");
        // The permitted flag decides whether UsbManager reports permission for this device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Without idling, the receiver never runs and the intent goes unseen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoverAndConnectFindsThePermittedPrinter() {
        module.discoverAndConnect(promise);
        // Before attach, the manager lists no device.
        verify(promise, timeout(5000)).reject("NO_PRINTER", "No Zebra USB printer found.");
        attach(true);
        module.discoverAndConnect(promise);
        resolves("ZD421");
    }

    @Test
    public void discoverAndConnectSettlesWhenThePermissionAnswerComes() {
        attach(false);
        module.discoverAndConnect(promise);
        // Waits the full second and fails on any resolve. Without permission, the promise must
        // stay open.
        verify(promise, after(1000).never()).resolve(any());
        attach(true);
        // The shadow grants permission before the broadcast, so the device is already permitted
        // when the module handles the answer.
        broadcast(new Intent("com.quaretro.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        resolves("ZD421");
    }

    @Test
    public void aRefusedPermissionRejects() {
        attach(false);
        module.discoverAndConnect(promise);
        verify(promise, after(1000).never()).resolve(any());
        // A refused answer should reject the promise left open above.
        broadcast(new Intent("com.quaretro.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        verify(promise, timeout(5000)).reject("PERMISSION_DENIED", "USB permission denied.");
    }

    @Test
    public void checkPrinterStatusTellsWhetherThePrinterIsReady() {
        module.checkPrinterStatus(promise);
        // No device has been found yet, so status has nothing to ask.
        verify(promise, timeout(5000)).reject("NO_PRINTER", "No Zebra USB printer found.");
        attach(true);
        module.discoverAndConnect(promise);
        resolves("ZD421");
        // Each call resolves a different value on the same mock, so each resolves check matches
        // only its own call.
        module.checkPrinterStatus(promise);
        resolves("YES");
        printer.ready = false;
        module.checkPrinterStatus(promise);
        resolves("NO");
    }

    @Test
    public void printWithUSBPrintsOnceTheDeviceIsPluggedIn() throws Exception {
        module.printWithUSB(png(), 16, 2, false, 0, promise);
        // No timeout is used, so printWithUSB must reject before it returns when nothing is
        // connected.
        verify(promise).reject("NO_CONNECTION", "No printer connected or permission denied.");
        attach(true);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The reconnect resolves its own promise with the product name once connected.
        verify(device, timeout(5000)).getProductName();
        module.printWithUSB(png(), 16, 2, false, 0, promise);
        resolves("YES");
        assertEquals(List.of(LABEL), received(1));
    }

    @Test
    public void printWithUSBPrintsOnlyWhileThePrinterIsReady() throws Exception {
        printer.ready = false;
        attach(true);
        // Connecting should succeed even though the printer is not ready.
        module.discoverAndConnect(promise);
        resolves("ZD421");
        module.printWithUSB(png(), 16, 2, false, 0, promise);
        verify(promise, timeout(5000)).reject("PRINTER_NOT_READY", "Error - Printer is not ready");
        assertEquals(List.of(), printer.received);
        // Readiness is asked again on this print, so the same connection now prints.
        printer.ready = true;
        module.printWithUSB(png(), 16, 2, false, 0, promise);
        resolves("YES");
        assertEquals(List.of(LABEL), received(1));
    }
}
