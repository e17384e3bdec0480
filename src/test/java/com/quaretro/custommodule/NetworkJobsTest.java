/*
 * Drives the module's TCP paths against the printer on localhost:9100. These cover discovery over
 * the comma-separated hosts in the zebra.discovery.hosts system property, printing and calibrating
 * by IP, how line item and rotation change the label size, and the rejections when the printer is
 * not ready or has gone. Results arrive from the module's own thread, so they are awaited with
 * Mockito timeouts.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class NetworkJobsTest extends ModuleTestBase {
    @After
    public void clearHosts() {
        // System properties are JVM-wide. Clearing this one keeps one test's host list from
        // reaching the next.
        System.clearProperty("zebra.discovery.hosts");
    }

    @Test
    public void findPrintersListsEachHostThatAnswers() {
        System.setProperty("zebra.discovery.hosts", "localhost,127.0.0.2");
        module.findPrinters(promise);
        resolves(JavaOnlyArray.of("Dock printer|localhost"));
    }

    @Test
    public void findPrintersRejectsAHostNameThatDoesNotResolve() {
        // The .invalid domain never resolves. The test expects the whole discovery to be rejected
        // rather than the host silently skipped.
        System.setProperty("zebra.discovery.hosts", "no-such-printer.invalid");
        module.findPrinters(promise);
        verify(promise, timeout(5000)).reject(eq("DISCOVERY_ERROR"), anyString());
    }

    @Test
    public void printWithIPPrintsTheImageAsOneLabel() throws Exception {
        module.printWithIP("127.0.0.1", 9100, png(), 16, 2, false, 0, promise);
        resolves("YES");
        assertEquals(List.of(LABEL), received(1));
    }

    @Test
    public void calibrateCalibratesAReadyPrinter() throws Exception {
        module.calibrate("127.0.0.1", 9100, promise);
        resolves("YES");
        assertEquals(List.of("~JC"), received(1));
    }

    @Test
    public void labelSizeFollowsLineItemAndRotation() throws Exception {
        String png = png();
        // 400×300 labels: ^GFA,<bytes>,<bytes>,<bytes per row>
        Object[][] cases = {{true, 0, "30000,30000,50"}, {false, 90, "15200,15200,38"}, {false, -90, "15200,15200,38"}, {false, 180, "15000,15000,50"}};
        for (Object[] label : cases) {
            // The printer and the promise mock are shared across cases. Without these resets,
            // received(1) and resolves("YES") would pass on the previous case's label and answer.
            printer.received.clear();
            clearInvocations(promise);
            module.printWithIP("127.0.0.1", 9100, png, 400, 300, (boolean) label[0], (int) label[1], promise);
            resolves("YES");
            assertTrue(label[2] + " in " + printer.received, received(1).get(0).startsWith("^XA^FO0,0^GFA," + label[2] + ","));
        }
    }

    @Test
    public void aPrinterThatIsNotReadyOrUnreachableGetsNoLabelAndNoCalibration() throws Exception {
        // The printer's ~HQES answer now has a non-zero ERRORS count.
        printer.ready = false;
        module.printWithIP("127.0.0.1", 9100, png(), 16, 2, false, 0, promise);
        verify(promise, timeout(5000)).reject("Error", "Error - Printer is not ready");
        Promise calibrated = mock(Promise.class);
        module.calibrate("127.0.0.1", 9100, calibrated);
        // No timeout is used, so calibrate must reject before it returns.
        verify(calibrated).reject("PRINTER_NOT_READY", "Error - Printer is not ready");
        assertEquals(List.of(), printer.received);
        // With the server closed, opening a connection fails. The errors turn into PRINT_ERROR and
        // CALIBRATE_ERROR instead of not-ready.
        printer.close();
        module.printWithIP("127.0.0.1", 9100, png(), 16, 2, false, 0, promise);
        verify(promise, timeout(5000)).reject(eq("PRINT_ERROR"), anyString());
        module.calibrate("127.0.0.1", 9100, calibrated);
        verify(calibrated).reject(eq("CALIBRATE_ERROR"), anyString());
        // None of the four calls may resolve.
        verify(promise, never()).resolve(any());
        verify(calibrated, never()).resolve(any());
    }
}
