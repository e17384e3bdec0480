/*
 * Checks the module's Bluetooth paths under Robolectric. A printer bonded to the default adapter
 * should be listed by findBLEPrinters. A MAC address given to printWithIP should deliver the label
 * to the printer on localhost:9100. Bluetooth permissions should be asked only of a resumed
 * activity.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;

public class BluetoothJobsTest extends ModuleTestBase {
    private static final String MAC = "AC:3F:A4:12:34:56";

    @Before
    public void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded device is built from the address alone, so it has no Bluetooth name. The
        // "Dock printer" the tests expect is the name the printer on port 9100 reports.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MAC)));
    }

    @Test
    public void findBLEPrintersListsThePairedPrinter() {
        module.findBLEPrinters(promise);
        // Each entry has the form "name|address".
        resolves(JavaOnlyArray.of("Dock printer|" + MAC));
    }

    @Test
    public void printWithIPPrintsOverBluetooth() throws Exception {
        module.printWithIP(MAC, 9100, png(), 16, 2, false, 0, promise);
        resolves("YES");
        assertEquals(List.of(LABEL), received(1));
    }

    @Test
    public void printWithIPRejectsAnAddressThatIsNeitherIPv4NorBluetooth() throws Exception {
        // "printer.local" is a host name, neither a dotted IPv4 address nor a MAC, so the module
        // should reject it before anything is sent.
        module.printWithIP("printer.local", 9100, png(), 16, 2, false, 0, promise);
        verify(promise, timeout(5000)).reject(eq("PRINT_ERROR"), anyString());
        assertEquals(List.of(), printer.received);
    }

    @Test
    public void requestBluetoothPermissionsAsksTheCurrentActivityOnly() {
        // No activity has resumed yet, so this call must return without asking anyone. The request
        // checked below can therefore only come from the second call.
        module.requestBluetoothPermissionsIfNeeded();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.requestBluetoothPermissionsIfNeeded();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
